package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.ide.model.ActionModelBase
import com.jetbrains.rd.ide.model.ActionRefModel
import com.jetbrains.rd.ide.model.SeparatorModel

/** Turns the child actions of a group into the models the client shows. */
class BackendActionConverter(private val session: ClientAppSession) {
  data class Options(val includeSeparators: Boolean = true)

  /** A reference to the action by its id, a separator, or null for what the client cannot show. */
  fun createModel(action: AnAction, options: Options): ActionModelBase? = when (action) {
    is Separator -> if (options.includeSeparators) SeparatorModel(action.templatePresentation.text) else null
    is EmptyAction -> null
    else -> ActionRefModel(getId(action), action is ActionGroup)
  }

  private fun getId(action: AnAction): String =
    BackendActionIdProvider.getId(action, session)
    ?: (action as? ActionWithMergeId)?.mergeId
    ?: session.service<DynamicActionsIdHolder>().getOrCreateId(action)
}
