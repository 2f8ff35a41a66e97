/*
 * Runs the requests a client sends through the request/response protocol model and sends the
 * responses back. Each incoming batch is handled under one shared mutex on the event dispatch
 * thread. Every request goes to a delegate inside a patch engine accumulating session, is wrapped
 * in a tracing span, and becomes a success, retry or failure response. A single successful
 * request's patch is applied through the patch handler registry before its response is fired. The
 * last processed request id is published through a state flow that awaitRequest suspends on, and
 * log texts come from encoded string tables decoded on first use.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ActivityTracker
import com.intellij.ide.IdleTracker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.intellij.remoteDev.tracing.RequestTelemetryData
import com.intellij.remoteDev.tracing.currentTimeWithAdjustment
import com.intellij.remoteDev.tracing.rdctTracer
import com.intellij.util.ExceptionUtil
import com.intellij.util.SmartList
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.TimeReader
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.PatchEngineFailedException
import com.jetbrains.rd.ide.requests.PatchEngineRetryException
import com.jetbrains.rd.protocol.AppExtListener
import com.jetbrains.rd.tracing.getRemoteContext
import com.jetbrains.rd.tracing.getTelemetryMap
import com.jetbrains.rd.tracing.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchHandlerRegistry
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.context.Context
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One executor exists per client session, obtained as a session service; all mutable per-session
 * state is the last processed request id.
 */
