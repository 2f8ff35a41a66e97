// Stand-in for the IDE host's action update session (com.intellij.openapi.actionSystem.impl): updates actions
// and groups against a data context and caches each presentation and each group's children.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation

class SuspendingUpdateSession(val dataContext: DataContext, val place: String) {
  private val caches = linkedMapOf<String, MutableMap<AnAction, Any>>(PRESENTATION to linkedMapOf(), CHILDREN to linkedMapOf())

  private fun <T : Any> cached(cache: String, action: AnAction, compute: () -> T): T {
    synchronized(caches) { caches.getValue(cache)[action] }?.let { @Suppress("UNCHECKED_CAST") return it as T }
    val value = compute()
    synchronized(caches) { caches.getValue(cache).putIfAbsent(action, value) }
    return value
  }

  /** The action's presentation after its update. */
  suspend fun presentationSuspend(action: AnAction): Presentation = cached(PRESENTATION, action) {
    action.templatePresentation.clone().also { action.update(AnActionEvent(dataContext, it, place)) }
  }

  suspend fun childrenSuspend(group: ActionGroup): List<AnAction> = cached(CHILDREN, group) {
    group.getChildren(AnActionEvent(dataContext, group.templatePresentation.clone(), place)).toList()
  }

  /** Updates the group, its children and, recursively, its visible subgroups; returns the visible children. */
  suspend fun expandSuspend(group: ActionGroup): List<AnAction> {
    presentationSuspend(group)
    return childrenSuspend(group).filter { child ->
      val visible = presentationSuspend(child).isVisible
      if (visible && child is ActionGroup) expandSuspend(child)
      visible
    }
  }

  /** Hands each cached value with the action it belongs to and its cache's key. */
  fun visitCaches(visitor: (AnAction, String, Any) -> Unit) {
    val entries = synchronized(caches) { caches.flatMap { (key, cache) -> cache.map { Triple(it.key, key, it.value) } } }
    entries.forEach { (action, key, value) -> visitor(action, key, value) }
  }

  companion object {
    const val PRESENTATION: String = "presentation"
    const val CHILDREN: String = "children"
  }
}
