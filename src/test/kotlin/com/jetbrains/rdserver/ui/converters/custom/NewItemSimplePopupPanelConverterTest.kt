package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class NewItemSimplePopupPanelConverterTest {
  private val lifetime = LifetimeDefinition()
  private val options = TrackOptions(ClientAppSession(ClientId("guest"), ClientType.GUEST))

  @AfterEach fun tearDown() { lifetime.terminate() }

  private fun BeBehaviorControl.press(key: String) = customShortcuts.first { key in it.keyStrokes }.action.fire(Unit)

  @Test fun `panel converts to text field over list`() {
    val panel = NewItemSimplePopupPanel(listOf("Class", "Interface", "Enum"))
    var applied = 0
    panel.applyAction = Consumer { applied++ }

    val grid = panel.toBeModel(options, lifetime) as BeGrid
    val field = grid.items[0] as BeBehaviorControl
    val list = grid.items[1] as BeBehaviorControl
    assertTrue(field.content is BeTextBox)
    assertEquals(ValidationStyle.InnerBorder, field.content.validationStyle.value)
    val tree = list.content as BeTreeGrid
    assertEquals(BeScrollSettings.AUTOSCROLL_TO_SELECTION, tree.configuration.autoScroll.value)
    val lines = tree.fakeRoot.children
    assertEquals(listOf(true, false, false), lines.map { it.isSelected.value })

    field.press("pressed UP") // up from the first item wraps to the last
    assertEquals(listOf(false, false, true), lines.map { it.isSelected.value })
    assertEquals(2, panel.templatesList.selectedIndex)
    field.press("pressed DOWN") // down from the last wraps to the first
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
