// Stand-in for the IDE host's documents and editors (com.intellij.openapi.editor): a document holds real
// text with line bookkeeping and fires changes; an editor shows one document with a caret.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence)

/**
 * Only an after-change callback here; the platform's DocumentListener also has
 * beforeDocumentChange, which is called before each change.
 */
fun interface DocumentListener {
  fun documentChanged(event: DocumentEvent)
}

interface Document : UserDataHolder {
  val text: String
  val textLength: Int get() = text.length
  val lineCount: Int
  val modificationStamp: Long
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun setText(text: CharSequence) = replaceString(0, textLength, text)
  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun addDocumentListener(listener: DocumentListener)
  fun removeDocumentListener(listener: DocumentListener)
}

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }

interface CaretModel {
  var offset: Int
  fun moveToOffset(offset: Int) { this.offset = offset }
}

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val component: JComponent
  val contentComponent: JComponent
  val caretModel: CaretModel
  val isDisposed: Boolean
  val editorKind: EditorKind
}
