// Stand-in for the IDE host's document and editor implementations (com.intellij.openapi.editor.impl).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentEvent
import com.intellij.openapi.editor.DocumentListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Text containing "\r" is kept as given whether or not acceptSlashR is set, whereas the platform's
 * document rejects it unless that flag is true.
 */
open class DocumentImpl(initialText: CharSequence) : UserDataHolderBase(), Document {
  private val buffer = StringBuilder(initialText)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  final override var modificationStamp: Long = 0
    private set

  override val text: String get() = synchronized(buffer) { buffer.toString() }
  override val lineCount: Int get() = text.count { it == '\n' } + 1
  override fun getLineNumber(offset: Int): Int = text.substring(0, offset.coerceAtMost(textLength)).count { it == '\n' }
  override fun getLineStartOffset(line: Int): Int {
    require(line in 0 until lineCount) { "Wrong line: $line" }
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset) + 1 }
    return offset
  }
  override fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) textLength else it }
  /** [acceptSlashR]: the host keeps "\r" in the text as given. */
  constructor(initialText: CharSequence, @Suppress("UNUSED_PARAMETER") acceptSlashR: Boolean) : this(initialText)
  @Volatile var isWritable: Boolean = true
    private set
  fun setReadOnly(readOnly: Boolean) { isWritable = !readOnly }
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    // No write-action check is made here, while the platform requires one and throws its own
    // read-only exception.
    check(isWritable) { "The document is read-only" }
    val old = synchronized(buffer) {
      buffer.substring(startOffset, endOffset).also { buffer.replace(startOffset, endOffset, s.toString()); modificationStamp++ }
    }
    val event = DocumentEvent(this, startOffset, old, s)
    // Listeners get only the after-change call, whereas the platform also notifies them before the
    // text changes.
    listeners.forEach { it.documentChanged(event) }
  }
  override fun addDocumentListener(listener: DocumentListener) { listeners.add(listener) }
  override fun removeDocumentListener(listener: DocumentListener) { listeners.remove(listener) }
  override fun toString() = "DocumentImpl(${text.take(20)})"
}

/** The editor's content component. */
class EditorComponentImpl(val editor: EditorImpl) : JPanel()

open class EditorImpl(
  override val document: Document,
  override val project: Project? = null,
  override val editorKind: EditorKind = EditorKind.MAIN_EDITOR,
) : UserDataHolderBase(), Editor {
  override val contentComponent: EditorComponentImpl = EditorComponentImpl(this)
  val scrollPane: JScrollPane = JScrollPane(contentComponent)
  override val component: JComponent = JPanel(java.awt.BorderLayout()).apply { add(scrollPane) }
  override val caretModel: CaretModel = object : CaretModel { override var offset: Int = 0 }
  override var isDisposed: Boolean = false
  var isPaintingSuppressed: Boolean = false
    private set

  fun suppressPainting(suppress: Boolean) { isPaintingSuppressed = suppress }
  /** No folding or soft wraps here: the visual line and column are the logical ones. */
  fun visualToLogicalPosition(pos: com.intellij.openapi.editor.VisualPosition) =
    com.intellij.openapi.editor.LogicalPosition(pos.line, pos.column, pos.leansRight)
  /** The line and column under a point of the content component, in its font's line height and space width. */
  fun xyToLogicalPosition(p: java.awt.Point): com.intellij.openapi.editor.LogicalPosition {
    val metrics = contentComponent.getFontMetrics(contentComponent.font)
    // This maps the point on a fixed grid from the top-left corner, while the platform also allows
    // for insets, tabs, folding and soft wraps.
    return com.intellij.openapi.editor.LogicalPosition(maxOf(0, p.y) / metrics.height, maxOf(0, p.x) / metrics.charWidth(' '))
  }
}
