// Stand-in for the IDE host's markup models (com.intellij.openapi.editor.markup): range highlighters on a
// document's text that follow its edits, held by a document's (per project) or an editor's markup model.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

object HighlighterLayer {
  const val SYNTAX = 1000
  const val ADDITIONAL_SYNTAX = 2000
  const val ERROR = 5000
}

interface RangeHighlighter : UserDataHolder {
  val startOffset: Int
  val endOffset: Int
  val layer: Int
  var textAttributesKey: TextAttributesKey?
  val isValid: Boolean
  fun dispose()
}

interface MarkupModel {
  val document: Document
  val allHighlighters: Array<RangeHighlighter>
  fun addRangeHighlighter(key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int): RangeHighlighter
  fun removeHighlighter(highlighter: RangeHighlighter)
}

/** Highlighters move with the text before them and die when their text is deleted. */
class MarkupModelImpl(override val document: Document) : MarkupModel {
  private val highlighters = CopyOnWriteArrayList<Highlighter>()

  private inner class Highlighter(override var startOffset: Int, override var endOffset: Int, override val layer: Int,
                                  override var textAttributesKey: TextAttributesKey?) : UserDataHolderBase(), RangeHighlighter {
    override var isValid = true
    override fun dispose() = removeHighlighter(this)
  }

  init {
    document.addDocumentListener { e ->
      val oldEnd = e.offset + e.oldFragment.length
      val shift = e.newFragment.length - e.oldFragment.length
      for (h in highlighters) {
        if (h.startOffset >= e.offset && h.endOffset <= oldEnd && e.oldFragment.isNotEmpty() && h.endOffset > h.startOffset) { h.dispose(); continue }
        if (h.startOffset >= oldEnd) h.startOffset += shift else if (h.startOffset > e.offset) h.startOffset = e.offset
        // Text inserted exactly at a highlighter's end offset grows it here (2..5 with two
        // characters inserted at 5 gives 2..7), while the IDE's highlighters are not greedy to the
        // right by default and stay 2..5.
        if (h.endOffset >= oldEnd) h.endOffset += shift else if (h.endOffset > e.offset) h.endOffset = e.offset
      }
    }
  }

  override val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()
  /**
   * Offsets are stored unchecked here, so a reversed range or one past the document's end is
   * accepted, where the IDE rejects it.
   */
  override fun addRangeHighlighter(key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int): RangeHighlighter =
    Highlighter(startOffset, endOffset, layer, key).also { highlighters.add(it) }
  override fun removeHighlighter(highlighter: RangeHighlighter) {
    if (highlighters.remove(highlighter)) (highlighter as Highlighter).isValid = false
  }
}

object DocumentMarkupModel {
  @JvmStatic fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel? {
    val key = keyFor(project)
    synchronized(document) {
      return document.getUserData(key) ?: if (create) MarkupModelImpl(document).also { document.putUserData(key, it) } else null
    }
  }
  private val keys = java.util.concurrent.ConcurrentHashMap<Any, Key<MarkupModel>>()
  private fun keyFor(project: Project?): Key<MarkupModel> = keys.computeIfAbsent(project ?: this) { Key.create("DocumentMarkupModel($it)") }
}

private val EDITOR_MARKUP = Key.create<MarkupModel>("EditorMarkupModel")

/** The editor's own highlighters (besides the document's). */
val Editor.markupModel: MarkupModel
  get() = synchronized(this) { getUserData(EDITOR_MARKUP) ?: MarkupModelImpl(document).also { putUserData(EDITOR_MARKUP, it) } }
