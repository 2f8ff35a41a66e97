// Stand-in for the IDE host's console view (com.intellij.execution.impl): a panel showing an editor over
// the console's document.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.BorderLayout
import javax.swing.JPanel

open class ConsoleViewImpl : JPanel(BorderLayout()) {
  open val editor: Editor = EditorImpl(DocumentImpl(""), editorKind = EditorKind.CONSOLE)

  init {
    add(editor.component, BorderLayout.CENTER)
  }
}
