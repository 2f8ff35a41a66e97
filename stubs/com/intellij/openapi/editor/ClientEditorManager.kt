// Stand-in for the IDE host's per-client editor manager (com.intellij.openapi.editor): which client an
// editor was opened for.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.util.Key

object ClientEditorManager {
  private val CLIENT_ID = Key.create<ClientId>("ClientEditorManager.clientId")

  /** The host's side: it opened [editor] for [clientId]. */
  fun editorOpened(editor: Editor, clientId: ClientId) = editor.putUserData(CLIENT_ID, clientId)

  @JvmStatic fun getClientId(editor: Editor): ClientId? = editor.getUserData(CLIENT_ID)
}
