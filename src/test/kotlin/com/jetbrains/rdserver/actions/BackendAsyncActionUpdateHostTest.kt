/*
 * Checks how cached results of an action update session become client models: presentations, group
 * children and inline actions. The fixture group holds an action that adds an inline action in
 * update, a separator, a FrontendOnly action, an action with a merge id and an unregistered
 * action; the init block registers ids tG, tS and tI. The first test runs a full updateGroup. The
 * second test fills a session by hand and collects the ERROR log records raised by dumping it.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.*
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*

class BackendAsyncActionUpdateHostTest {
  private val session = ClientAppSession(ClientId("act"), ClientType.GUEST)
  private open class A(text: String) : AnAction(text) { override fun actionPerformed(e: AnActionEvent) {} }
  // This action is registered as tI and reaches the models only through shown's INLINE_ACTIONS
  // property.
  private val inline = A("I")
  private val shown = object : A("Shown") {
    override fun update(e: AnActionEvent) = e.presentation.putClientProperty(ActionUtil.INLINE_ACTIONS, listOf(inline))
  }
  // Expected to be absent from both the presentations and the children.
  private val front = object : A("F"), ActionRemoteBehaviorSpecification { override val behavior = ActionRemoteBehavior.FrontendOnly }
  // This action is not registered, and its expected id is its merge id, "tM".
  private val merged = object : A("M"), ActionWithMergeId { override val mergeId = "tM" }
  // This action is not registered, so its id is whatever the converter assigns; the first test
  // reads that id back through createModel.
  private val dynamic = A("D")
  private val group = DefaultActionGroup(shown, Separator(), front, merged, dynamic)
  private val options = BackendActionConverter.Options()
  private val ctx = DataContext.EMPTY_CONTEXT

  init {
    ActionManager.getInstance().run { registerAction("tG", group); registerAction("tS", shown); registerAction("tI", inline) }
  }

  private fun dump(update: SuspendingUpdateSession, target: ActionGroup) =
    runBlocking { dumpUpdateSessionCaches(update, session, BackendActionConverter(session), options, target) }

  // Returns the ERROR messages logged while dumping. The listener is removed in finally, so later
  // tests do not collect into this list.
  private fun errorsOf(update: SuspendingUpdateSession, target: ActionGroup): List<String> {
    val seen = ArrayList<String>()
    val listener = { r: Logger.Record -> if (r.level == Logger.Level.ERROR) seen.add(r.message) }
    Logger.listeners.add(listener)
    try { dump(update, target) } finally { Logger.listeners.remove(listener) }
    return seen
  }

  @Test
  fun `dumps presentations, children without FrontendOnly actions and inline actions`() {
    val (presentations, children, inlines) = runBlocking { BackendAsyncActionHost(session).updateGroup(group, ctx, "t", options) }
    val dynamicId = (BackendActionConverter(session).createModel(dynamic, options) as ActionRefModel).id
    // The four expected ids are the group, shown, merged and dynamic; neither front nor inline
    // gets a presentation here.
    assertEquals(setOf("tG", "tS", "tM", dynamicId), presentations.map { it.id }.toSet())
    assertEquals(listOf(GroupIdAndChildrenModel("tG", listOf(ActionRefModel("tS", false), SeparatorModel(null),
      ActionRefModel("tM", false), ActionRefModel(dynamicId, false)))), children)
    assertEquals(listOf(GroupIdAndChildrenModel("tS", listOf(ActionRefModel("tI", false)))), inlines)
  }

  @Test
  fun `a group with children alone cached gets a presentation, an empty target is an error`() {
    // Only the group's children are cached, yet the dump still gives tG a presentation. It lists 4
    // children: shown, the separator, merged and dynamic, with front dropped.
    val (presentations, children) = dump(SuspendingUpdateSession(ctx, "t").also { runBlocking { it.childrenSuspend(group) } }, group)
    assertEquals(listOf("tG"), presentations.map { it.id })
    assertEquals(4, children.single().children.size)

    // A wrapper with nothing cached gives one error ending in its id, tW. A group whose
    // presentation is cached but whose children are not gives one error ending in tG.
    assertTrue(errorsOf(SuspendingUpdateSession(ctx, "t"), CompositeIdWrapperGroup("tW", listOf(group))).single().endsWith("tW"))
    val presented = SuspendingUpdateSession(ctx, "t").also { runBlocking { it.presentationSuspend(group) } }
    assertTrue(errorsOf(presented, group).single().endsWith("tG"))
  }
}
