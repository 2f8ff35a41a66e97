// Stand-in for the UI DSL's behaviour wrappers (com.jetbrains.rd.ui.bedsl): shortcuts and double clicks
// that the client reports on a control.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCustomShortcut
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Wraps a control unless it is already a behaviour control, and runs actions on its shortcut or
 * double-click signals.
 */
private fun BeControl.behavior(): BeBehaviorControl = this as? BeBehaviorControl ?: BeBehaviorControl(this)

fun BeControl.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): BeBehaviorControl =
  behavior().apply {
    val keys = shortcut.shortcuts.filterIsInstance<KeyboardShortcut>().map { it.firstKeyStroke.toString() }
    val custom = BeCustomShortcut(keys, consume)
    custom.action.advise(lifetime) { action() }
    customShortcuts.add(custom)
  }

fun BeControl.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeBehaviorControl =
  behavior().apply { doubleClick.advise(lifetime) { action() } }
