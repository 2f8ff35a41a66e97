/*
 * Holds one popup's options for a session as mutable fields that are filled before the popup is
 * shown. toBeModel turns them into the settings model sent to the client. BackendBeAbstractPopup
 * also reads title, footer, cancelCallback and popupListeners directly.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.rd.ide.model.BePopupSettingsModel
import com.jetbrains.rd.ide.model.BeSizeModel
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import java.awt.Component
import java.awt.Dimension
import javax.swing.JComponent

/** What a popup for a client session is set up with; the defaults are those of a plain component popup. */
class BePopupSettings(val session: ClientAppSession) {
  var title: String? = null
  var adText: String? = null
  var footer: JComponent? = null
  var leftToolbarComponent: Component? = null
  var rightToolbarComponent: ActiveComponent? = null
  var pinCallback: Processor<in JBPopup>? = null
  /**
   * cancel() consults this callback; returning false keeps the popup open.
   */
  var cancelCallback: Computable<Boolean>? = null
  var requestFocus = false
  var resizable = false
  var movable = false
  var modal = false
  var cancelKeyEnabled = true
  var cancelOnClickOutside = true
  var cancelOnWindowDeactivation = true
  var cancelOnOtherWindowOpen = false
  var dimensionServiceKey: String? = null
  var useKeyForXYLocation = false
  var minimumSize: Dimension? = null
  /**
   * The list is read when the popup is shown and again when it is closed, so listeners added in
   * between still hear onClosed. Null entries are allowed and are skipped.
   */
  val popupListeners: MutableList<JBPopupListener?> = ArrayList()

  /**
   * The pin callback is sent only as a flag. The minimum size is descaled before it is sent, and a
   * null minimum size stays null.
   */
  fun toBeModel(): BePopupSettingsModel = BePopupSettingsModel(
    title, adText, cancelOnClickOutside, cancelOnWindowDeactivation, cancelOnOtherWindowOpen, cancelKeyEnabled,
    requestFocus, resizable, movable, modal, pinCallback != null,
    minimumSize?.let { BeSizeModel(BeUtil.descale(it.width), BeUtil.descale(it.height)) }, dimensionServiceKey
  )
}
