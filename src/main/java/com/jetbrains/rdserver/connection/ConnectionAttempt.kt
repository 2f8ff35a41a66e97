/*
 * Tracks one client's connection attempt. Each wire passed to resubmit is queued, and the first
 * one makes a single confirmation request to the host, which answers through stateFuture. Once a
 * state is known, resultFuture is completed either with the chosen wire (the primary one if it has
 * arrived, otherwise the earliest pending one) or with no wire when the client is declined or over
 * the guest limit. Each resubmit call turns that shared result into its own ConfirmationResult.
 * The chosen wire's flow is then watched, and when the attempt's lifetime ends, the host is
 * notified on the application thread.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.permissions.ActiveState
import com.jetbrains.rd.platform.codeWithMe.permissions.ConfirmationResult
import com.jetbrains.rd.platform.codeWithMe.permissions.FlowEvent
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalState
import com.jetbrains.rd.platform.codeWithMe.permissions.Wire
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.session.ClientConnection
import com.jetbrains.rdserver.session.ServerSession
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles a single connection attempt for [connection].
 */
class ConnectionAttempt(val host: ServerSession, val connection: ClientConnection, private val sharedMode: Boolean) {
  companion object {
    /**
     * Encoded entries with 22 slots, filled once by the init block below.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache of decoded entries, filled on demand and indexed by the same slot as encodedStrings.
     */
    private val decodedStrings: Array<String?>

    // Builds the encoded string table used by decodeString
    init {
      val strings = arrayOfNulls<String>(22)
      var count = 0
      var data = "\u00077X\u0010Vo6\u00077X\u0010Vo6\u00077X\u0001\u0007\u000e\u0009\u00b1UB\u008eF\u00d6\u0089 \u00fd7\u0081\u0022X\u000c/\u00c9\u009e\u009f\u00a4I\u00a8-\u00e8\u00bf\u00de\u00a1\u0001\u0007\u0001\u0007\u0005>\u000f8\u00be\u00ce(&j\u00a3W\u00ccY\u00fa\u0018\u0003\u0081*\u00f5\u00d6\u000a\u00e8\u005c\u00b5\u00b4.\u00d5\u00d3?\u00b0>\u0001^Z\u00fa\u0083w=9+\u0090\u00ac\u00f3a\u0003\u00b9\u0094\u001f\u0011[X\u00af\u00aab\u000b\u008c\u00c8\u00f1\u001be\u00ae\u0002\u001fq\u00ec\u00d4\u0015\u00d2\u00e2\u00f0\u0017o\u0017\u0098lFcB\u0094\u0001\u0007\u0005,\u008cz\u00ce\u0086\u0018\u00e0[mZ\u00c4\u00d1Z\u001f\u0086\u00e317*\u001cl\u0022\u001fe~/?\u00ad#\u0006\u0001\u0007\u0001\u0007\u001d(\u0080p\u0082\u001duj\u00aa\u00a1O\u00e8\u00fe\u00a8\u0092\u00e8\u00bc\u0094]\u0019\u00db\u0015\u00bb\u0012\u000fZ\u00b0\u0084\u00dfq\u000ax5z\u00ce\u00f7D\u00c0G\u00a7T\u0001\u0007\u0012\u00b7\u0008i\u00df\u00933\u0080'\u00ea9h*Jzf\u00dd\u00dd\u00d9\u000f9\u0019\u00dd\u0011\u000e\u00d1R+\u00da\u0081h\u000e\u00c9\u00b3\u00b2\u0011w\u0018\u0004<;\u00d8g\u000b\u00bf\u00f3Y\u00fb\u00b2\u0085\u001c\u0009Z\u0018\u00af\u00ed\u000a\u00e2\u0088\u00192%V\u00d8+\u008b*IGF?\u00c5\u00db\u0091E\u00b7H/"
      var dataLength = data.length
      // Each chunk is preceded by one char whose code gives the chunk's length. The first block's
      // first length is given here, and later lengths are read from the data itself.
      var chunkLength = '\u0011'.code
      var offset = -1
      var mask = 95
      var lastBlock = false
      while (true) {
        // Steps past the length char (or from -1 to 0 on the first pass), so the substring starts
        // at the chunk's first char.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          // Each char is xored with mask xor a salt that cycles through seven values by the char's
          // position within its chunk.
          val salt = when (j % 7) {
            0 -> 117
            1 -> 69
            2 -> 42
            3 -> 98
            4 -> 36
            5 -> 29
            else -> 68
          }
          chars[j] = (chars[j].code xor (mask xor salt)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // Data remains, so the char at offset holds the next chunk's length.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // Once the second block is used up, the loop ends. Otherwise the second block is loaded
        // with its own first length and mask.
        if (lastBlock) break
        data = "k[4|:\u0003Zk[4|:\u0003Zk[4|:\u0003Zk[4|:\u0003Zk[4|:\u0003Zk"
        dataLength = data.length
        chunkLength = '$'.code
        offset = -1
        mask = 51
        lastBlock = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(22)
    }

    private val LOG = Logger.getInstance(ConnectionAttempt::class.java)

    /**
     * Decodes the entry of [encodedStrings] selected by [index] and [key] and caches the result.
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is index xor key xor a fixed constant, kept to 16 bits. It must land within the
      // 22 entries, or the array access throws.
      val slot = (index xor key xor 0x11d7) and 0xffff
      var decoded = decodedStrings[slot]
      // Each slot is decoded at most once; later calls return the cached interned string.
      if (decoded == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char selects a shift from this table, and else covers
        // the value 255.
        val shift = when (chars[0].code and 0xff) {
          0 -> 93; 1 -> 243; 2 -> 88; 3 -> 7; 4 -> 157; 5 -> 225; 6 -> 83; 7 -> 136
          8 -> 151; 9 -> 129; 10 -> 185; 11 -> 218; 12 -> 139; 13 -> 205; 14 -> 138; 15 -> 56
          16 -> 17; 17 -> 153; 18 -> 78; 19 -> 31; 20 -> 4; 21 -> 118; 22 -> 109; 23 -> 248
          24 -> 128; 25 -> 167; 26 -> 208; 27 -> 52; 28 -> 15; 29 -> 245; 30 -> 134; 31 -> 9
          32 -> 62; 33 -> 33; 34 -> 45; 35 -> 244; 36 -> 174; 37 -> 149; 38 -> 24; 39 -> 30
          40 -> 184; 41 -> 84; 42 -> 173; 43 -> 55; 44 -> 254; 45 -> 66; 46 -> 247; 47 -> 161
          48 -> 12; 49 -> 116; 50 -> 76; 51 -> 152; 52 -> 39; 53 -> 68; 54 -> 50; 55 -> 131
          56 -> 171; 57 -> 209; 58 -> 114; 59 -> 122; 60 -> 246; 61 -> 210; 62 -> 163; 63 -> 221
          64 -> 156; 65 -> 177; 66 -> 11; 67 -> 160; 68 -> 142; 69 -> 219; 70 -> 220; 71 -> 71
          72 -> 0; 73 -> 37; 74 -> 183; 75 -> 231; 76 -> 67; 77 -> 175; 78 -> 35; 79 -> 18
          80 -> 222; 81 -> 187; 82 -> 108; 83 -> 65; 84 -> 223; 85 -> 120; 86 -> 6; 87 -> 105
          88 -> 86; 89 -> 21; 90 -> 252; 91 -> 169; 92 -> 253; 93 -> 26; 94 -> 99; 95 -> 193
          96 -> 51; 97 -> 113; 98 -> 32; 99 -> 79; 100 -> 89; 101 -> 130; 102 -> 214; 103 -> 91
          104 -> 251; 105 -> 1; 106 -> 233; 107 -> 235; 108 -> 94; 109 -> 227; 110 -> 48; 111 -> 85
          112 -> 16; 113 -> 232; 114 -> 77; 115 -> 98; 116 -> 29; 117 -> 141; 118 -> 64; 119 -> 44
          120 -> 69; 121 -> 144; 122 -> 206; 123 -> 236; 124 -> 234; 125 -> 38; 126 -> 2; 127 -> 226
          128 -> 41; 129 -> 204; 130 -> 148; 131 -> 213; 132 -> 147; 133 -> 57; 134 -> 189; 135 -> 100
          136 -> 36; 137 -> 28; 138 -> 126; 139 -> 102; 140 -> 127; 141 -> 242; 142 -> 124; 143 -> 168
          144 -> 182; 145 -> 155; 146 -> 110; 147 -> 197; 148 -> 70; 149 -> 132; 150 -> 224; 151 -> 191
          152 -> 87; 153 -> 143; 154 -> 215; 155 -> 104; 156 -> 159; 157 -> 180; 158 -> 22; 159 -> 164
          160 -> 146; 161 -> 117; 162 -> 239; 163 -> 8; 164 -> 249; 165 -> 123; 166 -> 13; 167 -> 63
          168 -> 5; 169 -> 172; 170 -> 162; 171 -> 230; 172 -> 19; 173 -> 203; 174 -> 119; 175 -> 212
          176 -> 107; 177 -> 202; 178 -> 255; 179 -> 60; 180 -> 95; 181 -> 46; 182 -> 201; 183 -> 238
          184 -> 166; 185 -> 198; 186 -> 181; 187 -> 150; 188 -> 125; 189 -> 53; 190 -> 240; 191 -> 228
          192 -> 58; 193 -> 199; 194 -> 25; 195 -> 82; 196 -> 133; 197 -> 176; 198 -> 250; 199 -> 192
          200 -> 207; 201 -> 3; 202 -> 14; 203 -> 72; 204 -> 59; 205 -> 81; 206 -> 96; 207 -> 188
          208 -> 121; 209 -> 154; 210 -> 20; 211 -> 170; 212 -> 186; 213 -> 196; 214 -> 101; 215 -> 75
          216 -> 40; 217 -> 216; 218 -> 200; 219 -> 211; 220 -> 27; 221 -> 140; 222 -> 158; 223 -> 115
          224 -> 42; 225 -> 241; 226 -> 135; 227 -> 237; 228 -> 165; 229 -> 229; 230 -> 10; 231 -> 179
          232 -> 47; 233 -> 73; 234 -> 103; 235 -> 195; 236 -> 74; 237 -> 178; 238 -> 49; 239 -> 106
          240 -> 111; 241 -> 61; 242 -> 97; 243 -> 23; 244 -> 112; 245 -> 92; 246 -> 54; 247 -> 190
          248 -> 137; 249 -> 194; 250 -> 217; 251 -> 43; 252 -> 145; 253 -> 34; 254 -> 80
          else -> 90
        }
        // seed xor key yields two starting keys: its low byte for even positions and its next byte
        // for odd ones. Each is reduced by shift and wrapped back into 0..255.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each char is xored with the key for its parity. That key is then rotated right by 3 bits
        // within a byte and xored with the just-decoded char, so each output depends on all
        // earlier chars of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decoded = String(chars).intern()
        decodedStrings[slot] = decoded
      }
      return decoded
    }
  }

  val clientId: String = connection.clientId
  val sessionId: String = connection.sessionId

  /**
   * Ending this lifetime notifies the host through onLifetimeTerminated and stops the flow
   * subscription made in onWireResult.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * Handed to the host in askForConfirmationIfNeeded, which completes it with the client's
   * SessionState.
   */
  private val stateFuture = CompletableFuture<SessionState>()
  /**
   * Completed at most once, with the chosen wire and the state. The wire is null for Declined and
   * GuestLimit, and every future returned by resubmit derives from this one.
   */
  private val resultFuture = CompletableFuture<Pair<Wire?, SessionState>>()

  /**
   * Wires seen through resubmit, in arrival order; completeWithState falls back to the first one.
   */
  private val pendingWires = ArrayList<Wire>()
  /**
   * Ensures that only the first resubmit asks the host for confirmation.
   */
  private val confirmationSent = AtomicBoolean()

  init {
    stateFuture.thenAccept { state ->
      when (state) {
        SessionState.Declined, SessionState.GuestLimit -> resultFuture.complete(null to state)
        else -> if (currentWire == null) {
          // give a primary wire some time to be resubmitted before falling back to the first pending one
          delayFuture(Duration.ofSeconds(2)).thenAccept { completeWithState(state!!) }
        }
        else {
          completeWithState(state!!)
        }
      }
    }
    // Registered here so that any termination, whether from terminate, onFlowValue or
    // onWireResult, reaches the host.
    lifetime.onTermination(::onLifetimeTerminated)
    // Runs once resultFuture completes, either to watch the chosen wire's flow or to end the
    // lifetime.
    resultFuture.handle(::onWireResult)
  }

  fun terminate() {
    lifetime.terminate()
  }

  private fun completeWithState(state: SessionState) {
    // Both the 2-second fallback and resubmit can call this. The first completion wins, including
    // the wireless completion made in the init block.
    if (resultFuture.isDone) return
    // The list is not empty here, because the host receives stateFuture only through
    // requestConfirmation, which runs after a wire has been queued.
    val wire = currentWire ?: pendingWires.first()
    // Truncated to an Int and used as the key for this method's debug messages.
    val key = 13832525417668L.toInt()
    LOG.debug {
      decodeString(-1564189380 + -(-16341).toChar().code, 1564189380 + (-26420).toChar().code, key) + wire.name +
      decodeString(-1564189380 + -(-16340).toChar().code, 1564189380 + 30718, key) + clientId
    }
    resultFuture.complete(wire to state)
  }

  private fun requestConfirmation(connection: ClientConnection, wire: Wire) {
    // compareAndSet lets exactly one caller, across threads, forward stateFuture to the host.
    if (!confirmationSent.compareAndSet(false, true)) return
    host.askForConfirmationIfNeeded(clientId, connection, wire, stateFuture)
  }

  private fun isPrimaryWire(wire: Wire): Boolean {
    // A wire without a descriptor or settings counts as not primary.
    return wire.descriptor?.settings?.isPrimary ?: false
  }

  /**
   * Resubmits [wire] for permission confirmation.
   *
   * @return a future which produces the confirmation result for [wire].
   */
  fun resubmit(wire: Wire, connection: ClientConnection): CompletableFuture<ConfirmationResult> {
    val key = 8751086062532L.toInt()
    // Only the first primary wire is adopted. If the host has already answered, the result is
    // completed now rather than after the 2-second fallback.
    if (isPrimaryWire(wire) && currentWire == null) {
      LOG.debug {
        decodeString(-2057274720 - 8331, 2057274720 + 17955, key) + wire.name +
        decodeString(-2057274720 - 8332, 2057274720 + 27155, key)
      }
      currentWire = wire
      if (stateFuture.isDone) {
        LOG.debug { decodeString(-2057274720 - 8325, 2057274720 + 20422, key) + stateFuture.get() }
        completeWithState(stateFuture.get())
      }
    }
    // The list is mutated under its own lock.
    synchronized(pendingWires) {
      pendingWires += wire
    }
    LOG.debug {
      decodeString(-2057274720 - 8327, -2057274720 - 24896, key) + wire.name +
      decodeString(-2057274720 - 8328, -2057274720 - 28772, key) + clientId
    }
    // Runs after the add, so the host cannot answer before this wire is queued.
    requestConfirmation(connection, wire)
    // Each caller gets its own view of the shared result, judged against its own wire by
    // decideWire.
    return resultFuture.handle { wireAndState, ignored -> decideWire(wire, wireAndState, ignored) }
  }

  private var currentWire: Wire? = null

  private fun onLifetimeTerminated() {
    val key = 42013313582011L.toInt()
    LOG.debug {
      decodeString(-56491170 - 12540, -56491170 - 30012, key) + clientId +
      decodeString(-56491170 - 12539, 56491170 + 29635, key)
    }
    // The host is notified later on the application thread, not on the thread that ended the
    // lifetime.
    application.invokeLater { notifyHost() }
  }

  private fun notifyHost() {
    host.notify(this)
  }

  private fun onFlowValue(event: FlowEvent) {
    // Terminal and active events leave the attempt running; any other flow event ends it.
    if (event == TerminalState) return
    if (event == ActiveState) return
    lifetime.terminate()
  }

  private fun onWireResult(wireAndState: Pair<Wire?, SessionState>, ignored: Throwable?): Any {
    // A missing wire means the client was declined or hit the guest limit, and a wire without a
    // flow leaves nothing to watch, so in both cases the attempt ends. The returned values only
    // satisfy the result type of handle.
    val wire = wireAndState.first ?: return lifetime.terminate()
    val flow = wire.flow ?: return lifetime.terminate()
    // Advised on this attempt's lifetime, so the subscription ends when the attempt is terminated.
    flow.advise(lifetime.lifetime) { onFlowValue(it) }
    return Unit
  }

  private fun decideWire(wire: Wire, wireAndState: Pair<Wire?, SessionState>, ignored: Throwable?): ConfirmationResult {
    val (pendingWire, state) = wireAndState
    val key = 12626093575839L.toInt()
    LOG.debug {
      decodeString(-1110293970 - -23851, -1110293970 - -25316, key) + wire.name +
      decodeString(-1110293970 - -23852, -1110293970 - -(-30061).toChar().code, key) + pendingWire?.name +
      decodeString(-1110293970 - -23853, -1110293970 - -28646, key) + state
    }
    // Compared by identity. A wire that lost to another wire is declined whatever the state, while
    // a null wire means none was chosen and the state decides.
    val isCurrent = pendingWire === wire || pendingWire == null
    LOG.debug { decodeString(-1110293970 - -23854, 1110293970 - 25662, key) + isCurrent }
    if (!isCurrent) return ConfirmationResult.DECLINED
    // Covers every SessionState value, so no else branch is needed.
    return when (state) {
      SessionState.Declined -> ConfirmationResult.USER_DECLINED
      SessionState.GuestLimit -> ConfirmationResult.GUEST_LIMIT_REACHED
      SessionState.Accepted -> ConfirmationResult.ACCEPTED
      SessionState.PasswordRequired -> ConfirmationResult.PASSWORD_REQUIRED
    }
  }
}
