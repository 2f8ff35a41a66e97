// Stand-in for the generated console filter models (com.jetbrains.rd.ide.model): the client asks the
// backend to filter console text and to navigate a hyperlink it got.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind { Console, StackTrace, All }

data class ApplyFilterContext(val text: String, val filterKind: FilterKind)

sealed class FilterHighlighterModelBase {
  abstract val id: Long
  abstract val properties: HighlighterPropertiesModel
  abstract val startOffset: Int
  abstract val endOffset: Int
}

data class FilterHighlighterModel(val textAttributesKey: TextAttributesKeyModel, override val id: Long, override val properties: HighlighterPropertiesModel,
                                  override val startOffset: Int, override val endOffset: Int) : FilterHighlighterModelBase()

data class FilterHyperlinkModel(val isNavigatable: Boolean, val textAttributesKey: TextAttributesKeyModel, override val id: Long,
                                override val properties: HighlighterPropertiesModel, override val startOffset: Int, override val endOffset: Int) : FilterHighlighterModelBase()

data class FilterNavigationContext(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

class FilterProviderModel {
  val navigate = Signal<FilterNavigationContext>()
  val applyFilter = RdCall<ApplyFilterContext, List<FilterHighlighterModelBase>>()
}

val ProjectModel.filterProviderModel: FilterProviderModel get() = getOrCreateExtension(FilterProviderModel::class) { FilterProviderModel() }
