// Stand-in for the IDE host's remote UI transfer marks (com.intellij.ui): components and editors the host
// marks as convertible to client controls, or as never converted inside a lux window.
package com.intellij.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import javax.swing.JComponent

object RemoteTransferUIManager {
  private const val WELL_BE_CONTROLIZABLE = "RemoteTransferUIManager.wellBeControlizable"
  private const val FORBID_IN_LUX = "RemoteTransferUIManager.forbidBeControlizationInLux"
  private val FORBID_IN_LUX_KEY = Key.create<Boolean>(FORBID_IN_LUX)

  @JvmStatic fun isWellBeControlizable(component: JComponent): Boolean = component.getClientProperty(WELL_BE_CONTROLIZABLE) == true

  @JvmStatic fun forbidBeControlizationInLux(component: JComponent) = component.putClientProperty(FORBID_IN_LUX, true)
  @JvmStatic fun forbidBeControlizationInLux(editor: Editor) = editor.putUserData(FORBID_IN_LUX_KEY, true)
  @JvmStatic fun isBeControlizationForbiddenInLux(component: JComponent): Boolean = component.getClientProperty(FORBID_IN_LUX) == true
  @JvmStatic fun isBeControlizationForbiddenInLux(editor: Editor): Boolean = editor.getUserData(FORBID_IN_LUX_KEY) == true
}
