/*
 * Routes browser queries that arrive through the remote model to the backend's CEF message-router
 * handlers and turns each handler's answer into a response model. handleQuery offers a query to
 * the handlers in list order until one accepts it. It then records that handler's callback in a
 * shared pending multimap and suspends until the callback completes or is cancelled. removeHandler
 * and cancelPending use the same multimap, under its lock, to cancel callbacks that are still
 * waiting. The texts passed to logging and cancel calls come from a companion that decodes each
 * entry on first use and caches it.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler

private val LOG: Logger = logger<BackendCefMessageRouter>()

/**
 * The config is only handed to the superclass; the router keeps its own handler list and pending
 * map.
 */
class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {
  // A copy-on-write list lets handleQuery iterate a stable snapshot while handlers are added or
  // removed from other threads.
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  // Callbacks of accepted queries, grouped by the handler that took them; every read and write
  // synchronizes on the map itself.
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  override fun dispose() {
  }

  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    // Inserting at index 0 makes this handler the first one offered each later query.
    if (first) handlers.add(0, handler)
    else handlers.add(handler)
    return true
  }

  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val removed = handlers.remove(handler)
    // An unknown handler gives false and cancels nothing.
    if (!removed) return removed

    synchronized(pendingQueries) {
      // Cancels each callback still pending for the removed handler; the map entries themselves
      // are only removed by handleQuery's finally block.
      pendingQueries[handler].forEach { it.cancel(decryptString(444196230 + 5100, -444196230 - -20475, 122003285191513L.toInt())) }
    }
    return removed
  }

  // Null works as a wildcard: both null cancels every pending query, and a browser with a null
  // handler cancels that browser's queries under all handlers; matches use equality.
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      pendingQueries.entrySet().forEach { (h, queries) ->
        if (handler == null || handler == h) {
          queries.forEach {
            if (browser == null || browser == it.browser) {
              it.cancel(decryptString(278654820 - 4751, 278654820 - 2135, 60125525806843L.toInt()))
            }
          }
        }
      }
    }
  }

  // Offers the query to handlers in order; the first whose onQuery returns true owns it, and its
  // callback's awaited result becomes the response.
  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) {
      "${decryptString(-1719114120 - 27251, -1719114120 + -(-26328).toChar().code, 93375164821030L.toInt())}${query.persistent}" +
      "${decryptString(-1719114120 - 27254, 1719114120 + 32233, 93375164821030L.toInt())}${query.request}"
    }
    // The frame is converted once and reused for both onQuery and onQueryCanceled.
    val frame = query.frame.fromModel()
    for (handler in handlers) {
      // A fresh callback is made for each handler tried; one from a handler that declines is
      // simply dropped.
      val callback = CompletableCefQueryCallback(browser)

      if (handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
        log(browser, query) {
          decryptString(373680570 + (-9305).toChar().code, -373680570 + -(-18797).toChar().code, 63415565850436L.toInt()) + handler
        }
        // Registered before awaiting so that removeHandler or cancelPending can reach the callback
        // while this coroutine is suspended.
        synchronized(pendingQueries) {
          pendingQueries.putValue(handler, callback)
        }
        val response = try {
          // Suspends until the callback is completed or cancelled.
          callback.await()
        } catch (e: CancellationException) {
          // Coroutine cancellation: the handler is told the query was cancelled, and the exception
          // is rethrown so the caller still sees the cancellation.
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { decryptString(765186660 - 2052, -765186660 - 1861, 5167610828870L.toInt()) }
          throw e
        } catch (e: OurCancellationException) {
          // Unlike coroutine cancellation, this exception does not propagate; the handler is
          // notified and the query ends as a failure.
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) {
            decryptString(1093254870 - (-21654).toChar().code, 1093254870 - 25021, 92587703222603L.toInt()) + e.message
          }
          // Failure code -1 carries the exception's message as the error text.
          return RdCefQueryFailure(-1, e.message)
        } finally {
          // The finally block runs on success, rethrow and failure alike, and removes only this
          // handler–callback pair, so other queries held by the same handler stay pending.
          synchronized(pendingQueries) {
            pendingQueries.remove(handler, callback)
          }
        }
        log(browser, query) {
          decryptString(1164556950 - 22883, 1164556950 - (-22440).toChar().code, 9969783616267L.toInt()) + response
        }
        return response
      }
    }

    // Reached when the list is empty or every handler declined.
    log(browser, query) { decryptString(2002749600 + 4319, 2002749600 + 23269, 19157556906822L.toInt()) }
    // No owner means a failure with code -1 and a null message.
    return RdCefQueryFailure(-1, null)
  }

  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    // Returning early means the message provider lambda only runs when debug logging is on.
    if (!LOG.isDebugEnabled) return
    // Each line is prefixed with the browser identifier and the query id, so the entries of one
    // query can be followed.
    LOG.debug(decryptString(-1847169510 - -11656, -1847169510 - -21364, 53320171833730L.toInt()) + browser.identifier +
              decryptString(-1847169510 - -11657, -1847169510 - -29490, 53320171833730L.toInt()) + query.queryId +
              decryptString(-1847169510 - -11654, 1847169510 - 24013, 53320171833730L.toInt()) + messageProvider())
  }

  // Strings are kept encoded and decoded lazily on first use.
  companion object {
    /**
     * Slot i of encodedStrings pairs with slot i of decodedStrings.
     */
    private val encodedStrings: Array<String?>
    /**
     * A slot stays null until decryptString first asks for it.
     */
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(18)
      // The first block fills slots from 0; the returned count is the next free slot.
      var count = unpack("\u000bZL^&b}\u0001\u000b\u0001\u000b\u001d\u00d8 \u0005\u00dc?\u00eb\u00ec\u001bP\u00da\u00a99\u001f?\u00e3\u0017J\u0096%\u00b6\u007ft\u00fdjs\u00cc\u00f9O,\u0001\u000b\u0001\u000b\u001e}l>\u00bd*\u0010WNm=\u000a)\u00c0M\u00e0=\u00d3{\u00b6\u00e2\u00fb9G\u00e3[\u009d)'n\u001c\u0001\u000b\u0009fq6\u00f2\u00aa\u008e\u0098q\u0087\u0008s\u0084\u0013\u005c\u007f\u0003n\u00b3\u0002j\u0090\u0012\u001c:\u001cs\u0014I\u00c5\u00eb\u0084\u00d4\u00b7\u00e8\u00b9\u001c\u0080j\u0008N\u000a\u00b8Ci\u00b4G\u000b\u00e3\u0006\u00bcE", 7, 32, strings, 0)
      // The second block continues at that count, so the entries of both blocks together must fit
      // in the 18 slots.
      count = unpack("\u00027\u0084\u0087\u000b\u00ecE\u00db\u000f4\u00ed~a\u00e5\u00ba\u0086\u00cf!!\u00f1\u000c\u009a;P0\u0085\u008eB2\u00fe\u00d2\u0014\u0087H\u0024\u00c4\u00f2\u0084\u0024\u00c7\u00dd\u0080\u00d3\u00221\u00e4\u00cd\u000c\u00e5\u005cl\u0019\u009f\u0096\u00e3\u00b5I i\u009b\u0001\u00eb\u00e3\u00d3\u0087\u00bd\u00a7\u0081\u00c0\u00c2\u00a0\u00e4\u00079\u00c1\u00a5m\u000a\u009e\u00cc\u00edi<\u00c8\u0093\u00c4\u00fc\u0000\u00198\u00a5\u00d1\u0017\u008c\u001c]W\u008f\u0008Q\u00ba\u0094'`\u00ef\u000f\u00f8\u008d\u00af\u00ec\u00bf\u000e/8", 17, 54, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(18)
    }

    // Splits a packed block into entries, each one after the first prefixed by its length.
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, offset: Int): Int {
      var count = offset
      var length = firstLength
      // Starting at -1 makes the first increment land on 0; later increments step past the length
      // character.
      var index = -1
      while (true) {
        index++
        val chars = packed.substring(index, index + length).toCharArray()
        var j = 0
        do {
          // The mask cycles every 7 characters and is combined with the block key; an entry of
          // length 9 uses positions 0–6 and then 0 and 1 again.
          val mask = when (j % 7) {
            0 -> 6
            1 -> 87
            2 -> 65
            3 -> 83
            4 -> 43
            5 -> 111
            else -> 112
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        target[count++] = String(chars).intern()
        index += length
        // Once the index passes the end, no length character follows and the slot count is
        // returned.
        if (index >= packed.length) return count
        length = packed[index].code
      }
    }

    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of the combined value count, and the result must fall in slots 0–17.
      val index = (id xor salt xor 0x5228) and 0xffff
      // Each slot is decoded at most once; later calls return the cached string.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift is picked by the low byte of the first encoded character, and that character
        // is then decoded like the rest.
        val shift = when (chars[0].code and 0xff) {
          0 -> 201
          1 -> 189
          2 -> 98
          3 -> 228
          4 -> 107
          5 -> 229
          6 -> 219
          7 -> 10
          8 -> 125
          9 -> 106
          10 -> 112
          11 -> 179
          12 -> 40
          13 -> 110
          14 -> 242
          15 -> 18
          16 -> 238
          17 -> 191
          18 -> 95
          19 -> 65
          20 -> 143
          21 -> 19
          22 -> 246
          23 -> 51
          24 -> 90
          25 -> 83
          26 -> 96
          27 -> 247
          28 -> 144
          29 -> 30
          30 -> 190
          31 -> 239
          32 -> 254
          33 -> 42
          34 -> 45
          35 -> 149
          36 -> 215
          37 -> 70
          38 -> 193
          39 -> 86
          40 -> 11
          41 -> 172
          42 -> 104
          43 -> 73
          44 -> 200
          45 -> 186
          46 -> 67
          47 -> 115
          48 -> 126
          49 -> 121
          50 -> 145
          51 -> 28
          52 -> 231
          53 -> 230
          54 -> 236
          55 -> 158
          56 -> 60
          57 -> 252
          58 -> 43
          59 -> 78
          60 -> 118
          61 -> 183
          62 -> 185
          63 -> 66
          64 -> 164
          65 -> 34
          66 -> 41
          67 -> 224
          68 -> 166
          69 -> 79
          70 -> 35
          71 -> 203
          72 -> 249
          73 -> 108
          74 -> 52
          75 -> 226
          76 -> 54
          77 -> 174
          78 -> 142
          79 -> 111
          80 -> 248
          81 -> 4
          82 -> 58
          83 -> 151
          84 -> 128
          85 -> 85
          86 -> 109
          87 -> 48
          88 -> 175
          89 -> 138
          90 -> 68
          91 -> 235
          92 -> 63
          93 -> 99
          94 -> 140
          95 -> 234
          96 -> 210
          97 -> 87
          98 -> 250
          99 -> 218
          100 -> 167
          101 -> 227
          102 -> 56
          103 -> 44
          104 -> 76
          105 -> 146
          106 -> 47
          107 -> 136
          108 -> 141
          109 -> 182
          110 -> 77
          111 -> 232
          112 -> 184
          113 -> 187
          114 -> 225
          115 -> 253
          116 -> 154
          117 -> 81
          118 -> 159
          119 -> 119
          120 -> 153
          121 -> 101
          122 -> 161
          123 -> 127
          124 -> 17
          125 -> 91
          126 -> 170
          127 -> 205
          128 -> 38
          129 -> 84
          130 -> 25
          131 -> 2
          132 -> 8
          133 -> 211
          134 -> 206
          135 -> 15
          136 -> 212
          137 -> 62
          138 -> 197
          139 -> 168
          140 -> 100
          141 -> 213
          142 -> 217
          143 -> 137
          144 -> 221
          145 -> 88
          146 -> 208
          147 -> 102
          148 -> 32
          149 -> 14
          150 -> 36
          151 -> 23
          152 -> 24
          153 -> 117
          154 -> 139
          155 -> 49
          156 -> 72
          157 -> 31
          158 -> 165
          159 -> 59
          160 -> 74
          161 -> 148
          162 -> 21
          163 -> 180
          164 -> 171
          165 -> 209
          166 -> 50
          167 -> 33
          168 -> 194
          169 -> 12
          170 -> 198
          171 -> 207
          172 -> 46
          173 -> 80
          174 -> 89
          175 -> 134
          176 -> 177
          177 -> 243
          178 -> 97
          179 -> 157
          180 -> 251
          181 -> 0
          182 -> 120
          183 -> 1
          184 -> 220
          185 -> 57
          186 -> 71
          187 -> 26
          188 -> 103
          189 -> 223
          190 -> 131
          191 -> 13
          192 -> 105
          193 -> 133
          194 -> 199
          195 -> 245
          196 -> 69
          197 -> 27
          198 -> 6
          199 -> 116
          200 -> 163
          201 -> 176
          202 -> 29
          203 -> 124
          204 -> 173
          205 -> 64
          206 -> 55
          207 -> 147
          208 -> 93
          209 -> 20
          210 -> 150
          211 -> 196
          212 -> 178
          213 -> 192
          214 -> 237
          215 -> 123
          216 -> 240
          217 -> 214
          218 -> 39
          219 -> 37
          220 -> 216
          221 -> 75
          222 -> 94
          223 -> 255
          224 -> 155
          225 -> 233
          226 -> 156
          227 -> 5
          228 -> 244
          229 -> 162
          230 -> 202
          231 -> 92
          232 -> 122
          233 -> 204
          234 -> 3
          235 -> 9
          236 -> 181
          237 -> 113
          238 -> 53
          239 -> 222
          240 -> 160
          241 -> 82
          242 -> 152
          243 -> 7
          244 -> 169
          245 -> 16
          246 -> 195
          247 -> 129
          248 -> 114
          249 -> 135
          250 -> 241
          251 -> 132
          252 -> 22
          253 -> 188
          254 -> 130
          else -> 61
        }
        // Seed and salt together supply two starting keys: the low byte for even positions and the
        // next byte for odd ones.
        val mixed = seed xor salt
        // The subtraction wraps into 0–255; for a low byte of 10 and a shift of 201 the key is 10
        // - 201 + 256 = 65.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          // Even and odd positions keep separate key chains, so each character depends only on
          // earlier characters with the same parity.
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits, then XORed with the just-decoded
            // character; 65 (01000001) rotates to 40 (00101000) before that XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning and caching mean a repeated lookup returns the same instance without decoding
        // again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
