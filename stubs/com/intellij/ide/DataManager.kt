// Stand-in for the IDE host's DataManager (com.intellij.ide): a component's data context asks the data
// providers registered on the component and then on each of its parents.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JComponent

class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
    var current = component
    var data: Any? = null
    while (current != null && data == null) {
      data = providers[current]?.invoke(dataId)
      current = current.parent
    }
    data
  }

  companion object {
    private val instance = DataManager()
    private val providers: MutableMap<Component, (String) -> Any?> = Collections.synchronizedMap(WeakHashMap())

    @JvmStatic fun getInstance(): DataManager = instance
    @JvmStatic fun registerDataProvider(component: JComponent, provider: (String) -> Any?) { providers[component] = provider }
    @JvmStatic fun removeDataProvider(component: JComponent) { providers.remove(component) }
  }
}
