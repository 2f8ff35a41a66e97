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

internal suspend fun getEditorStates(pClient: ClientAppSession, pControlIds: List<TextControlId>): RdPatch? {
  assert(!pControlIds.isEmpty())
  LOG.warn("Start a get editor state patch from ${pClient.clientId} for $pControlIds")

  val patch = try {
    val hostId = BackendEditorHost.getInstance(pClient)
    val hPEngine = getEngine(pClient)
    val hReason = "a get editor state patch"

    hPEngine.softAssertThereIsNoActivePatch("Cannot start a get editor state patch while another patch is being built. This should never happen")
    // Returns null without building anything when another patch is already active
    val statePatch = if (!hPEngine.hasActivePatch) {
      try {
        hPEngine.openAccumulatingSession(false, hReason).use { p ->
          val token = p as RdPatchEngine.ChangeAccumulatingSessionToken
          val logger = fileLogger()

          logger.runCatching {
            with(token.session.changeScope) {
              pControlIds.forEach { controlId ->
                val synchronizer = controlId.documentId.toSynchronizerOrNull(pClient) ?: return@forEach
                synchronizer.sendInitialTextChange()
                hostId.tryGetSynchronizer(controlId)?.sendInitialCaretState()
              }
            }
          }.getOrLogException(logger)

          token.session.patch
        }
      }
      finally {
        if (hPEngine.hasActivePatch) {
          logger<PatchEngine>().error("Current active code patch session was not closed")
          while (hPEngine.hasActivePatch) {
            hPEngine.closeCurrentSession("Current active code patch session when $hReason")
          }
        }
      }
    }
    else null

    application.invokeLater {
      if (pClient.isDisposed) return@invokeLater
      val documentMap: MutableSet<Document> = HashSet()
      val editorMap: MutableSet<Editor> = HashSet()
      pControlIds.forEach { d ->
        val synchronizer = d.documentId.toSynchronizerOrNull(pClient) ?: return@forEach
        documentMap.add(synchronizer.document)
        val synchronizerOrNull = hostId.tryGetSynchronizer(d) ?: return@forEach
        editorMap.add(synchronizerOrNull.editor)
      }

      val editorHostId = BackendMarkupHost.getInstance(pClient)
      documentMap.forEach { document ->
        pClient.getProjectSessions().forEach { p ->
          editorHostId.getContributor(document, p.project)?.recoverMarkupState()
        }
      }

      editorMap.forEach { editor ->
        editorHostId.getContributor(editor)?.recoverMarkupState()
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
