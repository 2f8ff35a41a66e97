/*
 * Builds a patch with the initial text and caret state of the given text controls for one client
 * session. It then queues markup recovery for their documents and editors. A patch is built only
 * when the engine has no active patch; otherwise the result is null. Any thrown error is logged
 * and rethrown.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.getEngine

private val LOG = logger<BackendEditorHost>()

internal suspend fun getEditorStates(session: ClientAppSession, controlIds: List<TextControlId>): RdPatch? {
  // Callers must pass at least one control id; this check runs only when JVM assertions are
  // enabled.
  assert(!controlIds.isEmpty())
  LOG.warn("Start a get editor state patch from ${session.clientId} for $controlIds")

  val patch = try {
    val editorHost = BackendEditorHost.getInstance(session)
    val engine = getEngine(session)
    val reason = "a get editor state patch"

    engine.softAssertThereIsNoActivePatch("Cannot start a get editor state patch while another patch is being built. This should never happen")
    // Returns null without building anything when another patch is already active
    val statePatch = if (!engine.hasActivePatch) {
      try {
        engine.openAccumulatingSession(false, reason).use { sessionToken ->
          val token = sessionToken as RdPatchEngine.ChangeAccumulatingSessionToken
          val logger = fileLogger()

          // Errors inside the loop are logged instead of thrown, so the patch gathered up to that
          // point is still returned.
          logger.runCatching {
            with(token.session.changeScope) {
              controlIds.forEach { controlId ->
                val synchronizer = controlId.documentId.toSynchronizerOrNull(session) ?: return@forEach
                synchronizer.sendInitialTextChange()
                editorHost.tryGetSynchronizer(controlId)?.sendInitialCaretState()
              }
            }
          }.getOrLogException(logger)

          token.session.patch
        }
      }
      finally {
        // If a session is still open after building, it is reported and closed until none remain,
        // so later patches are not blocked.
        if (engine.hasActivePatch) {
          logger<PatchEngine>().error("Current active code patch session was not closed")
          while (engine.hasActivePatch) {
            engine.closeCurrentSession("Current active code patch session when $reason")
          }
        }
      }
    }
    else null

    // Recovery runs later on the application queue, after the patch is returned, and is skipped
    // once the session is disposed.
    application.invokeLater {
      if (session.isDisposed) return@invokeLater
      // Sets remove duplicates when several control ids share a document or editor, so each one
      // recovers only once.
      val documents: MutableSet<Document> = HashSet()
      val editors: MutableSet<Editor> = HashSet()
      controlIds.forEach { controlId ->
        val synchronizer = controlId.documentId.toSynchronizerOrNull(session) ?: return@forEach
        documents.add(synchronizer.document)
        val editorSynchronizer = editorHost.tryGetSynchronizer(controlId) ?: return@forEach
        editors.add(editorSynchronizer.editor)
      }

      val markupHost = BackendMarkupHost.getInstance(session)
      // Document contributors are looked up once per project of the session.
      documents.forEach { document ->
        session.getProjectSessions().forEach { projectSession ->
          markupHost.getContributor(document, projectSession.project)?.recoverMarkupState()
        }
      }

      editors.forEach { editor ->
        markupHost.getContributor(editor)?.recoverMarkupState()
      }
    }

    statePatch
  }
  catch (error: Throwable) {
    LOG.warn("Failed to get an editor state")
    throw error
  }

  LOG.warn("Done getting an editor state patch")
  return patch
}
