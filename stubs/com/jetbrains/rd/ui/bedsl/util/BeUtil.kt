// Stand-in for the UI DSL's helpers (com.jetbrains.rd.ui.bedsl.util).
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.util.ui.JBUI
import kotlin.math.roundToInt

object BeUtil {
  /** Host pixels (scaled by the host's UI scale) back to the unscaled pixels the client scales itself. */
  fun descale(value: Int): Int = (value / JBUI.scaleFactor).roundToInt()

  /** A balloon's preferred side as the client's popup position (none stays none). */
  fun toBePosition(position: com.intellij.openapi.ui.popup.Balloon.Position?): com.jetbrains.rd.ide.model.BePopupPosition? = when (position) {
    null -> null
    com.intellij.openapi.ui.popup.Balloon.Position.above -> com.jetbrains.rd.ide.model.BePopupPosition.Above
    com.intellij.openapi.ui.popup.Balloon.Position.below -> com.jetbrains.rd.ide.model.BePopupPosition.Below
    com.intellij.openapi.ui.popup.Balloon.Position.atLeft -> com.jetbrains.rd.ide.model.BePopupPosition.Left
    com.intellij.openapi.ui.popup.Balloon.Position.atRight -> com.jetbrains.rd.ide.model.BePopupPosition.Right
  }
}
