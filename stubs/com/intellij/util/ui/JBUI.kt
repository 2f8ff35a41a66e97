// Stand-in for the IDE host's Swing helpers (com.intellij.util.ui): UI scale, scaled insets, theme names,
// mnemonic text.
package com.intellij.util.ui

import java.awt.Insets
import kotlin.math.roundToInt

object JBUI {
  /** The host's UI scale; 1 unless the host runs scaled. */
  @JvmStatic var scaleFactor: Float = System.getProperty("hidpi.scale")?.toFloatOrNull() ?: 1f
  @JvmStatic fun scale(value: Int): Int = (value * scaleFactor).roundToInt()

  object CurrentTheme {
    object StatusBar {
      object Widget {
        @JvmStatic fun borderName(): String = "StatusBar.Widget.border"
        @JvmStatic fun iconBorderName(): String = "StatusBar.Widget.iconBorder"
      }
    }
  }
}

/** Insets given unscaled and held scaled. */
class JBInsets(top: Int, left: Int, bottom: Int, right: Int) :
  Insets(JBUI.scale(top), JBUI.scale(left), JBUI.scale(bottom), JBUI.scale(right))

object UIUtil {
  /** Marks a text whose mnemonic is already resolved. */
  const val MNEMONIC: Char = '\u001B'

  /** Index of the mnemonic marker '&' (a doubled "&&" is a plain '&'), -1 if none. */
  @JvmStatic fun getDisplayMnemonicIndex(text: String): Int {
    var i = 0
    while (i < text.length) {
      if (text[i] == '&') {
        if (i + 1 < text.length && text[i + 1] == '&') i++ else return i
      }
      i++
    }
    return -1
  }

  @JvmStatic fun removeMnemonic(text: String): String {
    val index = getDisplayMnemonicIndex(text)
    return if (index < 0) text else text.removeRange(index, index + 1)
  }
}
