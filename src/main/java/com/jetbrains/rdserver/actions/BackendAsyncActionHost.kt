/*
 * Expands an action group in a suspending update session built from a data context and place, then
 * hands that session's caches to dumpUpdateSessionCaches to get presentation, children and
 * inline-action models. The converter is created once per host and shared by every updateGroup
 * call.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel

/** Updates action groups for a client session and dumps what the update found for the client. */
class BackendAsyncActionHost(private val session: ClientAppSession) {
  private val converter = BackendActionConverter(session)

  suspend fun updateGroup(
    group: ActionGroup,
    dataContext: DataContext,
    place: String,
    options: BackendActionConverter.Options,
  ): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
    val updateSession = SuspendingUpdateSession(dataContext, place)
    // The session must be expanded before its caches are dumped, because the dump reads only what
    // the expansion cached.
    updateSession.expandSuspend(group)
    return dumpUpdateSessionCaches(updateSession, session, converter, options, group)
  }
}
