/*
 * Tests converting a JComboBox to a BeComboBox, or to a BeEditorComboBox when the combo is
 * editable. It checks that items, selection and validation state follow the Swing combo, and that
 * selection also flows back from the model. Each test starts from three items with index 1
 * selected, and the conversion's lifetime is terminated after each test.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.*
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import javax.swing.JComboBox

class JComboBoxConverterTest {
  private val lifetime = LifetimeDefinition()
  private val options = TrackOptions(ClientAppSession(ClientId("guest"), ClientType.GUEST))
  private val combo = JComboBox(arrayOf("one", "two", "three")).apply { selectedIndex = 1 }

  @AfterEach fun tearDown() { lifetime.terminate() }

  /**
   * All rich-text parts are joined, so an item split into several parts still compares as one
   * string.
   */
  private fun BeControl.text() = (this as BeRichText).text.value.parts.joinToString("") { it.text }

  @Test fun `non-editable combo box follows both sides`() {
    val control = combo.toBeModel(options, lifetime) as BeComboBox
    assertEquals(listOf("one", "two", "three"), control.values.map { it.text() })
    assertEquals(1, control.selectedIndex.value)

    // Setting the model's index moves the Swing selection synchronously.
    control.selectedIndex.set(2) // the client picks the third item
    assertEquals(2, combo.selectedIndex)

    // Items added after the conversion still show up in the model's values.
    combo.addItem("four")
    assertEquals(listOf("one", "two", "three", "four"), control.values.map { it.text() })
    control.selectedIndex.set(3) // an item added after the conversion
    assertEquals(3, combo.selectedIndex)
  }

  @Test fun `validation property sets the validation result`() {
    val control = combo.toBeModel(options, lifetime)
    // The `JComponent.outline` values map as follows: "error" to error, "warning" to warning, and
    // null to passed. Each state is read right after its put, so the update takes effect without
    // waiting.
    val states = listOf("error" to ValidationStates.validationError, "warning" to ValidationStates.validationWarning, null to ValidationStates.validationPassed)
    for ((value, state) in states) {
      combo.putClientProperty("JComponent.outline", value)
      assertEquals(state, control.validationResult.value.state)
    }
  }

  @Test fun `editable combo box gives the editor model`() {
    combo.isEditable = true
    // With the combo both editable and marked as a table cell editor, the model is expected to use
    // Border validation style and an empty border.
    combo.putClientProperty("JComboBox.isTableCellEditor", true)
    val control = combo.toBeModel(options, lifetime) as BeEditorComboBox
    assertTrue(control.editor is BeTextBox)
    // The editor text is the selected item, "two".
    assertEquals("two", (control.editor as BeTextBox).text.value)
    assertEquals(3, control.values.size)
    assertEquals(ValidationStyle.Border, control.validationStyle.value)
    assertTrue(control.border.value is BeEmptyBorder)

    control.selectedIndex.set(0)
    assertEquals(0, combo.selectedIndex)
  }
}
