// Stand-in for the IDE host's editor gutter (com.intellij.openapi.editor.ex).
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

abstract class EditorGutterComponentEx : JComponent() {
  abstract val editor: Editor?
}
