package com.jetbrains.rdserver.document

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentListener
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap

/** Keeps a document in step with its copy on one client: its changes go into the patch being built. */
class BackendDocumentSynchronizer internal constructor(
  val session: ClientAppSession,
  val documentId: String,
  val document: Document,
) {
  /** The version of the client's copy once it applied what was sent. */
  @Volatile var version: Long = 0
    private set

  internal val listener = DocumentListener { e ->
    send(RdTextChange(documentId, e.offset, e.oldFragment.toString(), e.newFragment.toString()))
  }

  /** Sends the whole text, replacing what the client has. */
  fun sendInitialTextChange() {
    send(RdTextChange(documentId, 0, "", document.text))
  }

  private fun send(change: RdTextChange) {
    val scope = getEngine(session).currentSession?.changeScope ?: return
    synchronized(this) { scope.addChange(change, ++version) }
  }
}

/** The documents a client session has, by document id. */
class BackendDocumentSynchronizers(private val session: ClientAppSession) : Disposable {
  private val synchronizers = ConcurrentHashMap<String, BackendDocumentSynchronizer>()

  fun get(documentId: String): BackendDocumentSynchronizer? = synchronizers[documentId]

  fun getOrCreate(documentId: String, document: Document): BackendDocumentSynchronizer =
    synchronizers.computeIfAbsent(documentId) {
      BackendDocumentSynchronizer(session, documentId, document).also { document.addDocumentListener(it.listener) }
    }

  fun forDocument(document: Document): BackendDocumentSynchronizer? = synchronizers.values.firstOrNull { it.document === document }

  override fun dispose() {
    synchronizers.values.forEach { it.document.removeDocumentListener(it.listener) }
    synchronizers.clear()
  }

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): BackendDocumentSynchronizers = session.getService(BackendDocumentSynchronizers::class.java)
  }
}

/** The synchronizer of the document with this id in the client's session, if it has it. */
fun String.toSynchronizerOrNull(session: ClientAppSession): BackendDocumentSynchronizer? =
  BackendDocumentSynchronizers.getInstance(session).get(this)
