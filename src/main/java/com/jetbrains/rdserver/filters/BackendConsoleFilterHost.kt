/*
 * Serves console-filter requests from a remote client over the protocol model. Once bound on the
 * UI thread, applyFilter requests run the project's stack-trace and console filters over the sent
 * text in a non-blocking read action, turn each result item into a highlighter or hyperlink model
 * with a fresh id, and complete an RdTask. Navigate requests rerun the same filters on the same
 * text, find the item whose model equals the requested hyperlink, and navigate to it on the UI
 * thread. Pending read actions expire once serviceLifetime ends, and idCounter is shared by all
 * applyFilter runs of one instance.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.Filter.ResultItem
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ApplyFilterContext
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigationContext
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel

class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
    init {
      val timestamps = getTimestamps()
      // Binding to the protocol model is deferred to the UI thread and tied to serviceLifetime, so
      // no handler is installed after the service is gone.
      serviceLifetime.launchOnUi {
        bindWithModel()
        if (ActionTimestamp.current()!=null) setTimestamps(arrayOfNulls<ActionTimestamp>(2))
      }
      if (timestamps==null) ActionTimestamp.report("")
    }

    private fun bindWithModel() {
      with(session.protocolModel.filterProviderModel) {
        // Each navigation request for as long as the service lives is routed to bindNavigate.
        navigate.advise(serviceLifetime, ::bindNavigate)
        // applyFilter is a call handler; bindApplyFilter returns a pending task that is filled in
        // later from a background read action.
        applyFilter.set { lt, context -> bindApplyFilter(lt, context) }
      }
    }

    private fun calculateItems(text: String, filterKind: FilterKind): List<ResultItem> {
      // Wrapping the text in a read-only document gives line boundaries and absolute offsets that
      // the filters and the heavy pass can use.
      val document = DocumentImpl(text, true).apply {
        setReadOnly(true)
      }
      val filter = createFilter(filterKind)
      val list = mutableListOf<ResultItem>()
      for (lineNumber in 0 until document.lineCount) {
        val startLineOffset = document.getLineStartOffset(lineNumber)
        val lineText = EditorHyperlinkSupport.getLineText(document, lineNumber, true)
        val result: Filter.Result? = filter.applyFilter(lineText, startLineOffset.plus(lineText.length))
        if (result!=null) list.addAll(result.getResultItems())
      }
      // The heavy pass runs only when some filter in the composite asks for it. Its items are
      // appended after the per-line items.
      if (!filter.shouldRunHeavy()) return list
      // The heavy pass is applied once to the whole document from offset 0, and each batch it
      // delivers is added through the callback.
      filter.applyHeavyFilter(document, 0, 0) { list.addAll(it.getResultItems()) }
      return list
    }

    private fun createFilter(filterKind: FilterKind): CompositeFilter {
      val project = session.project
      // FilterKind.All turns on both groups, and the other kinds select just one.
      val isStackTraceAnalyzerFilter = filterKind==FilterKind.StackTrace||filterKind==FilterKind.All
      val isConsoleFilter = filterKind==FilterKind.Console||filterKind==FilterKind.All
      val stackTraceAnalyzerFilters = if (isStackTraceAnalyzerFilter) AnalyzeStacktraceUtil.EP_NAME.getExtensions(project) else emptyList()
      val consoleFilters = if (isConsoleFilter)
        mutableListOf<Filter>().apply {
          ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.forEach { provider ->
            addAll(provider.getDefaultFilters(project).toList())
          }
        }
      else emptyList()
      // Stack-trace analyzer filters come first in the composite, so they are applied ahead of the
      // console provider filters.
      return CompositeFilter(project, stackTraceAnalyzerFilters.plus(consoleFilters))
    }

    /**
     * A followed-hyperlink attribute wins over any key recovered from the global scheme. An item
     * without hyperlinkInfo becomes a plain highlighter, and an item with one becomes a hyperlink
     * model.
     */
    private fun ResultItem.createModel(id: Long): FilterHighlighterModelBase? {
      val scheme = EditorColorsManager.getInstance().globalScheme
      val key = followedHyperlinkAttributes?.let { CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES }
                ?: tryRecoverKey(scheme, highlightAttributes)
      val hyperlinkInfo = hyperlinkInfo
      if (hyperlinkInfo==null) {
        // A plain highlighter needs a text-attributes key to be sent. Without one the item is
        // logged together with its attributes and dropped, which is why the result is nullable.
        if (key==null) {
          LOG.warn(decrypt(1896713970 - 5500, 1896713970 - 29272, 35491713032362L.toInt()) + highlightAttributes)
          return null
        }
        return FilterHighlighterModel(key.toModel(), id,
                                      BackendHighlighterRegistrationsHost.createDefaultProperties(key), highlightStartOffset, highlightEndOffset)
      }
      val isNavigatable = hyperlinkInfo.includeInOccurenceNavigation()
      // Hyperlinks without a known key fall back to the standard hyperlink attributes for both the
      // key model and the default properties.
      val textAttributesKey = (key ?: CodeInsightColors.HYPERLINK_ATTRIBUTES).toModel()
      return FilterHyperlinkModel(isNavigatable, textAttributesKey, id,
                                  BackendHighlighterRegistrationsHost.createDefaultProperties(key ?: CodeInsightColors.HYPERLINK_ATTRIBUTES),
                                  highlightStartOffset, highlightEndOffset)
    }

    /**
     * Only the text, filter kind and hyperlink model come back from the client, so the items are
     * recomputed. Building the candidate with the requested id makes the equality check compare
     * every other field, so a match needs the filters to produce the same item as they did in
     * applyFilter.
     */
    private fun bindNavigate(context: FilterNavigationContext) {
      val readAction = ReadAction
        .nonBlocking<ResultItem?> {
          calculateItems(context.text, context.filterKind).firstOrNull {
            it.createModel(context.hyperlink.id)==context.hyperlink
          }
        }
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
      // Navigation runs on the UI thread under any modality, so it also works while a modal dialog
      // is open. A null match does nothing.
      readAction.finishOnUiThread(ModalityState.any()) {
        it?.hyperlinkInfo?.navigate(session.project)
      }.submit(AppExecutorUtil.getAppExecutorService())
    }

    private fun bindApplyFilter(lt: Lifetime, context: ApplyFilterContext): RdTask<List<FilterHighlighterModelBase>> {
      val result = RdTask<List<FilterHighlighterModelBase>>()
      ReadAction
        .nonBlocking(Runnable {
          // A failing filter is logged and an empty list is sent, so the client's task still
          // completes.
          val models = runCatching {
            // idCounter advances for every item before createModel runs, so items that are dropped
            // as null still use up an id.
            calculateItems(context.text, context.filterKind).mapNotNull { item ->
              item.createModel(idCounter++)
            }
          }.getOrLogException(LOG) ?: emptyList()
          result.set(models)
        })
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .submit(AppExecutorUtil.getAppExecutorService())
      // The task is returned while still pending, and the read action sets it later unless
      // serviceLifetime has ended first.
      return result
    }

    /**
     * Starts at 0 and grows by one for each result item across all applyFilter runs of this
     * instance, and it is never reset.
     */
    private var idCounter: Long = 0
    companion object {
      @JvmStatic
      fun setTimestamps(timestamps: Array<ActionTimestamp?>?) {
        this.timestamps=timestamps
      }

      @JvmStatic
      fun getTimestamps(): Array<ActionTimestamp?>? {
        return timestamps
      }

      /**
       * Shared by every instance through the companion object; it starts as three nulls and is
       * replaced through setTimestamps.
       */
      private var timestamps: Array<ActionTimestamp?>? = arrayOfNulls<ActionTimestamp>(3)

      // Per-position mask applied when unpacking the stored string table.
      private val STRING_MASK = intArrayOf(100, 38, 105, 24, 88, 92, 105)

      // The table is stored as two blobs of length-prefixed chunks, each masked with its own key.
      private val encryptedStrings: Array<String?> = run {
        // Eleven slots, filled in order, with one slot per chunk across both blobs.
        val strings = arrayOfNulls<String>(11)
        var count = 0
        // Each triple holds a blob, the length of its first chunk and that blob's key.
        for ((blob, firstLength, key) in listOf(Triple("\u0008J\u0005t40\u0005\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008N\u00ed\u001ft\u00a7^\u00b3'1'\u00e7S\u00cc\u00bb\u009ew\u009d\u009dC\u0022\u0013\u00a2\u00c8\u00ec\u0091x\u0017\u00b1z\u00ee\u001c\u000b\u0088\u00f4\u00ce\u00fc\u0013f\u00ff\u0014t\u00f11\u0096\u00d6qdy9\u00d2\u00e0\u00ba-\u00b5\u0022\u00d0v\u0014?PcL\u00e4\u000b\u00f3u\u00b3d\u008f\u00cc7I\u0003\u00e9':\u00c8\u00bfW", 7, 65), Triple("U\u0017X)imXU\u0017X)imXU\u0017X)i", 19, 28))) {
          var length = firstLength
          var offset = 0
          while (true) {
            val chars = blob.substring(offset, offset + length).toCharArray()
            for (index in chars.indices) {
              // The mask index restarts at 0 for every chunk, because index counts positions
              // inside the current chunk only.
              chars[index] = (chars[index].code xor (key xor STRING_MASK[index % 7])).toChar()
            }
            strings[count++] = String(chars).intern()
            offset += length
            if (offset >= blob.length) break
            // After each chunk, the next character gives the length of the following chunk and is
            // skipped itself.
            length = blob[offset].code
            offset++
          }
        }
        strings
      }
      /**
       * A cache parallel to encryptedStrings, with one decoded entry per table slot.
       */
      private val decryptedStrings = arrayOfNulls<String>(11)

      private val LOG = Logger.getInstance(BackendConsoleFilterHost::class.java)

      /**
       * A 256-entry byte table indexed by the low byte of an entry's first character, which gives
       * the starting value keyi.
       */
      private val SBOX = intArrayOf(186, 20, 216, 1, 232, 170, 88, 66, 213, 44, 7, 4, 243
                                          , 21, 79, 75, 110, 58, 227, 160, 196, 3, 183, 104, 248, 137, 157, 109, 205, 195
                                          , 65, 42, 90, 91, 83, 132, 15, 218, 100, 164, 31, 32, 52, 217, 176, 10, 0, 35, 199
                                          , 255, 234, 11, 50, 173, 212, 8, 85, 138, 226, 119, 67, 245, 68, 63, 136, 38, 202
                                          , 145, 70, 188, 211, 106, 219, 194, 171, 117, 28, 161, 5, 147, 233, 49, 115, 14
                                          , 23, 89, 241, 236, 120, 131, 101, 126, 125, 197, 142, 113, 59, 187, 6, 240, 86
                                          , 99, 92, 235, 158, 77, 223, 74, 84, 69, 152, 228, 140, 162, 30, 193, 252, 27
                                          , 102, 61, 253, 118, 25, 98, 242, 220, 224, 250, 210, 114, 40, 200, 81, 47, 181
                                          , 185, 180, 184, 156, 51, 13, 37, 103, 175, 143, 127, 209, 163, 93, 78, 135, 190
                                          , 144, 238, 82, 166, 45, 95, 56, 148, 76, 153, 169, 207, 182, 214, 215, 29, 222
                                          , 19, 237, 9, 201, 60, 167, 177, 254, 221, 96, 123, 64, 129, 112, 43, 121, 73
                                          , 229, 22, 178, 39, 249, 203, 146, 206, 2, 134, 55, 87, 107, 244, 165, 26, 71, 46
                                          , 247, 230, 174, 18, 155, 231, 111, 122, 191, 41, 80, 12, 94, 139, 141, 172, 36
                                          , 150, 105, 116, 48, 179, 208, 198, 57, 72, 128, 124, 17, 168, 154, 246, 149, 133
                                          , 108, 24, 225, 189, 239, 97, 151, 54, 192, 204, 33, 16, 251, 62, 53, 159, 130, 34)

      // Decodes an entry of the string table, caching the result.
      private fun decrypt(i: Int, j: Int, k: Int): String {
        // The table index is the low 16 bits of i xor k xor the constant, and it must land in
        // 0..10 or the array access throws.
        val key = (i xor k xor 0xffffd9d9.toInt()) and 0xffff
        if (decryptedStrings[key] == null) {

          // An empty slot fails with the null assertion instead of returning a default.
          val data = encryptedStrings[key]!!.toCharArray()
          val keyi: Int = SBOX[data[0].code and 0xFF]

          val seed = j xor k
          // The low byte of seed minus keyi, wrapped into 0..255: a low byte of 10 with keyi 30
          // gives -20, which becomes 236.
          var keyj: Int = (seed and 0xFF) - keyi
          if (keyj < 0) {
            keyj = keyj + 256
          }

          // The same as above, but for the second byte of seed, which feeds the odd positions.
          var keyj2: Int = ((seed and 0xFFFF) ushr 8) - keyi
          if (keyj2 < 0) {
            keyj2 = keyj2 + 256
          }

          // Even and odd positions keep separate keys. After each character, its key is rotated
          // right by 3 within 8 bits and XORed with the decoded character, so each output feeds
          // the next key on its track.
          repeat(data.size) {
            val c = data[it]
            if (it % 2 == 0) {
              data[it] = (c.code xor keyj).toChar()
              keyj = ((keyj ushr 3 or (keyj shl 5)) xor data[it].code) and 0xFF
            }
            else {
              data[it] = (c.code xor keyj2).toChar()
              keyj2 = ((keyj2 ushr 3 or (keyj2 shl 5)) xor data[it].code) and 0xFF
            }

          }

          // Later calls with the same index return the cached string without decoding again.
          decryptedStrings[key] = String(data).intern()

        }
        return decryptedStrings[key]!!
      }
    }
}
