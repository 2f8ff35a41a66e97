// Stand-in for the UI DSL's tree walks over control models (com.jetbrains.rd.ui.bedsl.extensions).
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine

private fun BeControl.children(): List<BeControl> = when (this) {
  is BeBehaviorControl -> listOf(content)
  is BeGrid -> items
  is BeEditorComboBox -> listOf(editor)
  is BeTreeGrid -> fakeRoot.children
  is BeTreeGridLine -> listOfNotNull(content) + children
  else -> emptyList()
}

/** The control and every control below it, depth first. */
fun BeControl.descendants(): Sequence<BeControl> = sequence {
  yield(this@descendants)
  children().forEach { yieldAll(it.descendants()) }
}

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)
