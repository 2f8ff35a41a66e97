// Stand-in for the IDE host's action system: actions, groups, presentations, data context and data keys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key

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
  /** Whether a data provider is asked for this key (options' settings data provider calls it). */
  fun `is`(dataId: String): Boolean = name == dataId
  override fun toString() = name

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

/** What an action shows: text, description, visibility, enablement and client properties. */
class Presentation(text: String? = null) {
  var text: String? = text
  var description: String? = null
  var isVisible: Boolean = true
  var isEnabled: Boolean = true
  var isPopupGroup: Boolean = false
  private val clientProperties = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?
  fun <T> putClientProperty(key: Key<T>, value: T?) { if (value == null) clientProperties.remove(key) else clientProperties[key] = value }

  fun clone(): Presentation = Presentation(text).also {
    it.description = description; it.isVisible = isVisible; it.isEnabled = isEnabled; it.isPopupGroup = isPopupGroup
    it.clientProperties.putAll(clientProperties)
  }
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String = "")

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
  fun addAll(vararg actions: AnAction) { children.addAll(actions) }
  fun removeAll() { children.clear() }
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator(text: String? = null) : AnAction(text) {
  /**
   * The host's Separator throws UnsupportedOperationException when performed; this one does
   * nothing.
   */
  override fun actionPerformed(e: AnActionEvent) {}
}

/** An action that does nothing (a placeholder). */
class EmptyAction(text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}
}

/** The host's registry of actions by id. */
class ActionManager {
  private val ids = java.util.Collections.synchronizedMap(java.util.IdentityHashMap<AnAction, String>())
  /**
   * Keyed by action identity, so several actions may share one id and re-registering an action
   * replaces its id, where the host rejects an id that is already taken.
   */
  fun registerAction(id: String, action: AnAction) { ids[action] = id }
  fun getId(action: AnAction): String? = ids[action]

  companion object {
    @JvmStatic fun getInstance(): ActionManager = com.intellij.openapi.application.ApplicationManager.getApplication().getService(ActionManager::class.java)
  }
}
