/*
 * Runs a repeating self-checking timer that watches how long a component adapter has gone without
 * a flush while it still holds collected draw operations. notifyFlush records the time of each
 * flush, and inspect compares that against a configured interval. When the gap is too long,
 * inspect reads repaint-related state from the window through reflection, optionally logs it,
 * optionally resets that state, and optionally forces a flush. Each inspection schedules the next
 * one until the alarm is disposed. Every property name, class name, log text and system-property
 * key comes from a string table that the companion unpacks and decodes at runtime.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * The alarm is tied to the adapter's disposable, so disposing the adapter also disposes this alarm
 * and ends the rescheduling chain that inspect keeps going.
 */
class LuxFlushAwareAlarm(private val adapter: LuxComponentAdapter) : Alarm(adapter.disposable) {

  /**
   * This starts at construction time, so the first gap inspect measures runs from creation until
   * the first notifyFlush. The first check only happens after the initial delay, which is 2000 ms
   * by default.
   */
  private var lastFlushTime = Instant.now()

  init {
    // When the feature is disabled, nothing is ever scheduled, and inspect never runs for this
    // instance.
    if (flushAwareEnabled) {
      schedule(flushAwareFirstFlushDelayMs)
    }
  }

  /**
   * This only updates the timestamp. It does not cancel or reschedule the pending request, so the
   * next inspection still runs on its own timing and simply sees a smaller gap.
   */
  fun notifyFlush() {
    lastFlushTime = Instant.now()
  }

  private fun inspect() {
    // The seed is the low 32 bits of the Long literal. It is combined with each id and key passed
    // to decodeString below, so the same seed must be used for every lookup in this method.
    val seed = 77205584417840L.toInt()
    val now = Instant.now()
    // This is the number of milliseconds since the last recorded flush. For example, a flush at
    // t=1000 and a check at t=1250 gives 250, which is over the default 100 ms interval.
    val delay = now.toEpochMilli() - lastFlushTime.toEpochMilli()
    val drawOperationsCollected = adapter.drawOperationsCollected()
    // All three conditions are needed: the adapter must be bound, at least one draw operation must
    // be pending, and the gap must be strictly greater than the interval. With no pending
    // operations, a long gap is ignored.
    if (adapter.isBound && drawOperationsCollected > 0 && delay > flushAwareIntervalMs) {
      val window = adapter.window
      // The cast throws ClassCastException if the window is not a RootPaneContainer, and that
      // exception also skips the reschedule at the end of inspect.
      val rootPane = (window as RootPaneContainer).rootPane
      val repaintManager = RepaintManager.currentManager(window)!!
      val managerPropertyName = decodeString(747685450, 747675663, seed)
      // This finds a member property by its decoded name through Kotlin reflection and reads it
      // after making it accessible. The trailing !! throws if no such property exists or if its
      // value is null.
      val managerPropertyValue =
        ((repaintManager::class.memberProperties.firstOrNull { it.name == managerPropertyName } as? KProperty1<Any, *>)?.let {
          it.isAccessible = true
          it.get(repaintManager)
        })!!
      // Simple name of the value's class
      val managerClassName = managerPropertyValue.javaClass.name.split(".").last()
      val strategy = window.bufferStrategy
      val vsyncRequested = SwingUtilities3.isVsyncRequested(window)
      val rootPanePropertyName = decodeString(747685452, -747694264, seed)
      // The value is null when the root pane is null, when the property is not found, or when its
      // value is not a Boolean. Only an explicit false triggers the root-pane reset further down.
      val rootPaneFlag =
        if (rootPane != null) (rootPane::class.memberProperties.firstOrNull { it.name == rootPanePropertyName } as? KProperty1<Any, *>)?.let {
        it.isAccessible = true
        it.get(rootPane)
      } as? Boolean
      else
        null

      if (flushAwareInformEnabled) {
        // The extra warning text is included only when a forced flush will follow. Otherwise an
        // empty string is inserted.
        val warning = if (flushAwareForceFlush)
          decodeString(747685453, -747687122, seed)
        else
          ""
        // The message is built from decoded fragments joined with the gathered values. trimIndent
        // removes the common leading indentation across the assembled lines.
        logger.warn((decodeString(747685454, -747685757, seed) + delay
          + decodeString(747685455, 747670017, seed) + drawOperationsCollected
          + decodeString(747685440, -747691242, seed) + warning
          + decodeString(747685441, -747680676, seed) + managerClassName
          + decodeString(747685442, -747668572, seed) + strategy
          + decodeString(747685443, -747668569, seed) + vsyncRequested
          + decodeString(747685444, 747696903, seed) + rootPaneFlag
          + decodeString(747685445, -747681789, seed)).trimIndent())
      }
      if (flushAwareAutoRecovery) {
        logger.info(decodeString(747685446, 747668483, seed))
        logger.info(decodeString(747685447, -747697305, seed))
        // The repaint manager's field is replaced only when the current value's simple class name
        // differs from the decoded target name. This keeps repeated inspections from swapping in a
        // new instance every time.
        if (managerClassName != decodeString(747685464, -747690552, seed)) {
          logger.info(decodeString(747685465, 747698973, seed))
          // The class is loaded by name and built through its no-argument declared constructor,
          // which is made accessible first. Lookup or construction failures propagate out of
          // inspect.
          val constructor = Class.forName(decodeString(747685466, 747686282, seed)).getDeclaredConstructor()
          constructor.isAccessible = true
          repaintManager.setField(decodeString(747685467, -747669249, seed), constructor.newInstance())
        }
        logger.info(decodeString(747685468, 747667899, seed))
        if (strategy == null) {
          logger.info(decodeString(747685469, 747682709, seed))
          // A null strategy means none has been created for the window, so a two-buffer strategy
          // is created.
          window.createBufferStrategy(2)
        }
        logger.info(decodeString(747685470, -747698958, seed))
        if (!vsyncRequested) {
          logger.info(decodeString(747685471, -747677261, seed))
          SwingUtilities3.setVsyncRequested(window, true)
        }
        logger.info(decodeString(747685456, 747699161, seed))
        // Reaching this line with false means rootPaneFlag was read from a non-null rootPane. Null
        // and true both skip the write.
        if (rootPaneFlag == false) {
          logger.info(decodeString(747685457, -747687234, seed))
          rootPane.setField(decodeString(747685458, -747680467, seed), true)
        }
      }
      // The forced flush is independent of auto recovery. It runs after any recovery steps, so it
      // uses whatever state they have just set.
      if (flushAwareForceFlush)
        adapter.flush()
    }
    // Disposal stops the cycle here. Otherwise each inspection queues exactly one follow-up at the
    // regular interval.
    if (isDisposed) return
    schedule(flushAwareIntervalMs)
  }

