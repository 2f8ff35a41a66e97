/*
 * Registers a console filter that links "Name.kt:number" and a stack-trace filter that highlights
 * each line containing " at " with two attributes, only one of which the global scheme knows by
 * key. The tests call applyFilter over the protocol with different FilterKinds, check the offsets,
 * key names and ids of the returned models, fire navigate for a link and expect its HyperlinkInfo
 * to run on the EDT with the project, and expect attributes with no key to be dropped with a
 * warning.
 */
package com.jetbrains.rdserver.filters

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.filters.*
import com.intellij.openapi.client.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.*
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.core.protocolModel
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import java.awt.Color
import java.util.concurrent.*
import javax.swing.SwingUtilities

class BackendConsoleFilterHostTest {
  private val project = Project("console")
  private val session = ClientSessionsManager.openProject(ClientAppSession(ClientId("con"), ClientType.GUEST), project)
  private val disposable = Disposer.newDisposable()
  private val navigated = CompletableFuture<Pair<Project, Boolean>>()
  private val known = TextAttributes(foregroundColor = Color(1, 2, 3))
  private val unknown = TextAttributes(backgroundColor = Color.PINK)
  /**
   * Two lines: the first spans 0..15 with its newline, the second 15..32.
   */
  private val text = "see Main.kt:12\n  at foo(Foo.kt)\n"

  init {
    // Gives `known` a key name the host can report; `unknown` is never registered.
    EditorColorsManager.getInstance().globalScheme.setAttributes(TextAttributesKey.createTextAttributesKey("TEST_FRAME"), known)
    // A filter gets one line with its newline plus the offset just past it, so end - line.length
    // is the line start; for the first line end is 15 and length 15, and the match at 4..13
    // becomes 4..14.
    val link = Filter { line, end ->
      Regex("\\w+\\.kt:\\d+").find(line)?.let { m ->
        Filter.Result(end - line.length + m.range.first, end - line.length + m.range.last + 1,
                      HyperlinkInfo { navigated.complete(it to SwingUtilities.isEventDispatchThread()) })
      }
    }
    ConsoleFilterProvider.FILTER_PROVIDERS.point().registerExtension(object : ConsoleFilterProvider {
      override fun getDefaultFilters(project: Project) = arrayOf(link)
    }, disposable)
    // Highlights the line without its newline once per attributes; for the second line, end 32 and
    // length 17 give 15..31.
    AnalyzeStacktraceUtil.EP_NAME.point().registerExtension(Filter { line, end ->
      if (" at " in line) Filter.Result(listOf(known, unknown).map { Filter.ResultItem(end - line.length, end - 1, null, it) }) else null
    }, disposable)
  }

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  private val model: FilterProviderModel by lazy {
    session.getService(BackendConsoleFilterHost::class.java)
    // Asking for the service binds the host; then polls up to 100 times at 50 ms until applyFilter
    // is bound.
    session.protocolModel.filterProviderModel.also { m -> repeat(100) { if (!m.applyFilter.isBound) Thread.sleep(50) } }
  }

  private fun apply(kind: FilterKind) = model.applyFilter.start(ApplyFilterContext(text, kind)).awaitBlocking()

  @Test
  fun `links and highlights reach the client, navigate opens a link`() {
    val all = apply(FilterKind.All)
    val link = all[0] as FilterHyperlinkModel
    // The link gets HYPERLINK_ATTRIBUTES although the filter gave it no attributes.
    assertEquals(listOf(4, 14, "HYPERLINK_ATTRIBUTES"), listOf(link.startOffset, link.endOffset, link.textAttributesKey.externalName))
    val highlight = all[1] as FilterHighlighterModel
    // The highlight's id follows directly on the link's.
    assertEquals(listOf(15, 31, "TEST_FRAME", link.id + 1), listOf(highlight.startOffset, highlight.endOffset, highlight.textAttributesKey.externalName, highlight.id))

    model.navigate.fire(FilterNavigationContext(text, FilterKind.All, link))
    // HyperlinkInfo completes with the project and true, meaning it ran on the EDT.
    assertEquals(project to true, navigated.get(5, TimeUnit.SECONDS))
  }

  @Test
  fun `kinds select filters, unknown attributes are dropped with a warning`() {
    val warnings = ArrayList<String>()
    val listener = { r: Logger.Record -> if (r.level == Logger.Level.WARN) warnings.add(r.message) }
    Logger.listeners.add(listener)
    // Console runs only the provider's filter and StackTrace only the stack-trace filter; the
    // listener is removed even if a call fails.
    val (console, stack) = try { apply(FilterKind.Console) to apply(FilterKind.StackTrace) } finally { Logger.listeners.remove(listener) }
    assertTrue(console.single() is FilterHyperlinkModel)
    assertTrue(stack.single() is FilterHighlighterModel)
    // The warning ends with the dropped attributes' toString.
    assertTrue(warnings.single().endsWith(unknown.toString()))
  }
}
