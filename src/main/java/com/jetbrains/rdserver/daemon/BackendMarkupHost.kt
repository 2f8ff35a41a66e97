/*
 * Tracks which range highlighters of a document's or editor's markup model were last sent to one
 * client session, and sends the client only what changed since then. A Contributor is created once
 * for each document-and-project pair, and once for each editor bound to this session. Its
 * recoverMarkupState diffs the valid, keyed highlighters against its sent list. While the
 * session's global suppressor is active, contributors wait in pending. When the suppressor
 * resumes, the queue is drained and each contributor is recovered again. Highlighter ids come
 * lazily from one shared counter and are stored on the highlighter itself.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.markupModel
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.MarkupChangeModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.markupHostModel
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.document.BackendDocumentSynchronizers
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Kept in the highlighter's user data, so a highlighter keeps the same id across diffs and a
 * removal can name the id it was sent with.
 */
private var RangeHighlighter.highlighterId: Long? by userData()
/**
 * Shared by every host in the process; incrementAndGet runs before the first use, so ids start at
 * 1.
 */
private val nextHighlighterId = AtomicLong()

/**
 * The highlighter's keys as they are now: its single key, or null when it has none.
 */
private fun keysOf(highlighter: RangeHighlighter): Array<TextAttributesKey>? = highlighter.textAttributesKey?.let { arrayOf(it) }

/** Sends the markup of a client's documents and editors to the client. */
class BackendMarkupHost(private val session: ClientAppSession) : Disposable {
  private val lifetime = LifetimeDefinition()
  private val documentContributors = ConcurrentHashMap<Pair<Document, Project>, Contributor>()
  private val editorContributors = ConcurrentHashMap<Editor, Contributor>()
  /**
   * Guarded by its own monitor; being a set, it holds a contributor at most once, in the order it
   * was first held back.
   */
  private val pending = LinkedHashSet<Contributor>()
  private val suppressor = BackendMarkupSuppressors.getInstance(session).globalSuppressor

  init {
    suppressor.resumed.advise(lifetime) {
      // Copies and clears under the lock before recovering, so a contributor that is suppressed
      // again during recovery lands in the emptied queue and is not lost.
      val toRecover = synchronized(pending) { pending.toList().also { pending.clear() } }
      toRecover.forEach { it.recoverMarkupState() }
    }
  }

  /** The markup of [document] in [project], if the client has the document. */
  fun getContributor(document: Document, project: Project): Contributor? {
    // Gives null when the client has no synchronizer for the document, so markup is sent only for
    // documents the client holds.
    val synchronizer = BackendDocumentSynchronizers.getInstance(session).forDocument(document) ?: return null
    return documentContributors.computeIfAbsent(document to project) {
      Contributor(DocumentMarkupModel.forDocument(document, project, true)!!, synchronizer.documentId, project, null)
    }
  }

  /** The editor's own markup, if the editor is bound for this client. */
  fun getContributor(editor: Editor): Contributor? {
    // An editor bound for a different session gives null, because a contributor sends only to this
    // host's session.
    val synchronizer = BackendEditorHost.getSynchronizer(editor)?.takeIf { it.session === session } ?: return null
    return editorContributors.computeIfAbsent(editor) {
      Contributor(editor.markupModel, synchronizer.textControlId.documentId, editor.project, synchronizer.textControlId)
    }
  }

  inner class Contributor internal constructor(
    val markupModel: MarkupModel,
    private val documentId: String,
    private val project: Project?,
    private val textControlId: TextControlId?,
  ) {
    /**
     * Highlighters as the client last received them; their keys at send time stay in the
     * textAttributesKeys user data, and the old iterator reads those keys instead of the current
     * ones.
     */
    private var sent: List<RangeHighlighter> = emptyList()

    /** Sends what changed since the markup was last sent: the highlighters gone and the ones that came. */
    fun recoverMarkupState() {
      if (suppressor.isSuppressed) {
        synchronized(pending) { pending.add(this) }
        return
      }
      // The diff and the update of sent run under the contributor's monitor, so two concurrent
      // recoveries cannot both send the same change.
      val (removed, added) = synchronized(this) {
        val current = markupModel.allHighlighters.filter { it.isValid && it.textAttributesKey != null }
        calculateDiff(RangeHighlighterIterator(sent) { it.textAttributesKeys }, RangeHighlighterIterator(current, ::keysOf))
          .also { (removed, added) ->
            added.forEach { it.textAttributesKeys = keysOf(it) }
            // Example: sent is [a, b], b is removed and c added, giving [a, c]. A highlighter
            // whose key changed in place is both removed and added, so it stays in the list once.
            sent = sent - removed.toSet() + added
          }
      }
      // No message goes to the client when nothing changed.
      if (removed.isEmpty() && added.isEmpty()) return
      session.protocol.markupHostModel.markupChanged.fire(MarkupChangeModel(
        documentId, project?.getName(), textControlId,
        removed.map { it.highlighterId!! },
        added.map { it.toModel() }))
    }

    private fun RangeHighlighter.toModel(): HighlighterModel {
      // Assigned only at first send; a highlighter that is removed and re-added after a key change
      // reuses its old id.
      val id = highlighterId ?: nextHighlighterId.incrementAndGet().also { highlighterId = it }
      val keys = textAttributesKeys.orEmpty()
      // Starts from the default properties for the first key, then takes the highlighter's own
      // layer.
      return HighlighterModel(id, startOffset, endOffset, keys.map { it.toModel() },
                              BackendHighlighterRegistrationsHost.createDefaultProperties(keys.first()).copy(layer = layer))
    }
  }

  override fun dispose() {
    // Ends the subscription to the suppressor's resumes.
    lifetime.terminate()
  }

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): BackendMarkupHost = session.getService(BackendMarkupHost::class.java)
  }
}
