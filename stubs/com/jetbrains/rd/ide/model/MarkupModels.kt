// Stand-in for the generated markup models (com.jetbrains.rd.ide.model): highlighters the backend sends
// to the client for a document or an editor.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

data class TextAttributesKeyModel(val externalName: String, val fallbackKey: TextAttributesKeyModel?)

data class HighlighterPropertiesModel(val layer: Int, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean)

data class HighlighterModel(val id: Long, val startOffset: Int, val endOffset: Int,
                            val textAttributesKeys: List<TextAttributesKeyModel>, val properties: HighlighterPropertiesModel)

/** A change of the markup of a document (for a project) or of an editor ([textControlId] set). */
data class MarkupChangeModel(val documentId: String, val projectName: String?, val textControlId: TextControlId?,
                             val removed: List<Long>, val added: List<HighlighterModel>)

class MarkupHostModel {
  val markupChanged = Signal<MarkupChangeModel>()
}

val IProtocol.markupHostModel: MarkupHostModel get() = getOrCreateExtension(MarkupHostModel::class) { MarkupHostModel() }
