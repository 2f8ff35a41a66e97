/*
 * Tests converting NewItemSimplePopupPanel. With two or more templates, it becomes a BeGrid with a
 * text field above a template list. The field's custom shortcuts move the list selection, keeping
 * the Swing list in step, and both Enter on the field and a double-click on the list run the
 * panel's applyAction. With one template or none, only the text field is produced.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.client.*
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class NewItemSimplePopupPanelConverterTest {
  private val lifetime = LifetimeDefinition()
  private val options = TrackOptions(ClientAppSession(ClientId("guest"), ClientType.GUEST))

  @AfterEach fun tearDown() { lifetime.terminate() }

  // press fires the first custom shortcut whose key strokes include `key`, and throws if there is
  // none.
  private fun BeBehaviorControl.press(key: String) = customShortcuts.first { key in it.keyStrokes }.action.fire(Unit)

  @Test fun `panel converts to text field over list`() {
    val panel = NewItemSimplePopupPanel(listOf("Class", "Interface", "Enum"))
    var applied = 0
    // The counter ends at 2: once for Enter on the field and once for the double-click on the
    // list.
    panel.applyAction = Consumer { applied++ }

    val grid = panel.toBeModel(options, lifetime) as BeGrid
    val field = grid.items[0] as BeBehaviorControl
    val list = grid.items[1] as BeBehaviorControl
    assertTrue(field.content is BeTextBox)
    val lines = (list.content as BeTreeGrid).fakeRoot.children
    // The first template starts selected.
    assertEquals(listOf(true, false, false), lines.map { it.isSelected.value })

    // Pressing UP at index 0 moves to the last index, 2, and pressing DOWN from 2 comes back to 0.
    field.press("pressed UP") // wraps round
    assertEquals(listOf(false, false, true), lines.map { it.isSelected.value })
    assertEquals(2, panel.templatesList.selectedIndex)
    field.press("pressed DOWN")
    assertEquals(0, panel.templatesList.selectedIndex)

    field.press("pressed ENTER")
    list.doubleClick.fire(Unit)
    assertEquals(2, applied)
  }

  @Test fun `with one item or none only the text field is shown`() {
    for (items in listOf(listOf("Class"), emptyList())) {
      val control = NewItemSimplePopupPanel(items).toBeModel(options, lifetime) as BeBehaviorControl
      assertTrue(control.content is BeTextBox)
    }
  }
}
