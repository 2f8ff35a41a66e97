/*
 * Checks a proposed forwarded port against the ports already in the list and returns null when it
 * is acceptable, or a PortForwardingResult naming the first failure. validatePort picks a check by
 * the port's configuration kind. All kinds are range-checked; direct and reversed ports are also
 * checked for a clash on the same target number and for a cycle. Error and log texts are built by
 * decodeString from a string table that is unpacked once when the object initializes and then
 * decoded lazily into a cache.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterBackendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterFrontendForwardedPorts

/**
 * Singleton holding the packed and decoded string tables and the logger; its validation methods
 * keep no state between calls.
 */
internal object ForwardedPortValidator {
  /**
   * Filled once during object initialization, so it is ready before any validation call needs a
   * message.
   */
  private val encodedStrings: Array<String?> = unpackStrings()
  /**
   * Cache parallel to encodedStrings: a slot stays null until decodeString first asks for that
   * index, then keeps the decoded text.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(8)

  private val logger: Logger = Logger.getInstance(ForwardedPortValidator::class.java)

  /**
   * The order of the branches matters: global and per-client direct configurations share the
   * direct checks and are tested first. Null means the port may be forwarded; a non-null result
   * describes why not.
   */
  fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
    // The Long literal is cut to its low 32 bits; decodeString combines it with the selector
    // arguments to pick a table entry and its decoding key.
    val key = 83712471462370L.toInt()
    val configuration: PortConfiguration = port.configuration
    return when {
      configuration.isGlobalForwardedPort() || configuration.isPerClientDirectForwardedPort() -> {
        validateDirectPort(ports, port)
      }
      configuration.isPerClientReversedForwardedPort() -> {
        validateReversePort(ports, port)
      }
      configuration.isExposedPort() -> {
        validateExposedPort(port)
      }
      else -> {
        // error throws IllegalStateException for any other configuration kind, so the also block
        // below never runs and nothing is logged for it.
        error(decodeString(736089120 + 14021, 736089120 + (-31576).toChar().code, key) + configuration::class.simpleName)
      }
    }.also { result: PortForwardingResult? ->
      logger.debug { decodeString(736089120 + 14020, -736089120 - 28128, key) + result }
    }
  }

  /**
   * Returns PortOutOfValidRange, carrying both the rejected number and the configured range, when
   * the number falls outside PortForwardingConfiguration.validPortsRange; otherwise null.
   */
  fun validatePortInRange(portNumber: Int): PortForwardingResult? {
    val validRange: IntRange = PortForwardingConfiguration.validPortsRange
    return when (portNumber) {
      !in validRange -> PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
      else -> null
    }
  }

  /**
   * Checks run in a fixed order and the first failure wins: a number that is out of range and also
   * already forwarded reports only PortOutOfValidRange.
   */
  private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    val key = 138624178884854L.toInt()
    // require throws IllegalArgumentException; validatePort only routes global and per-client
    // direct ports here, so this holds on that path.
    require(forwardedPort.configuration.isGlobalForwardedPort() || forwardedPort.configuration.isPerClientDirectForwardedPort()) {
      decodeString(185595120 - (-30471).toChar().code, 185595120 - (-8152).toChar().code, key) +
        forwardedPort.configuration.javaClass.simpleName
    }
    val targetPortNumber: Int = forwardedPort.targetPortNumber
    validatePortInRange(targetPortNumber)?.let { result ->
      return result
    }
    // Any existing backend-side port on the same target number rejects the new one, whatever its
    // other settings.
    if (ports.filterBackendForwardedPorts(targetPortNumber).isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(targetPortNumber)
    }
    // Checked last, so a port already forwarded is reported as that rather than as a cycle.
    if (isBackendCyclicForwarding(ports, targetPortNumber)) {
      return PortForwardingResult.CyclicForwardingError(targetPortNumber)
    }
    return null
  }

  /**
   * Mirrors validateDirectPort but looks for clashes and cycles on the frontend side, using the
   * reversed-port filters.
   */
  private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    val key = 20619277127130L.toInt()
    require(forwardedPort.configuration.isPerClientReversedForwardedPort()) {
      decodeString(860867760 - 5590, 860867760 + 2339, key) + forwardedPort.configuration.javaClass.simpleName
    }
    val targetPortNumber: Int = forwardedPort.targetPortNumber
    validatePortInRange(targetPortNumber)?.let { result ->
      return result
    }
    if (ports.filterFrontendForwardedPorts(targetPortNumber).isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(targetPortNumber)
    }
    if (isFrontendCyclicForwarding(ports, targetPortNumber)) {
      return PortForwardingResult.CyclicForwardingError(targetPortNumber)
    }
    return null
  }

  /**
   * Exposed ports get only the range check; no clash or cycle test is done for them.
   */
  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    val key = 98226655278476L.toInt()
    require(forwardedPort.configuration.isExposedPort()) {
      decodeString(-753259290 - -(-24151).toChar().code, -753259290 - -(-23875).toChar().code, key) +
        forwardedPort.configuration::class.simpleName
    }
    val targetPortNumber: Int = forwardedPort.targetPortNumber
    validatePortInRange(targetPortNumber)?.let { result ->
      return result
    }
    return null
  }

  /**
   * True when either the backend-side or the frontend-side cycle test finds a matching direct and
   * reversed pair for the number.
   */
  private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    return isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)
  }

  /**
   * Takes DIRECT ports filtered by target number and REVERSED ports filtered by counterpart
   * number. It returns false as soon as either list is empty, which skips the pairwise scan.
   * Otherwise it tries every pair until isPortsCauseCyclicForwarding matches.
   */
  private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directPorts = ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, portNumber)
    if (directPorts.isEmpty()) {
      return false
    }
    val reversedPorts = ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, portNumber)
    if (reversedPorts.isEmpty()) {
      return false
    }
    return directPorts.any { directPort ->
      reversedPorts.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * Same pairing as isBackendCyclicForwarding with the filters swapped: DIRECT by counterpart
   * number, REVERSED by target number.
   */
  private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directPorts = ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, portNumber)
    if (directPorts.isEmpty()) {
      return false
    }
    val reversedPorts = ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, portNumber)
    if (reversedPorts.isEmpty()) {
      return false
    }
    return directPorts.any { directPort ->
      reversedPorts.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * A pair counts as a cycle only when both numbers agree. For example, direct (target 3000,
   * counterpart 4000) with reversed (target 3000, counterpart 4000) gives true; changing the
   * reversed counterpart to 4001 gives false.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
    return directPort.targetPortNumber == reversePort.targetPortNumber &&
      directPort.counterpartPortNumber == reversePort.counterpartPortNumber
  }

  // Builds the packed string table from its two length-prefixed segments.
  private fun unpackStrings(): Array<String?> {
    // Eight slots, the same size as decodedStrings, so every index decodeString can use has a
    // packed entry.
    val strings = arrayOfNulls<String>(8)
    // The first call starts at slot 0 and returns the next free slot, which is where the second
    // call must begin writing.
    val count = unpackSegments(strings, 0, "s\u0012\u001a\u0017e\u0001s\u001cl\u00b7\u00e5\u00e6{E\u00af\u000e\u00bdvf\u0096\u009dg\u00e7\u0016\u00e4\u00d5\u00ff\u00c6*}\u0096w\u009aj\u00a6\u00e2\u0018\u00e1\u000c\u00e8\u00aa\u00af\u0094\u009cY,R}x\u00c6\u00b6\u00ed\u00ef\u0090a\u00f3\u00dd#\u000b\u0024G!\u00c5K\u00b7\u0016\u00c3\u008b}#\u00ae\u00b9W\u0024\u0088\u0022E\u00d3\u00a2\u00bbcq!\u00d5u\u008bB&\u00bf\u00a0\u00cc\u001aO&\u00c4);\u0094\u00b3\u00b9\u00c4\u00e3\u00ff\u0002\u0080v\u0000Q\u00b4\u00bc\u00c1(Q\u00f2&\u00d9\u00bf@\u001f\u00bf\u00e9\u00fb\u00ebW]0\u001dw\u00c7\u0019\u008d\u0001\u008c\u0096\u00ab\u00e5\u00d1#\u00e6\u0091\u00d3MO\u00ae\u00a8\u000c\u00d2\u00c4\u009f;Y2\u00ddE\u000cy\u00d9~\u008e\u009b+kr\u000e2\u0014\u00e3Q\u00a4b\u0010\u00b9\u00ad", 5, 90)
    unpackSegments(strings, count, "V7?2@\u0002-V7?2@\u0002-V7?2@\u0002-V7?2@\u0002-V7?2@\u0002-V7?2@\u0002-V7?2@\u0002-V7?2@\u0002-V7?2@\u0002-V7?2", 'C'.code, 127)
    return strings
  }

  /**
   * Walks length-prefixed chunks: the first chunk's length is passed in, and each later chunk is
   * preceded by one char whose code is its length. Every chunk becomes one interned string in
   * target. Lengths that overrun packed make substring throw, and more chunks than free slots
   * overflow target.
   */
  private fun unpackSegments(target: Array<String?>, start: Int, packed: String, firstLength: Int, seed: Int): Int {
    var count = start
    var length = firstLength
    var index = 0
    while (true) {
      val chars = packed.substring(index, index + length).toCharArray()
      for (position in chars.indices) {
        // The mask cycles every 7 chars and restarts at position 0 in each chunk. Position 9 gives
        // 9 % 7 = 2, mask 109, so that char is XORed with seed xor 109.
        val mask = when (position % 7) {
          0 -> 4
          1 -> 101
          2 -> 109
          3 -> 96
          4 -> 18
          5 -> 80
          else -> 127
        }
        chars[position] = (chars[position].code xor (seed xor mask)).toChar()
      }
      target[count++] = String(chars).intern()
      index += length
      // The loop stops only when a chunk ends at or past the end of packed, so no length char may
      // follow the last chunk.
      if (index >= packed.length) {
        return count
      }
      // This char is the prefix of the next chunk, not part of it, so index moves one past it.
      length = packed[index].code
      index++
    }
  }

  // Decodes an entry of the packed string table and caches the result.
  private fun decodeString(selector: Int, seed: Int, key: Int): String {
    // The three values are XORed and the low 16 bits kept. The result must land in 0..7 or the
    // table lookup below throws.
    val index = (selector xor key xor 0xfffffb05.toInt()) and 0xffff
    // Each entry is decoded only on its first request; later calls return the cached string.
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first stored char picks the starting offset from this 256-entry table;
      // every value is in 0..255.
      val shift = when (chars[0].code and 0xff) {
        0 -> 59
        1 -> 94
        2 -> 165
        3 -> 208
        4 -> 20
        5 -> 10
        6 -> 88
        7 -> 206
        8 -> 131
        9 -> 74
        10 -> 149
        11 -> 164
        12 -> 60
        13 -> 151
        14 -> 69
        15 -> 61
        16 -> 187
        17 -> 203
        18 -> 184
        19 -> 44
        20 -> 98
        21 -> 72
        22 -> 139
        23 -> 247
        24 -> 11
        25 -> 238
        26 -> 66
        27 -> 235
        28 -> 174
        29 -> 190
        30 -> 176
        31 -> 9
        32 -> 216
        33 -> 129
        34 -> 50
        35 -> 4
        36 -> 53
        37 -> 229
        38 -> 18
        39 -> 41
        40 -> 80
        41 -> 143
        42 -> 177
        43 -> 157
        44 -> 159
        45 -> 215
        46 -> 49
        47 -> 119
        48 -> 213
        49 -> 193
        50 -> 195
        51 -> 148
        52 -> 253
        53 -> 236
        54 -> 113
        55 -> 220
        56 -> 241
        57 -> 14
        58 -> 37
        59 -> 48
        60 -> 17
        61 -> 71
        62 -> 242
        63 -> 29
        64 -> 137
        65 -> 221
        66 -> 138
        67 -> 107
        68 -> 6
        69 -> 114
        70 -> 255
        71 -> 24
        72 -> 31
        73 -> 135
        74 -> 181
        75 -> 12
        76 -> 82
        77 -> 171
        78 -> 158
        79 -> 34
        80 -> 162
        81 -> 63
        82 -> 211
        83 -> 144
        84 -> 84
        85 -> 124
        86 -> 150
        87 -> 201
        88 -> 226
        89 -> 78
        90 -> 172
        91 -> 52
        92 -> 45
        93 -> 228
        94 -> 250
        95 -> 64
        96 -> 209
        97 -> 128
        98 -> 180
        99 -> 111
        100 -> 8
        101 -> 212
        102 -> 251
        103 -> 103
        104 -> 106
        105 -> 110
        106 -> 73
        107 -> 125
        108 -> 46
        109 -> 127
        110 -> 25
        111 -> 145
        112 -> 91
        113 -> 68
        114 -> 40
        115 -> 136
        116 -> 191
        117 -> 21
        118 -> 65
        119 -> 43
        120 -> 185
        121 -> 19
        122 -> 0
        123 -> 96
        124 -> 178
        125 -> 3
        126 -> 245
        127 -> 99
        128 -> 189
        129 -> 121
        130 -> 108
        131 -> 16
        132 -> 233
        133 -> 54
        134 -> 102
        135 -> 104
        136 -> 27
        137 -> 147
        138 -> 156
        139 -> 36
        140 -> 146
        141 -> 154
        142 -> 152
        143 -> 132
        144 -> 210
        145 -> 197
        146 -> 39
        147 -> 28
        148 -> 237
        149 -> 70
        150 -> 160
        151 -> 199
        152 -> 130
        153 -> 224
        154 -> 2
        155 -> 105
        156 -> 175
        157 -> 169
        158 -> 252
        159 -> 227
        160 -> 87
        161 -> 32
        162 -> 183
        163 -> 246
        164 -> 5
        165 -> 101
        166 -> 225
        167 -> 167
        168 -> 42
        169 -> 204
        170 -> 196
        171 -> 205
        172 -> 202
        173 -> 97
        174 -> 240
        175 -> 120
        176 -> 95
        177 -> 198
        178 -> 115
        179 -> 79
        180 -> 75
        181 -> 163
        182 -> 85
        183 -> 89
        184 -> 57
        185 -> 26
        186 -> 188
        187 -> 173
        188 -> 186
        189 -> 67
        190 -> 200
        191 -> 243
        192 -> 56
        193 -> 1
        194 -> 123
        195 -> 92
        196 -> 112
        197 -> 214
        198 -> 13
        199 -> 218
        200 -> 249
        201 -> 234
        202 -> 86
        203 -> 51
        204 -> 7
        205 -> 62
        206 -> 192
        207 -> 77
        208 -> 142
        209 -> 194
        210 -> 141
        211 -> 217
        212 -> 30
        213 -> 22
        214 -> 133
        215 -> 155
        216 -> 254
        217 -> 179
        218 -> 161
        219 -> 109
        220 -> 15
        221 -> 153
        222 -> 33
        223 -> 117
        224 -> 134
        225 -> 126
        226 -> 58
        227 -> 248
        228 -> 232
        229 -> 244
        230 -> 100
        231 -> 170
        232 -> 231
        233 -> 230
        234 -> 47
        235 -> 222
        236 -> 81
        237 -> 219
        238 -> 168
        239 -> 207
        240 -> 140
        241 -> 239
        242 -> 38
        243 -> 116
        244 -> 90
        245 -> 55
        246 -> 76
        247 -> 122
        248 -> 35
        249 -> 23
        250 -> 223
        251 -> 166
        252 -> 118
        253 -> 182
        254 -> 83
        else -> 93
      }
      // Two 8-bit starting keys come from the low and second bytes of seed xor key, each reduced
      // by shift and wrapped back into 0..255.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each char is decoded, its key is
      // rotated right by 3 within 8 bits and XORed with the decoded char, so each output depends
      // on the earlier chars of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Storing the interned result fills the cache, so the non-null assertion on the next line
      // holds on both paths.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }
}
