/*
 * Tests BackendEditorHost with two editors bound to text-control ids: getEditorStates must return
 * one patch holding each document's text and caret offset, while the markup of those documents
 * reaches the client later through markupChanged, which the init block records. Further cases: no
 * patch while another accumulating session is open, markup held back by a global suppressor until
 * its lifetime ends, and a contributor that sends nothing for a highlighter replaced by an equal
 * one yet reports its removal under the id the client already holds.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.DocumentMarkupModel
import com.intellij.openapi.editor.markup.markupModel
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.requests.getEngine
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class BackendEditorHostTest {
  private val session = ClientAppSession(ClientId("client-ed"), ClientType.GUEST)
  private val project = Project("p")
  private val doc1 = DocumentImpl("hello")
  private val doc2 = DocumentImpl("world!")
  private val editor1 = EditorImpl(doc1, project).apply { caretModel.offset = 2 }
  private val editor2 = EditorImpl(doc2, project).apply { caretModel.offset = 4 }
  private val ids = listOf(TextControlId("d1", "e1"), TextControlId("d2", "e2"))
  /**
   * Every MarkupChangeModel fired to the client, in arrival order; tests drain the EDT before
   * reading it.
   */
  private val markup = ArrayList<MarkupChangeModel>()
  private val key = TextAttributesKey.createTextAttributesKey("KEYWORD")

  init {
    ClientSessionsManager.openProject(session, project)
    BackendEditorHost.getInstance(session).run { bindEditor(ids[0], editor1); bindEditor(ids[1], editor2) }
    // A document-level highlighter on doc1 starting at 0, expected to arrive with no text-control
    // id.
    DocumentMarkupModel.forDocument(doc1, project, true)!!.addRangeHighlighter(key, 0, 2, 0)
    // An editor-level highlighter on editor2 starting at 1, expected to arrive tagged with ids[1].
    editor2.markupModel.addRangeHighlighter(key, 1, 3, 0)
    session.protocol.markupHostModel.markupChanged.advise(LifetimeDefinition()) { markup.add(it) }
  }

  @Test fun `editor states come in one patch, then the markup`() {
    assertEquals(ids[1], editor2.getTextControlId())
    val patch = runBlocking { getEditorStates(session, ids) }!!
    val texts = patch.changes.filterIsInstance<RdTextChange>().map { it.documentId to it.newText }
    assertEquals(listOf("d1" to "hello", "d2" to "world!"), texts)
    assertEquals(listOf(ids[0] to 2, ids[1] to 4), patch.changes.filterIsInstance<RdCaretChange>().map { it.textControlId to it.offset })
    assertEquals(1L, patch.expectedItemVersions["d2"])
    // An empty invokeAndWait returns only after already queued EDT work has run, so the markup
    // sent after the patch is in `markup` by now.
    SwingUtilities.invokeAndWait {}
    assertEquals(setOf(Triple("d1", null, 0), Triple("d2", ids[1], 1)),
                 markup.map { Triple(it.documentId, it.textControlId, it.added.single().startOffset) }.toSet())
  }

  @Test fun `no patch while another is open`() {
    // While this differently named session is open, getEditorStates returns null; use closes it on
    // leaving the block.
    val token = getEngine(session).openAccumulatingSession(false, "other")
    token.use { assertNull(runBlocking { getEditorStates(session, ids) }) }
  }

  @Test fun `suppressed markup is sent when the suppression ends`() {
    val lifetime = LifetimeDefinition()
    BackendMarkupSuppressors.getInstance(session).globalSuppressor.suppress(lifetime, "test")
    runBlocking { getEditorStates(session, ids.take(1)) }
    SwingUtilities.invokeAndWait {}
    // Even after the EDT is drained, nothing is sent while the suppression lives.
    assertTrue(markup.isEmpty())
    lifetime.terminate()
    // Checked right after terminate with no EDT drain, so the held markup goes out as the
    // suppression ends.
    assertEquals("d1", markup.single().documentId)
  }

  @Test fun `a highlighter replaced by an equal one is not sent, and its removal names the id the client got`() {
    val model = DocumentMarkupModel.forDocument(doc2, project, true)!!
    val contributor = BackendMarkupHost.getInstance(session).getContributor(doc2, project)!!
    val a = model.addRangeHighlighter(key, 1, 3, 0)
    model.addRangeHighlighter(key, 4, 6, 0)
    // Sends the current state of doc2's document markup as one change holding both highlighters.
    contributor.recoverMarkupState()
    val idOfA = markup.single().added.single { it.startOffset == 1 }.id
    markup.clear()
    model.removeHighlighter(a)
    // Same key and range as a, so the two recoveries below send nothing.
    val a2 = model.addRangeHighlighter(key, 1, 3, 0)
    contributor.recoverMarkupState()
    contributor.recoverMarkupState()
    assertTrue(markup.isEmpty())
    model.removeHighlighter(a2)
    contributor.recoverMarkupState()
    // The removal names idOfA, since no markup at all was sent for a2.
    assertEquals(listOf(idOfA), markup.single().removed)
    assertTrue(markup.single().added.isEmpty())
  }
}
