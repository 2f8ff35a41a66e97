package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopupPosition
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionPointContext
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.editors.getTextControlId

/** Where the client places what the backend shows at a point. */
object BeBackendContextProvider {
  /**
   * In an editor: the client's editor (null when the editor has no text control on the clients);
   * elsewhere: the point on the screen, in the client's unscaled pixels.
   */
  @Suppress("UNUSED_PARAMETER")
  fun getPointContext(session: ClientAppSession, point: RelativePoint, position: BePopupPosition?): BePopupPositionContext? {
    val editor = (point.originalComponent as? EditorComponentImpl)?.editor
    if (editor != null) {
      val id = editor.getTextControlId() ?: return null
      return BePopupPositionEditorContext(id, position)
    }
    val screenPoint = point.screenPoint
    return BePopupPositionPointContext(BeUtil.descale(screenPoint.x), BeUtil.descale(screenPoint.y), position)
  }
}
