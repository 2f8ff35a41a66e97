// Stand-in for the IDE host's shortcuts (com.intellij.openapi.actionSystem): keyboard shortcut sets and
// the common ones.
package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

abstract class Shortcut

class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut()

interface ShortcutSet {
  val shortcuts: Array<Shortcut>
}

class CustomShortcutSet(vararg keyStrokes: KeyStroke) : ShortcutSet {
  override val shortcuts: Array<Shortcut> = keyStrokes.map { KeyboardShortcut(it, null) }.toTypedArray()
}

object CommonShortcuts {
  @JvmField val ENTER: ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
  /**
   * Fixed Up key (Down below); the platform's versions read the keymap's caret-move shortcuts
   * instead.
   */
  @JvmStatic fun getMoveUp(): ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))
  @JvmStatic fun getMoveDown(): ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0))
}
