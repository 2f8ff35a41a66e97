// Stand-in for the IDE host's "new item" popup panel (com.intellij.ide.ui.newItemPopup): a name field above
// a list of templates, and the action that applies the choice.
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.BorderLayout
import java.awt.event.InputEvent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel

open class NewItemSimplePopupPanel(templates: List<String> = emptyList()) : JPanel(BorderLayout()) {
  val textField = JTextField()
  val templatesList = JList(templates.toTypedArray()).apply {
    selectionMode = ListSelectionModel.SINGLE_SELECTION
    if (templates.isNotEmpty()) selectedIndex = 0
  }
  var applyAction: Consumer<InputEvent?> = Consumer { }

  init {
    add(textField, BorderLayout.NORTH)
    if (templates.isNotEmpty()) add(JScrollPane(templatesList), BorderLayout.CENTER)
  }
}