  private fun schedule(delayMillis: Int) {
    // ModalityState.any() lets inspections run even while a modal dialog is showing, so a stalled
    // flush is still noticed in that case.
    addRequest(this::inspect, delayMillis, ModalityState.any())
  }

  companion object {
    /**
     * This is the seed for the companion's own lookups. It is used for the configuration keys
     * below and kept separate from the per-call seed inside inspect.
     */
    private const val STRING_SEED = 134719278777070L.toInt()

    // Encoded string table, unpacked from its packed segments at class initialization
    private val encodedStrings = arrayOfNulls<String>(40).also {
      // The first segment is 7 characters with a starting length of 7, so it fills exactly slot 0
      // and returns 1. The second segment then starts filling from slot 1.
      val count = unpackStrings(",8[k\u0006pN", 7, 41, it, 0)
      unpackStrings("[O,\u001cq\u00079[O,\u001cq\u00079[O,\u001cq\u00079[O,\u001c\u000cd\u00d4T\u00c4\u00c6z\u00dc\u00f6W\u00d5\u00bf?\u0001[\u0016F\u00c1\u00b9\u000c\u00f0&\u00d8h]{6\u00a4\u0081\u00a8\u00bf\u0099\u0085\u0081\u0014\u009cO\u0083\u0010\u00dd\u00fb\u0088\u00e38\u0011\u00bb\u0092}\u0099\u00f9\u0007\u00ec\u00ed\u001dn\u0022y<\u008b\u0092\u005c\u00e3\u00efOP\u00d1W\u008ayl\u00ed(d\u0015\u0083\u00e58-{\u0022\u00cd\u00aa\u0006\u00b2\u00f2_\u001f\u00ddG\u0015\u0009n\u00aaU\u00c8\u00bcX\u00e5\u0014\u0086\u001abC\u00d5\u009c\u008d\u00f2\u00d89\u001c\u00e4V\u00a8\u00e2\u001fE\u00f2\u00e4I\u00a5\u00d5\u0012\u00a46x6\u00d8\u0012J`\u00ed\u0005\u0084\u009f,\u00f0\u00e6F\u00e4\u001a\u00bc\u0018\u008c\u001a\u00ad\u0022\u0014B[\u00ecp\u00b0n41\u00be\u0000\u00e5,\u00df\u0081\u0080\u00f8B\u00d2\u0085 \u0014\u0086\u0090t\u001d\u00a5JXOh[1Z\u0096\u00eeI\u0080\u009e\u00f3\u005c\u00ba\u0024\u00ee\u0000y\u000b\u0018\u001aj\u00d2'\u00d0\u0089N\u00be\u00eb\u00b2\u0012\u00c0\u00c4\u00c9\u00df;(0\u0081\u00ba\u00e7\u000a+\u00cfJ\u00ee\u0094\u00f3\u00bdx/\u0001{'C\u00c6\u00ba\u0011\u00f1\u00de\u00e0\u00b7Z@\u00d1\u00be\u0086T\u00da(6\u00a6\u00f6G\u0004~1\u0099\u00a0OU\u0081\u00b9\u001cg\u005cz\u00d7\u00acAL\u00bej\u001ar\u0005\u00cf\u00db'\u0011\u00132\u0001v\u0011-k\u0083\u001b\u0087\u008f\u00bd\u000e,\u001b\u0018\u00af\u0008\u00a0\u0084\u001a\u00e9\u0001\u009e\u00e0`\u00c8\u0009b\u008a\u0018dW\u001d\u00c5Ko\u0095\u00b3\u00fe\u0094\u00db+\u00b7n\u00a3H'e\u0010p\u00a8\u000e\u008f\u007fJ\u0080\u00a5\u00ee\u0022\u00d5\u00d4\u00d8\u0016ip\u0089\u0098\u00e6k\u00a7\u00ea\u00a1\u00bc\u0088\u00d3\u0015\u00a9Nx[\u0098~\u000c\u00ebf\u00f9&\u00fc\u0000\u0001Q\u009cE\u0008\u0007\u0095\u00d8\u00ec\u00eaX\u005cT\u00d6\u008a\u007f\u00b7\u00ab\u0022\u00dd\u00ec\u005c}Gx@\u000f\u00cb\u001e\u00ea\u0024\u00db7\u008c.\u00a7\u000c-\u00cb}'\u00e3\u0006xy\u00c3\u0024-\u0001\u001c\u00c3\u000a\u00f9:\u00e1-\u00cb\u00b5\u001a\u0086r3\u0007R\u0082\u00e2\u0022\u00ee\u00e08\u00ccd\u0016\u00d8\u00f7Oo\u00c6 Vu\u00a23y\u0022\u000d\u00b8\u00991\u0001\u000aCE\u0013`0\u00c1\u00cbB\u00f8-\u00957r\u00be\u00d6kji\u00c8\u00b7\u000e\u0097\u00fas\u0024\u00b0\u00ee\u00e1\u00cd_\u008b\u00c1\u00ccG3\u0022\u00c9\u00a2\u0013Z+\u00c4\u009b\u00e0Dq}\u0013\u00eeA\u00d4`\u00e8\u0009\u00ff\u00de\u00a8\u00e7\u00b4~W\u0089N\u0013\u008e\u0016=<9\u00db)\u001c%\u0002\u00df\u009e\u0091\u0024\u0022\u00e7t\u00cdm\u00f0\u0089f\u0082\u00f5\u008fH\u00b8\u0086\u000c\u00b4\u00f4\u0008\u009bFq\u001by\u00e7\u0093+/\u00b2kyz\u00f2aq0E\u00e8\u00cb\u00d5P{\u00b6\u00df\u00d2~\u0085d\u00f0\u008ch\u00ca\u0089w\u00bb@b~\u00bc(n\u00c3\u0022\u008e!\u00be\u00b2Q\u0087m\u00f2~\u0009K\u009d\u00be\u00ee\u0000S/}8\u0081(\u0016/y\u0094\u001bU\u00c4l4\u00cb\u00f0\u00e4\u00d5\u00db\u0086\u00f4\u005c\u00ec99\u008b\u00eaa\u0017\u00d9Am\u00a0\u00c0\u009fXRX\u00b6r6n\u00b2\u00d6\u00a4\u00b9l\u00e3@\u00c2p=\u0016\u00aa\u00d9\u0003\u00b3\u000d\u00fd\u00e1\u001eo?\u0094\u0007\u00b2\u0094M`\u00c6\u00f4\u0086^\u0097\u0017\u001bl\u00b2\u00db\u00de\u0016P\u0082\u00ab\u0003\u0089\u0019\u00d1\u0003N{;\u0000\u009fL9\u009e\u00abnn\u00d3=\u00ee\u0024st8\u0006jK\u000d\u00c8\u00f2\u00e5'\u005c\u00c4\u00ff\u0083\u000d\u0010^\u00a6\u00f0\u0003\u001e\u001c\u008b!\u009f\u009b_A\u0085ce\u0088\u00c3\u00b5\u00d3\u001b4\u008b\u00d0\u00f9w\u00b4\u00ae7\u0086\u001a\u00a9\u00a3\u0015\u0000\u00b9\u00f2W\u00a7N\u0019\u000f1\u00aenw#Q\u001ds\u00ac8\u001dj(\u000d\u00a4\u00f2h'\u00ed\u00c4\u00c9\u0083\u00cb\u0017\u009a\u00a7\u00eb\u00bf\u00be\u0099G\u00e8\u00ed\u00f6\u00e8]\u0001[\u00179\u0088q\u0099C\u00b8(\u00b6V*\u00b3\u00a5V\u00c0\u00d1\u00eaY\u00a5\u00ffyAWM\u0016\u00fd\u0008\u00e9\u0089P\u00baJ\u00f6\u001a\u0022:\u00a4g\u00e0\u00f7\u00ee\u0091%ld\u00caP\u001b\u00edu\u00eb&\u0010OBH\u001b\u00f5\u001a^c\u00bfw\u0005\u0081X|\u00c1\u0098\u00b4\u00ae\u008d\u00cbA\u00ed\u0024\u0085}\u00e6'\u00b1ovL\u009du\u00caNy\u00bd4E\u00e6Wx\u00d1\u00d8:g\u000fN\u000fvM\u00fc\u00c7\u00d4-~\u00cak\u00f2\u001b\u0081\u00c1f\u00b0\u00a1\u009dt\u0012\u00dd\u00be\u00c27x\u0092\u0014\u00a0\u00e2\u00ed\u00f8P\u00d9\u0018tK,\u0087:\u001dv\u0016\u0098J~\u00c2\u008f\u00f9\u00a2\u00c3-\u0098\u0085g\u00ab\u001e\u0012 \u0007\u00bc\u00abT\u001b\u001a\u00b8F\u00fc\u009d\u001c", 0x19, 94, it, count)
    }
    /**
     * This is a lazily filled cache that parallels encodedStrings, indexed the same way. It must
     * be declared before the property initializers below, because companion properties initialize
     * in declaration order and those initializers already call decodeString.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    private val FLUSH_AWARE_ENABLED_KEY = decodeString(960385204, -960383659, STRING_SEED)

    private val FLUSH_AWARE_INFORM_KEY = decodeString(960385205, 960394320, STRING_SEED)

    private val FLUSH_AWARE_INTERVAL_KEY = decodeString(960385202, 960391060, STRING_SEED)

    private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decodeString(960385203, -960395055, STRING_SEED)

    private val FLUSH_AWARE_FORCE_FLUSH_KEY = decodeString(960385200, 960379025, STRING_SEED)

    private val FLUSH_AWARE_AUTO_RECOVERY = decodeString(960385201, 960389797, STRING_SEED)

    /**
     * Each setting reads a system property once, when the class is initialized. For the boolean
     * settings, a missing property gives the default, but any present value other than a
     * case-insensitive true gives false. For the integer settings, an unparsable value falls back
     * to the default.
     */
    private val flushAwareEnabled = System.getProperty(decodeString(960385165, 960382940, STRING_SEED))?.toBoolean() ?: true

    private val flushAwareInformEnabled = System.getProperty(decodeString(960385162, 960381773, STRING_SEED))?.toBoolean() ?: true

    /**
     * This is the interval both for the gap threshold in inspect and for the rescheduling period,
     * 100 ms unless overridden.
     */
    private val flushAwareIntervalMs = System.getProperty(decodeString(960385163, -960384020, STRING_SEED))?.toIntOrNull() ?: 100

    private val flushAwareFirstFlushDelayMs = System.getProperty(decodeString(960385160, 960389640, STRING_SEED))?.toIntOrNull() ?: 2000

    private val flushAwareForceFlush = System.getProperty(decodeString(960385161, -960371939, STRING_SEED))?.toBoolean() ?: true

    private val flushAwareAutoRecovery = System.getProperty(decodeString(960385206, -960382456, STRING_SEED))?.toBoolean() ?: true

    private val logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)

