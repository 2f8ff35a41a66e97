// Stand-in for the IDE host's settings editor pieces (com.intellij.openapi.options.ex): the Settings object a
// settings page finds in its data context, and the card panel that creates a page's component.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.util.ActionCallback
import javax.swing.JComponent

abstract class Settings protected constructor(val groups: List<ConfigurableGroup>) {
  abstract fun find(id: String): Configurable?
  /** Opens the page of [configurable]. */
  abstract fun select(configurable: Configurable?): ActionCallback

  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("settings.editor")
  }
}

class ConfigurableCardPanel {
  companion object {
    /** The page's component, created and filled from the current settings. */
    @JvmStatic fun createConfigurableComponent(configurable: Configurable): JComponent? =
      configurable.createComponent()?.also { configurable.reset() }
  }
}
