// Stand-in for the IDE host's language console (com.intellij.execution.console): the output editor with an
// input editor below it.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.BorderLayout

class LanguageConsoleImpl : ConsoleViewImpl() {
  val consoleEditor: EditorImpl = EditorImpl(DocumentImpl(""), editorKind = EditorKind.CONSOLE)

  init {
    add(consoleEditor.component, BorderLayout.SOUTH)
  }
}
