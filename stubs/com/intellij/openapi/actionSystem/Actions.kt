// Stand-in for the IDE host's action system: actions, groups, presentations, data context and data keys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

/** Looks data up by key name. */
fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}

class DataKey<T> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)
  fun `is`(dataId: String): Boolean = name == dataId
  override fun toString() = name

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

/** What an action shows: text, description, visibility, enablement and client properties. */
class Presentation(text: String? = null) : UserDataHolderBase() {
  var text: String? = text
  var description: String? = null
  var isVisible: Boolean = true
  var isEnabled: Boolean = true
  var isPopupGroup: Boolean = false
  private val clientProperties = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()

  val isEnabledAndVisible: Boolean get() = isEnabled && isVisible
  fun setEnabledAndVisible(value: Boolean) { isEnabled = value; isVisible = value }

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?
  fun <T> putClientProperty(key: Key<T>, value: T?) { if (value == null) clientProperties.remove(key) else clientProperties[key] = value }

  fun clone(): Presentation = Presentation(text).also {
    it.description = description; it.isVisible = isVisible; it.isEnabled = isEnabled; it.isPopupGroup = isPopupGroup
    it.clientProperties.putAll(clientProperties)
  }
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String = "") {
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
}

abstract class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation(text)
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  override fun toString(): String = templatePresentation.text ?: javaClass.simpleName
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null) : ActionGroup(text) {
  private val children = java.util.concurrent.CopyOnWriteArrayList<AnAction>()
  constructor(vararg actions: AnAction) : this(null as String?) { addAll(*actions) }
  fun add(action: AnAction) { children.add(action) }
  fun addAll(vararg actions: AnAction) { children.addAll(actions) }
  fun addAll(actions: Collection<AnAction>) { children.addAll(actions) }
  fun removeAll() { children.clear() }
  val childrenCount: Int get() = children.size
  fun getChildActionsOrStubs(): Array<AnAction> = children.toTypedArray()
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator(text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}
  companion object {
    @JvmStatic fun getInstance(): Separator = INSTANCE
    private val INSTANCE = Separator()
  }
}

/** An action that does nothing (a placeholder). */
class EmptyAction(text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}
}

/** The host's registry of actions by id. */
class ActionManager {
  private val actions = java.util.concurrent.ConcurrentHashMap<String, AnAction>()
  private val ids = java.util.Collections.synchronizedMap(java.util.IdentityHashMap<AnAction, String>())
  fun registerAction(id: String, action: AnAction) { actions[id] = action; ids[action] = id }
  fun unregisterAction(id: String) { actions.remove(id)?.let { ids.remove(it) } }
  fun getAction(id: String): AnAction? = actions[id]
  fun getId(action: AnAction): String? = ids[action]

  companion object {
    @JvmStatic fun getInstance(): ActionManager = com.intellij.openapi.application.ApplicationManager.getApplication().getService(ActionManager::class.java)
  }
}