class BackendAsyncRequestExecutor(
  private val session: ClientAppSession
) {

  /**
   * Starts at -1, so a wait for any id of zero or more suspends until a request has been
   * processed. It holds the id of the request handled most recently, not the largest id seen.
   */
  private val _lastProcessedRequest = MutableStateFlow(-1L)

  companion object {
    // A 256-entry table indexed by the low byte of an entry's first character; the value found is
    // subtracted from both key bytes in decryptEntry.
    private val STRING_KEYS = intArrayOf(
      153, 69, 52, 205, 17, 10, 155, 167, 134, 186, 53, 19, 249, 156, 22, 238,
      159, 135, 136, 111, 115, 110, 47, 183, 195, 74, 56, 55, 94, 177, 70, 253,
      233, 166, 197, 91, 202, 217, 232, 59, 32, 42, 95, 57, 23, 132, 178, 62,
      116, 118, 216, 204, 203, 189, 151, 50, 224, 215, 182, 40, 184, 168, 139, 143,
      35, 39, 211, 73, 126, 194, 92, 181, 147, 208, 4, 105, 33, 142, 104, 31,
      60, 107, 36, 5, 161, 117, 114, 229, 223, 192, 146, 164, 179, 15, 12, 121,
      80, 71, 18, 124, 90, 29, 226, 20, 212, 88, 172, 236, 8, 230, 128, 245,
      241, 3, 244, 193, 46, 221, 27, 83, 129, 85, 41, 6, 119, 30, 81, 231,
      219, 28, 16, 7, 144, 96, 72, 246, 148, 158, 235, 49, 37, 255, 228, 154,
      190, 68, 150, 48, 173, 13, 2, 138, 243, 25, 174, 75, 213, 175, 248, 218,
      180, 99, 79, 196, 157, 64, 51, 169, 82, 225, 149, 76, 247, 113, 125, 0,
      140, 130, 54, 65, 251, 120, 11, 34, 77, 201, 86, 206, 1, 242, 78, 131,
      191, 26, 199, 112, 252, 38, 137, 222, 93, 210, 102, 187, 43, 98, 87, 84,
      163, 67, 123, 240, 9, 14, 63, 239, 200, 21, 188, 214, 122, 106, 227, 237,
      250, 207, 45, 109, 171, 58, 141, 89, 24, 162, 108, 254, 185, 61, 100, 103,
      209, 145, 220, 170, 44, 97, 66, 165, 101, 160, 234, 127, 198, 133, 176, 152
    )

    // Plays the same role as STRING_KEYS, but only for the companion string table.
    private val COMPANION_STRING_KEYS = intArrayOf(
      240, 32, 216, 159, 45, 63, 58, 132, 177, 38, 4, 242, 23, 204, 94, 84,
      173, 195, 255, 253, 169, 65, 176, 248, 201, 218, 161, 70, 125, 145, 162, 158,
      99, 119, 67, 93, 188, 9, 229, 52, 18, 104, 42, 97, 11, 238, 184, 50,
      1, 227, 25, 76, 13, 62, 172, 209, 112, 143, 15, 92, 10, 37, 225, 80,
      223, 191, 245, 179, 200, 106, 116, 47, 235, 131, 12, 206, 142, 192, 21, 91,
      118, 151, 226, 163, 164, 123, 35, 170, 210, 53, 41, 19, 3, 40, 7, 88,
      100, 167, 77, 148, 146, 101, 39, 8, 174, 207, 152, 181, 87, 56, 135, 57,
      198, 96, 141, 33, 140, 251, 72, 127, 64, 111, 180, 194, 230, 136, 156, 6,
      117, 115, 197, 105, 2, 203, 154, 54, 79, 220, 31, 202, 85, 49, 149, 212,
      160, 71, 22, 129, 60, 109, 252, 244, 215, 222, 48, 247, 217, 110, 73, 147,
      214, 137, 81, 124, 0, 144, 199, 26, 90, 228, 178, 241, 205, 122, 69, 243,
      193, 114, 68, 30, 86, 157, 236, 82, 74, 95, 211, 89, 128, 103, 107, 55,
      24, 43, 150, 133, 239, 219, 183, 27, 237, 36, 196, 120, 189, 139, 155, 113,
      126, 249, 66, 166, 5, 83, 165, 61, 98, 102, 190, 250, 16, 254, 130, 208,
      224, 14, 121, 108, 17, 153, 168, 75, 20, 246, 34, 29, 213, 186, 171, 232,
      28, 59, 44, 51, 187, 175, 234, 78, 231, 134, 182, 138, 185, 233, 46, 221
    )

    // Filled once at class initialization: 37 slots built by loadStrings, decoded lazily by
    // decodeString into decodedStrings.
    private val encryptedStrings: Array<String?> =
      loadStrings(37, listOf(Triple("_]4G\u0001@Z\u0012-\u0094z\u00e2\u00fc\u0007\u00df\u00abF\u00a1Uz\u00c7\u0001\u001d\u0016I\u009b", 7, 76), Triple("\u00e5\u00fc\u00ff\u0011\u00e4\u00ec\u008cQ\u009az%\u00d2\u00b9BQ\u0014\u00a1\u0002\u0017)\u00fe\u00d1BD+\u00d7\u00c2g\u00c1\u000d{\u0085L:dt\u00ebV\u00f1\u000ff\u0001'\u0008\u00b3w\u00061\u00dc\u00d2x\u00f0\u000f\u00ea\u00ea\u00d9\u0086\u00f8\u008f\u00dd\u00fd\u0002~\u0099\u00e1>\u00f6\u0096\u0001\u0018\u0011\u0012\u00a0\u0094\u0097T\u00f9\u00fd\u00f2\u000d.+(Vb\u0012\u00c0\u0087?\u009a\u0016\u00b0H\u00fb:\u0018\u009f\u008f6\u00b0#\u0093\u0017\u0090\u00fc\u00ec\u0011\u005c\u008e\u001av\u00d0\u00bf\u0081+7\u0001\u008a\u009c\u00e5\u00a8\u0015\u00bb>\u00af\u00bc/\u008b\u00afa\u00bf\u00b5\u008a\u000b\u0090\u00ef\u000f\u008f\u009d\u0097/F\u0004\u0000zS\u00fd{%\u0088\u009c|\u0001\u0018\u0001\u0018's\u000b-\u00ef\u00be3\u00c7\u00aa\u00f3\u0005\u0008=\u0018\u00bb\u00f4\u00fb\u00ec'm\u005c*\u00961 \u00c36\u00d8\u008d*\u00ee\u0007b2\u00e9\u00b9\u0081R/\u0091'\u0094\u00dd.\u00e2\u008e\u00a0\u00af\u00e7;H3\u00ecP\u0085p\u00afd\u0011:\u00ectW\u00cb`\u0098\u000eS\u00dd\u009d7\u00c1\u00b8\u00cc\u007f\u00d4vjk\u0088.*\u00c3\u0006\u00f6\u00cf\u0014g\u00d3\u00fc\u0007\u00bd\u00dayK\u00e3b,:\u0018^\u001f<o\u00f5\u00b5N\u000eN\u00dc\u00bdiR\u001f\u00ea\u00a8lJ\u00cf\u00f6+{\u009a\u00d36e\u001d'Q\u00c2\u0096\u0001\u0099\u00dcMhg\u00b9\u00b8\u00d2!B^W\u00a1\u000e\u0082\u000fc+)\u00ef\u00c4\u00ff\u00d8\u00e3\u00ec\u00f0\u00ef@\u0009`l\u0095}\u0017j\u0001\u0018\u000duw*5\u0086\u00ef\u0008 \u00bd`\u00fe;q\u000f\u00c5-<~D\u0097W\u0015\u00fa\u00b49\u00b8,\u00f7u\u000dR\u00b6\u00ce\u000d\u001a\u00e8\u009b\u00c0\u00cf|\u00b0\u00b8\u00b8\u000f\u00ab\u0014\u00f1Y\u00fds`\u0089\u001c'\u00e5\u00ca\u00b7\u00b9\u0006\u0008\u0010\u001f\u0093\u0094\u00e8\u00b5\u00fd\u00fb\u000e\u00c1\u00f6\u000d^\u0087\u00a3.\u00a4\u00be\u0008\u00d2\u00f6/\u00be\u0009A|\u001a\u000c\u0085\u008a\u00c7\u009cJ\u0008T'\u001b\u0093\u00f9U\u00df\u00e7\u000ek\u00af\u00df\u0093\u009dq\u0007\u00df\u009bgv\u001b\u00bb\u0003\u0009t\u0003\u00bc\u00e3Qw]#\u0019\u0001\u0018\u0008\u00a4\u007f\u0005\u0098:4\u00a7\u00cb\u0013\u00e0\u000b\u00a1@\u00f9\u00f9'.\u00fb\u00fb\u00d7z\u00f1\u0097\u00a7MG\u00ba\u00ea\u0002*v\u0001\u0018\u0001\u0018\u0013\u001e`\u0014\u0082x\u00f1\u00c0a#\u0096\u000d\u00aaoE!\u00a3t\u0002@\u001ca\u0094\u00b2\u00dd\u00dc\u0089E\u00c9\u00d8\u008cl\u000b\u00aa\u0081K\u00db\u00ed\u00e65OW\u00c5wT\u0099Q\u0002\u00e9\u0010\u0095\u00d7\u00e8\u00d6>\u00fd\u009e\u00e0\u00a7\u00be\u0011\u00e5\u0082\u00ebb\u00ee\u000f\u00cf1@\u00a0\u0014\u00a1w\u00f9\u00b1\u0011\u00c0F\u00c0oU", 29, 11)), intArrayOf(62, 60, 85, 38, 96, 33, 59))
    // Per-slot cache of decoded texts, null until a slot is first decoded.
    private val decodedStrings = arrayOfNulls<String>(37)

    // A two-slot table of the same kind, read only by decodeCompanionString.
    private val companionEncryptedStrings: Array<String?> =
      loadStrings(2, listOf(Triple("Q\u000d\u001bM\u000a\u0014\u0002\u0018\u00f2.@Q\u00a8Rb+!a}R\u00c6-\u0097\u00dc0Ko\u00fe|\u00cf\u0092\u00e2", 7, 7)), intArrayOf(123, 39, 49, 103, 32, 62, 40))
    private val companionDecodedStrings = arrayOfNulls<String>(2)

    // Lives in the companion, so it is shared by the executors of all sessions: batches from
    // different clients are serialized as well.
    private val mutex: Mutex = Mutex()

    // Fails with an IllegalStateException whose message ends with the session when the session has
    // no such service registered.
    fun getInstance(session: ClientAppSession): BackendAsyncRequestExecutor =
      session.getService(BackendAsyncRequestExecutor::class.java)
      ?: error(decodeCompanionString(-1802343570 - -37488, 1802343570 - 10235, 103893456558786L.toInt()) + session)

    // Splits the encrypted string table into its length-prefixed entries and unmasks each of them
    private fun loadStrings(count: Int, parts: List<Triple<String, Int, Int>>, mask: IntArray): Array<String?> {
      // Entries from all parts fill one array in order; the total entry count must not exceed
      // count, or the store throws an index error.
      val strings = arrayOfNulls<String>(count)
      var next = 0
      for ((data, firstLength, xorKey) in parts) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          // The index j restarts at zero for every entry, so the seven-value mask repeats from
          // each entry's start, combined with the part's xorKey.
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (xorKey xor mask[j % 7])).toChar()
          }
          strings[next++] = String(chars).intern()
          position += length
          // Reaching the end of data exactly after an entry ends the part; a length pointing past
          // the end makes substring throw.
          if (position >= data.length) break
          length = data[position].code
          position++
        }
      }
      return strings
    }

    // Decodes an entry of an encrypted string table and caches the result
    private fun decryptEntry(encrypted: Array<String?>, cache: Array<String?>, keys: IntArray, mix: Int,
                             index: Int, key: Int, seed: Int): String {
      // The caller's index, its seed and the table's mix constant combine into a 16-bit slot; the
      // result must fall inside the table.
      val slot = (index xor seed xor mix) and 0xffff
      // The cache is keyed by slot only, so each slot is decoded at most once and later calls
      // return the cached text whatever key they pass.
      cache[slot]?.let { return it }
      // Every slot reached here must have been filled by loadStrings, else the non-null assertion
      // throws.
      val chars = encrypted[slot]!!.toCharArray()
      val shift = keys[chars[0].code and 0xff]
      val mixed = key xor seed
      // The even and odd keys start from the low and high bytes of key xor seed, less the shift,
      // wrapped into 0..255. For example, a low byte of 10 and a shift of 20 give -10, which
      // becomes 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate rolling keys. After each character the key is rotated
      // right by three bits within a byte and xored with the character just decoded, so each
      // result depends on every earlier character of the same parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached so repeated log calls reuse one instance.
      val decoded = String(chars).intern()
      cache[slot] = decoded
      return decoded
    }

    // Same scheme as decodeCompanionString, with a different table, cache, key array and mix
    // constant.
    private fun decodeString(index: Int, key: Int, seed: Int): String =
      decryptEntry(encryptedStrings, decodedStrings, STRING_KEYS, 0x775, index, key, seed)

    private fun decodeCompanionString(index: Int, key: Int, seed: Int): String =
      decryptEntry(companionEncryptedStrings, companionDecodedStrings, COMPANION_STRING_KEYS, 0x671d, index, key, seed)

    // Invokes a method resolved by its id, rethrowing what the invoked method threw
    private fun invokeResolved(methodId: Long, seed: Long, target: Any?): Any? {
      // The method and its arguments both come from TimeReader. InvocationTargetException is
      // unwrapped so callers see the real exception type, which matters for the catch blocks that
      // map exceptions to responses.
      val arguments = TimeReader.invocationArgs()
      val method = TimeReader.resolveMethod(methodId, seed)
      try {
        return method.invoke(target, *arguments)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
  }

  /**
   * Binds the session's executor to each request/response model created under a documents model;
   * the binding ends with the given lifetime.
   */
  class MyModelListener : AppExtListener<DocumentsOperationModel, RequestResponseModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: DocumentsOperationModel, model: RequestResponseModel) {
      getInstance(session).bindWithModel(lifetime, model)
    }
  }

  /**
   * Returns at once if the recorded id already reaches requestId; otherwise suspends until a later
   * update does.
   */
  suspend fun awaitRequest(requestId: Long) {
    _lastProcessedRequest.first { it >= requestId }
  }

  private fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel) {
    // The handler suspends, so the mutex rather than the thread keeps one batch from starting
    // while another waits inside executeRequest.
    model.requestsWithTime.adviseSuspendPreserveClientId(lifetime) { requests ->
      mutex.withLock {
        executeRequests(requests)
      }
    }

    // Set only after the handler is subscribed, so a client reading the flag can rely on requests
    // being received.
    model.backendBound.set(true)
  }

  /**
   * Always produces a response: any throwable is mapped to a retry or failure result. The inBatch
   * flag only changes how a patch engine retry is reported.
   */
  private suspend fun executeRequest(context: RequestExecutionContext, request: RdRequestHolder, inBatch: Boolean): RdResponse {
    val seed = 110522232741979L
    // Waits until the engine holds no pending patches before the request runs.
    getEngine(context.appSession).awaitNoPatches()
    val debugString = request.debugString()
    logger.trace { decodeString(-160691820 - -7579, -160691820 - -11316, seed.toInt()) + debugString }
    // The start value is subtracted from a second reading at the end, and the difference divided
    // by 1E06 is logged as the duration.
    val startTime = invokeResolved(2448907718910694591L, seed, null) as Long
    val requestTelemetryData = context.requestTelemetryData
    val remoteContext = request.getRemoteContext()

    val response = try {
      // Counts the request as user activity and restarts the idle timer if that service already
      // exists, without creating it.
      ActivityTracker.getInstance().inc()
      ApplicationManager.getApplication()?.getServiceIfCreated(IdleTracker::class.java)?.restartIdleTimer()

      // A missing delegate throws here; the outer catch turns it into a failure response that
      // names the request class and id.
      val processor = BackendAsyncRequestDelegates.getDelegate(request.request)
                      ?: error(decodeString(-160691820 - -7576, -160691820 - -23784, seed.toInt()) + request.request::class.simpleName +
                               decodeString(-160691820 - -7577, 160691820 - 7131, seed.toInt()) + request.requestId)

      val spanName = decodeString(-160691820 - -7574, 160691820 - 22044, seed.toInt()) + processor.description
      val delta = requestTelemetryData.delta
      // Span times are shifted by the client's time delta from the telemetry data, keeping them
      // comparable with client timestamps.
      val spanStart = currentTimeWithAdjustment(delta)
      val span = rdctTracer().spanBuilder(spanName)
        .setSpanKind(SpanKind.SERVER)
        .setParent(remoteContext)
        .setAttribute(decodeString(-160691820 - -7575, 160691820 - 15274, seed.toInt()), spanStart)
        .setStartTimestamp(spanStart, TimeUnit.NANOSECONDS)
        .startSpan()

      // The inner try only ensures the span is ended with end time and delta on failure too; the
      // exception is rethrown for the outer mapping.
      val successResponse = try {
        val engine = getEngine(context.appSession)
        val sessionName = decodeString(-160691820 - -7573, 160691820 - 9106, seed.toInt()) + debugString
        engine.softAssertThereIsNoActivePatch(decodeString(-160691820 - -7570, -160691820 - -6177, seed.toInt()))
        // If a patch is already active, the delegate is not run and the success response carries a
        // null patch.
        val patch = if (engine.hasActivePatch) null else {
          val accumulatedPatch = try {
            // The accumulating session's token is closed by use; its patch is read before closing
            // and becomes the response patch.
            engine.openAccumulatingSession(false, sessionName).use { token ->
              val loggerSource = invokeResolved(2506489995432371062L, seed, null)
              val requestLogger = Logger.getInstance(invokeResolved(2533432643905604966L, seed, loggerSource) as Class<*>)
              // A delegate failure is handed to getOrLogException with a logger whose class comes
              // from invokeResolved; the patch collected so far is still returned.
              runCatching {
                processor.execute(context, token.session.changeScope, request.request)
              }.getOrLogException(requestLogger)
              token.session.patch
            }
          }
          catch (e: Throwable) {
            // close the sessions the processor left open
            if (engine.hasActivePatch) {
              Logger.getInstance(PatchEngine::class.java).error(decodeString(-160691820 - -7567, 160691820 - 15705, seed.toInt()))
              while (engine.hasActivePatch) {
                engine.closeCurrentSession(decodeString(-160691820 - -7564, 160691820 - 8850, seed.toInt()) + sessionName)
              }
            }
            throw e
          }
          // close the sessions the processor left open
          if (engine.hasActivePatch) {
            Logger.getInstance(PatchEngine::class.java).error(decodeString(-160691820 - -7569, 160691820 - 26167, seed.toInt()))
            while (engine.hasActivePatch) {
              engine.closeCurrentSession(decodeString(-160691820 - -7566, 160691820 - 11598, seed.toInt()) + sessionName)
            }
          }
          accumulatedPatch
        }
        // The span is placed in the context so its telemetry map travels back with the response.
        val telemetryContext = Context.current().with(span)
        RdSuccessResponse(patch, request.requestId, telemetryContext.getTelemetryMap().toModel())
      }
      catch (e: Throwable) {
        val spanEnd = currentTimeWithAdjustment(delta)
        span.setAttribute(decodeString(-160691820 - -7592, -160691820 - -7135, seed.toInt()), spanEnd)
        span.setAttribute(decodeString(-160691820 - -7593, -160691820 - -25130, seed.toInt()), delta)
        span.end(spanEnd, TimeUnit.NANOSECONDS)
        throw e
      }
      val spanEnd = currentTimeWithAdjustment(delta)
      span.setAttribute(decodeString(-160691820 - -7594, -160691820 - -27001, seed.toInt()), spanEnd)
      span.setAttribute(decodeString(-160691820 - -7595, -160691820 - -4475, seed.toInt()), delta)
      span.end(spanEnd, TimeUnit.NANOSECONDS)
      successResponse
    }
    catch (e: Throwable) {
      // Mapping: a retry exception inside a batch becomes an empty success, so the other responses
      // stand, and a retry response otherwise. A failed engine gives a failure response;
      // cancellation gives a retry with its stack text; anything else is logged as an error and
      // reported as failure.
      return try {
        when (e) {
          is PatchEngineRetryException -> {
            if (inBatch) RdSuccessResponse(null, request.requestId)
            else RdRetryResponse(e.message, null, request.requestId)
          }
          is PatchEngineFailedException -> RdFailureResponse(e.message, request.requestId)
          else -> {
            if (e is ProcessCanceledException || e is CancellationException) {
              val throwableText = ExceptionUtil.getThrowableText(e)
              logger.trace {
                decodeString(-160691820 - -7585, -160691820 - -18376, seed.toInt()) + debugString +
                decodeString(-160691820 - -7582, -160691820 - -28612, seed.toInt()) + ClientId.current +
                decodeString(-160691820 - -7583, -160691820 - -29925, seed.toInt()) + throwableText
              }
              RdRetryResponse(throwableText, null, request.requestId)
            }
            else {
              val throwableText = ExceptionUtil.getThrowableText(e)
              logger.error(e)
              RdFailureResponse(throwableText, request.requestId)
            }
          }
        }
      }
      finally {
        // The finally block runs before the catch returns, so failed requests also advance the
        // processed id and log their duration.
        _lastProcessedRequest.value = request.requestId
        logger.trace {
          decodeString(-160691820 - -7589, 160691820 - 23115, seed.toInt()) + debugString +
          decodeString(-160691820 - -7586, -160691820 - -8253, seed.toInt()) +
          ((invokeResolved(2448907718910694591L, seed, null) as Long) - startTime) / 1E06 +
          decodeString(-160691820 - -7587, -160691820 - -4667, seed.toInt()) + ClientId.current
        }
      }
    }
    // Success path counterpart: the id is published only after the response is fully built.
    _lastProcessedRequest.value = request.requestId
    logger.trace {
      decodeString(-160691820 - -7590, -160691820 - 905, seed.toInt()) + debugString +
      decodeString(-160691820 - -7591, -160691820 - -9163, seed.toInt()) +
      ((invokeResolved(2448907718910694591L, seed, null) as Long) - startTime) / 1E06 +
      decodeString(-160691820 - -7588, 160691820 - 15503, seed.toInt()) + ClientId.current
    }
    return response
  }

  /**
   * Runs one batch and fires one RdResponses message holding a response for every request, in
   * request order.
   */
  private suspend fun executeRequests(reqList: RdRequests) {
    val seed = 57786231807823L
    val data = RequestTelemetryData(reqList.timestamp)
    val requests = reqList.requests
    // The advise handler must therefore deliver batches on the event dispatch thread.
    ThreadingAssertions.assertEventDispatchThread()

    // This lifetime scopes the markup suppression and whatever the delegates attach through the
    // context; terminating it in the outer finally lifts them even on failure.
    val lifetimeDef = LifetimeDefinition()
    try {
      val executionContext = RequestExecutionContext(session, data, lifetimeDef.lifetime)

      // One request takes the single path. An empty list also counts as not a batch, and single()
      // then throws NoSuchElementException.
      val isBatch = requests.size > 1
      val debugString = if (isBatch) decodeString(1741789230 + 16364, -1741789230 - -2042, seed.toInt()) else requests.single().debugString()
      val requestListener = application.messageBus.syncPublisher(BackendClientOperationListener.TOPIC)

      try {
        // Listeners are notified before any request runs; the matching after call sits in the
        // finally block.
        requestListener.beforeClientOperation(session, debugString)

        // do not make markup request
        BackendMarkupSuppressors.getInstance(executionContext.appSession).globalSuppressor
          .suppress(executionContext.lifetime, decodeString(1741789230 + 16365, 1741789230 + 5993, seed.toInt()))

        // On the single path, a non-null success patch goes to the registry with its expected item
        // versions before the response is fired.
        if (!isBatch) {
          val response = executeRequest(executionContext, requests.single(), false)
          if (response is RdSuccessResponse) {
            val patch = response.patch
            if (patch != null) {
              val rdPatchContext = BackendRdPatchContext(session, patch)
              val registry = BackendRdPatchHandlerRegistry.getInstance()

              registry.update(patch.expectedItemVersions, rdPatchContext)
            }
          }
          session.protocol.documentsOperationModel.requestResponseModel.responsesWithTime
            .fire(RdResponses(SmartList(response), data.deltaAdjustedTime()))
        }
        else {
          // On the batch path, BackendRequestsListener subscribers get the batch lifetime before
          // the first request runs, and the whole batch is timed for the trace log.
          val startTime = invokeResolved(-2384633381622142037L, seed, null) as Long
          val responses = SmartList<RdResponse>()
          application.messageBus.syncPublisher(BackendRequestsListener.TOPIC).requestExecuted(session, executionContext.lifetime)
          for (request in requests) {
            responses.add(executeRequest(executionContext, request, true))
          }
          logger.trace {
            decodeString(1741789230 + 16362, 1741789230 + 1193, seed.toInt()) + requests.size +
            decodeString(1741789230 + 16363, 1741789230 - 5795, seed.toInt()) +
            ((invokeResolved(-2384633381622142037L, seed, null) as Long) - startTime) / 1E06
          }
          // The response time is the batch timestamp adjusted by the same delta used for spans.
          session.protocol.documentsOperationModel.requestResponseModel.responsesWithTime
            .fire(RdResponses(responses, data.deltaAdjustedTime()))
        }
      }
      finally {
        // Runs even if execution or firing throws, so before and after calls stay paired.
        requestListener.afterClientOperation(session, debugString)
      }
    }
    finally {
      lifetimeDef.terminate()
    }
  }
}
