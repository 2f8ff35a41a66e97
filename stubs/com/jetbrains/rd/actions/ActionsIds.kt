// Stand-in for the shared client/host action pieces (com.jetbrains.rd.actions): ids for actions the host
// did not register, and the presentation model of an action.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.ide.model.ActionPresentationModel
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger

/** One id per action object, for the actions of one client session. */
class DynamicActionsIdHolder {
  private val ids = IdentityHashMap<AnAction, String>()
  private val counter = AtomicInteger()
  fun getOrCreateId(action: AnAction): String = synchronized(ids) { ids.getOrPut(action) { "dynamic." + counter.incrementAndGet() } }
}

fun Presentation.toModel(action: AnAction): ActionPresentationModel =
  ActionPresentationModel(text, description, isVisible, isEnabled, action is ActionGroup && isPopupGroup)