    // Splits a packed segment into length-prefixed entries and stores them from [start]; returns the next free slot
    private fun unpackStrings(packed: String, firstLength: Int, salt: Int, target: Array<String?>, start: Int): Int {
      // This is the next free slot in target. It is returned so that a later segment can continue
      // where this one stopped.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        // The first entry's length is given by the caller. After each entry, the next character in
        // the packed string holds the following entry's length and is skipped over.
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The mask repeats every 7 characters within an entry and restarts at 0 for each new
          // entry, so the position inside the entry selects the mask.
          val mask = when (j % 7) {
            0 -> 40
            1 -> 60
            2 -> 95
            3 -> 111
            4 -> 2
            5 -> 116
            else -> 74
          }
          chars[j] = (chars[j].code xor (salt xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        // The loop ends only when the offset reaches or passes the end of the packed string. A
        // length that runs past the end makes substring throw.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Decodes and caches the table entry selected by [id] and [seed]
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of the mix are kept. The result must fall within 0..39, or the array
      // access throws.
      val index = (id xor seed xor 0xffffd278.toInt()) and 0xffff
      // Each slot is decoded at most once. Later calls with the same index return the cached
      // string, whatever key they pass.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = keyShift(chars[0].code and 0xff)
        val mixed = key xor seed
        // The low byte of the mixed key, minus the shift, seeds the even positions. A negative
        // result wraps into a byte, for example 10 − 20 = −10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte of the mixed key seeds the odd positions, using the same subtraction and
        // wrap as the even key.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Each key is rotated right by 3 within 8 bits and then combined with the character it
            // has just produced. For example, 0x01 rotates to 0x20. Every decoded character
            // therefore depends on all earlier characters of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * This is a fixed lookup used to offset both keys in decodeString. Its caller masks the input
     * to 0..255, so the else branch only handles 255.
     */
    private fun keyShift(value: Int): Int = when (value) {
      0 -> 223
      1 -> 251
      2 -> 115
      3 -> 77
      4 -> 16
      5 -> 125
      6 -> 198
      7 -> 108
      8 -> 6
      9 -> 118
      10 -> 19
      11 -> 227
      12 -> 1
      13 -> 44
      14 -> 161
      15 -> 174
      16 -> 178
      17 -> 58
      18 -> 221
      19 -> 211
      20 -> 242
      21 -> 212
      22 -> 93
      23 -> 245
      24 -> 249
      25 -> 67
      26 -> 140
      27 -> 216
      28 -> 31
      29 -> 207
      30 -> 26
      31 -> 143
      32 -> 55
      33 -> 129
      34 -> 22
      35 -> 81
      36 -> 33
      37 -> 220
      38 -> 46
      39 -> 110
      40 -> 35
      41 -> 71
      42 -> 153
      43 -> 213
      44 -> 68
      45 -> 42
      46 -> 234
      47 -> 204
      48 -> 51
      49 -> 79
      50 -> 254
      51 -> 39
      52 -> 86
      53 -> 191
      54 -> 84
      55 -> 159
      56 -> 30
      57 -> 127
      58 -> 91
      59 -> 181
      60 -> 54
      61 -> 194
      62 -> 202
      63 -> 87
      64 -> 61
      65 -> 92
      66 -> 197
      67 -> 179
      68 -> 224
      69 -> 73
      70 -> 117
      71 -> 64
      72 -> 142
      73 -> 56
      74 -> 233
      75 -> 208
      76 -> 167
      77 -> 50
      78 -> 168
      79 -> 152
      80 -> 155
      81 -> 250
      82 -> 170
      83 -> 83
      84 -> 126
      85 -> 169
      86 -> 122
      87 -> 113
      88 -> 139
      89 -> 241
      90 -> 17
      91 -> 164
      92 -> 193
      93 -> 230
      94 -> 237
      95 -> 94
      96 -> 80
      97 -> 28
      98 -> 43
      99 -> 124
      100 -> 222
      101 -> 14
      102 -> 199
      103 -> 209
      104 -> 121
      105 -> 13
      106 -> 192
      107 -> 166
      108 -> 103
      109 -> 136
      110 -> 132
      111 -> 82
      112 -> 176
      113 -> 38
      114 -> 171
      115 -> 36
      116 -> 52
      117 -> 11
      118 -> 244
      119 -> 53
      120 -> 24
      121 -> 69
      122 -> 236
      123 -> 229
      124 -> 200
      125 -> 172
      126 -> 217
      127 -> 183
      128 -> 23
      129 -> 3
      130 -> 151
      131 -> 182
      132 -> 37
      133 -> 10
      134 -> 148
      135 -> 5
      136 -> 203
      137 -> 205
      138 -> 218
      139 -> 215
      140 -> 48
      141 -> 201
      142 -> 147
      143 -> 101
      144 -> 63
      145 -> 214
      146 -> 97
      147 -> 253
      148 -> 246
      149 -> 162
      150 -> 252
      151 -> 206
      152 -> 165
      153 -> 146
      154 -> 185
      155 -> 131
      156 -> 20
      157 -> 141
      158 -> 100
      159 -> 27
      160 -> 34
      161 -> 7
      162 -> 9
      163 -> 70
      164 -> 102
      165 -> 88
      166 -> 95
      167 -> 120
      168 -> 2
      169 -> 0
      170 -> 29
      171 -> 49
      172 -> 232
      173 -> 62
      174 -> 145
      175 -> 111
      176 -> 134
      177 -> 138
      178 -> 75
      179 -> 195
      180 -> 66
      181 -> 149
      182 -> 41
      183 -> 114
      184 -> 74
      185 -> 59
      186 -> 98
      187 -> 255
      188 -> 15
      189 -> 76
      190 -> 248
      191 -> 154
      192 -> 18
      193 -> 135
      194 -> 109
      195 -> 210
      196 -> 239
      197 -> 123
      198 -> 72
      199 -> 119
      200 -> 186
      201 -> 150
      202 -> 173
      203 -> 225
      204 -> 184
      205 -> 107
      206 -> 45
      207 -> 106
      208 -> 40
      209 -> 240
      210 -> 188
      211 -> 65
      212 -> 144
      213 -> 85
      214 -> 12
      215 -> 89
      216 -> 25
      217 -> 4
      218 -> 133
      219 -> 8
      220 -> 243
      221 -> 47
      222 -> 78
      223 -> 105
      224 -> 163
      225 -> 32
      226 -> 231
      227 -> 235
      228 -> 128
      229 -> 180
      230 -> 130
      231 -> 196
      232 -> 116
      233 -> 112
      234 -> 226
      235 -> 177
      236 -> 90
      237 -> 60
      238 -> 137
      239 -> 247
      240 -> 157
      241 -> 219
      242 -> 189
      243 -> 160
      244 -> 96
      245 -> 158
      246 -> 175
      247 -> 228
      248 -> 238
      249 -> 104
      250 -> 156
      251 -> 187
      252 -> 57
      253 -> 99
      254 -> 21
      else -> 190
    }
  }

}
