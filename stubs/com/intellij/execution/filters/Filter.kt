// Stand-in for the IDE host's console filters (com.intellij.execution.filters): filters find links and
// highlights in console lines; providers and the host's extension points supply them.
package com.intellij.execution.filters

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

fun interface HyperlinkInfo {
  fun navigate(project: Project)
  fun includeInOccurenceNavigation(): Boolean = true
}

fun interface Filter {
  /** [entireLength]: the length of the text up to the end of [line]. */
  fun applyFilter(line: String, entireLength: Int): Result?

  class ResultItem(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?,
                   val highlightAttributes: TextAttributes? = null, val followedHyperlinkAttributes: TextAttributes? = null)

  class Result(private val items: List<ResultItem>) {
    constructor(start: Int, end: Int, info: HyperlinkInfo?, attributes: TextAttributes? = null) : this(listOf(ResultItem(start, end, info, attributes)))
    fun getResultItems(): List<ResultItem> = items
  }
}

/** A filter that also runs over a whole document, off the UI thread. */
interface FilterMixin {
  fun shouldRunHeavy(): Boolean
  fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: (Filter.Result) -> Unit)
}

/** Runs all its filters over a line; their items together. */
class CompositeFilter(val project: Project, val filters: List<Filter>) : Filter, FilterMixin {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? =
    filters.flatMap { it.applyFilter(line, entireLength)?.getResultItems().orEmpty() }.takeIf { it.isNotEmpty() }?.let { Filter.Result(it) }

  override fun shouldRunHeavy(): Boolean = filters.any { it is FilterMixin && it.shouldRunHeavy() }
  override fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: (Filter.Result) -> Unit) =
    filters.filterIsInstance<FilterMixin>().filter { it.shouldRunHeavy() }.forEach { it.applyHeavyFilter(copiedFragment, startOffset, startLineNumber, consumer) }
}

interface ConsoleFilterProvider {
  fun getDefaultFilters(project: Project): Array<Filter>
  companion object {
    @JvmField val FILTER_PROVIDERS: ExtensionPointName<ConsoleFilterProvider> = ExtensionPointName.create("com.intellij.consoleFilterProvider")
  }
}
