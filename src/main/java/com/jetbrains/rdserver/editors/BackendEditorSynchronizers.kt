package com.jetbrains.rdserver.editors

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdCaretChange
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.document.BackendDocumentSynchronizers
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap

/** Keeps an editor in step with its text control on the client. */
class BackendEditorSynchronizer internal constructor(
  val session: ClientAppSession,
  val editor: Editor,
  val textControlId: TextControlId,
) {
  @Volatile var version: Long = 0
    private set

  /** Sends where the caret is. */
  fun sendInitialCaretState() {
    val scope = getEngine(session).currentSession?.changeScope ?: return
    synchronized(this) { scope.addChange(RdCaretChange(textControlId, editor.caretModel.offset), ++version) }
  }
}

private val SYNCHRONIZER_KEY = Key.create<BackendEditorSynchronizer>("BackendEditorSynchronizer")

/** The editors of a client session, by the id of their text control on the client. */
class BackendEditorHost(private val session: ClientAppSession) : Disposable {
  private val synchronizers = ConcurrentHashMap<TextControlId, BackendEditorSynchronizer>()

  /** An editor was opened for the client as [textControlId]; its document is synchronized with it. */
  fun bindEditor(textControlId: TextControlId, editor: Editor): BackendEditorSynchronizer {
    BackendDocumentSynchronizers.getInstance(session).getOrCreate(textControlId.documentId, editor.document)
    return BackendEditorSynchronizer(session, editor, textControlId).also {
      synchronizers[textControlId] = it
      editor.putUserData(SYNCHRONIZER_KEY, it)
    }
  }

  fun unbindEditor(textControlId: TextControlId) {
    synchronizers.remove(textControlId)?.let { it.editor.putUserData(SYNCHRONIZER_KEY, null) }
  }

  fun tryGetSynchronizer(textControlId: TextControlId): BackendEditorSynchronizer? = synchronizers[textControlId]

  override fun dispose() {
    synchronizers.keys.toList().forEach { unbindEditor(it) }
  }

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): BackendEditorHost = session.getService(BackendEditorHost::class.java)

    /** The synchronizer of an editor bound for any client session. */
    @JvmStatic fun getSynchronizer(editor: Editor): BackendEditorSynchronizer? =
      editor.getUserData(SYNCHRONIZER_KEY)?.takeIf { !it.session.isDisposed }
  }
}

/** The id of the editor's text control on its client, if it is bound. */
fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.getSynchronizer(this)?.textControlId
