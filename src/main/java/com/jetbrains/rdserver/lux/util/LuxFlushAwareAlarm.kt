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

class LuxFlushAwareAlarm(private val adapter: LuxComponentAdapter) : Alarm(adapter.disposable) {

  private var lastFlushTime = Instant.now()

  init {
    if (flushAwareEnabled) {
      schedule(flushAwareFirstFlushDelayMs)
    }
  }

  fun notifyFlush() {
    lastFlushTime = Instant.now()
  }

  private fun inspect() {
    val seed = 77205584417840L.toInt()
    val now = Instant.now()
    val delay = now.toEpochMilli() - lastFlushTime.toEpochMilli()
    val drawOperationsCollected = adapter.drawOperationsCollected()
    if (adapter.isBound && drawOperationsCollected > 0 && delay > flushAwareIntervalMs) {
      val dialog = adapter.window
      val rootPane = (dialog as RootPaneContainer).rootPane
      val repaintManager = RepaintManager.currentManager(dialog)!!
      val managerPropertyName = decodeString(747685450, 747675663, seed)
      val managerPropertyValue =
        ((repaintManager::class.memberProperties.firstOrNull { it.name == managerPropertyName } as? KProperty1<Any, *>)?.let {
          it.isAccessible = true
          it.get(repaintManager)
        } as? Any)!!
      // Simple name of the value's class
      val message = managerPropertyValue.javaClass.name.split("").last()
      val strategy = dialog.bufferStrategy
      val vsyncRequested = SwingUtilities3.isVsyncRequested(dialog)
      val rootPanePropertyName = decodeString(747685452, -747694264, seed)
      val rootPaneFlag =
        if (rootPane != null) (rootPane::class.memberProperties.firstOrNull { it.name == rootPanePropertyName } as? KProperty1<Any, *>)?.let {
        it.isAccessible = true
        it.get(rootPane)
      } as? Boolean
      else
        null

      if (flushAwareInformEnabled) {
        val warning = if (flushAwareForceFlush)
          decodeString(747685453, -747687122, seed)
        else
          ""
        logger.warn((decodeString(747685454, -747685757, seed) + delay
          + decodeString(747685455, 747670017, seed) + drawOperationsCollected
          + decodeString(747685440, -747691242, seed) + warning
          + decodeString(747685441, -747680676, seed) + message
          + decodeString(747685442, -747668572, seed) + strategy
          + decodeString(747685443, -747668569, seed) + vsyncRequested
          + decodeString(747685444, 747696903, seed) + rootPaneFlag
          + decodeString(747685445, -747681789, seed)).trimIndent())
      }
      if (flushAwareAutoRecovery) {
        logger.info(decodeString(747685446, 747668483, seed))
        logger.info(decodeString(747685447, -747697305, seed))
        if (message != decodeString(747685464, -747690552, seed)) {
          logger.info(decodeString(747685465, 747698973, seed))
          val constructor = Class.forName(decodeString(747685466, 747686282, seed)).getDeclaredConstructor()
          constructor.isAccessible = true
          repaintManager.setField(decodeString(747685467, -747669249, seed), constructor.newInstance())
        }
        logger.info(decodeString(747685468, 747667899, seed))
        if (strategy == null) {
          logger.info(decodeString(747685469, 747682709, seed))
          dialog.createBufferStrategy(2)
        }
        logger.info(decodeString(747685470, -747698958, seed))
        if (!vsyncRequested) {
          logger.info(decodeString(747685471, -747677261, seed))
          SwingUtilities3.setVsyncRequested(dialog, true)
        }
        logger.info(decodeString(747685456, 747699161, seed))
        if (rootPaneFlag == false) {
          logger.info(decodeString(747685457, -747687234, seed))
          rootPane.setField(decodeString(747685458, -747680467, seed), true)
        }
      }
      if (flushAwareForceFlush)
        adapter.flush()
    }
    if (isDisposed) return
    schedule(flushAwareIntervalMs)
  }

  private fun schedule(delayMillis: Int) {
    addRequest(this::inspect, delayMillis, ModalityState.any())
  }

  companion object {
    private const val STRING_SEED = 134719278777070L.toInt()

    // Encoded string table, unpacked from its packed segments at class initialization
    private val encodedStrings = arrayOfNulls<String>(40).also {
      val count = unpackStrings("", 7, 41, it, 0)
      unpackStrings("", 0x19, 94, it, count)
    }
    private val decodedStrings = arrayOfNulls<String>(40)

    private val FLUSH_AWARE_ENABLED_KEY = decodeString(960385204, -960383659, STRING_SEED)

    private val FLUSH_AWARE_INFORM_KEY = decodeString(960385205, 960394320, STRING_SEED)

    private val FLUSH_AWARE_INTERVAL_KEY = decodeString(960385202, 960391060, STRING_SEED)

    private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decodeString(960385203, -960395055, STRING_SEED)

    private val FLUSH_AWARE_FORCE_FLUSH_KEY = decodeString(960385200, 960379025, STRING_SEED)

    private val FLUSH_AWARE_AUTO_RECOVERY = decodeString(960385201, 960389797, STRING_SEED)

    private val flushAwareEnabled = System.getProperty(decodeString(960385165, 960382940, STRING_SEED))?.toBoolean() ?: true

    private val flushAwareInformEnabled = System.getProperty(decodeString(960385162, 960381773, STRING_SEED))?.toBoolean() ?: true

    private val flushAwareIntervalMs = System.getProperty(decodeString(960385163, -960384020, STRING_SEED))?.toIntOrNull() ?: 100

    private val flushAwareFirstFlushDelayMs = System.getProperty(decodeString(960385160, 960389640, STRING_SEED))?.toIntOrNull() ?: 2000

    private val flushAwareForceFlush = System.getProperty(decodeString(960385161, -960371939, STRING_SEED))?.toBoolean() ?: true

    private val flushAwareAutoRecovery = System.getProperty(decodeString(960385206, -960382456, STRING_SEED))?.toBoolean() ?: true

    private val logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)

    // Splits a packed segment into length-prefixed entries and stores them from [start]; returns the next free slot
    private fun unpackStrings(packed: String, firstLength: Int, salt: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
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
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Decodes and caches the table entry selected by [id] and [seed]
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      val index = (id xor seed xor 0xffffd278.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = keyShift(chars[0].code and 0xff)
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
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
