/*
 * Decides which of one or more incoming wires from a single remote client gets the connection, and
 * with what outcome. Each connect call records its wire, and the first call alone hands
 * stateFuture to the host for confirmation. The host's answer passes through handleState into
 * resultFuture as a (wire, state) pair. Every caller's future maps that pair to its own w value in
 * decideConnection. Once resultFuture is done, the chosen wire's u() value is watched. Ending the
 * lifetime, by that watch or by close, reports the handshake closed to the host.
 */
package com.jetbrains.rdserver.handshake

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.h.g
import com.intellij.platform.split.connection.h.s
import com.intellij.platform.split.connection.h.w
import com.intellij.platform.split.connection.h.z
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.tracing.ClientInfo
import com.jetbrains.rdserver.tracing.SessionHost
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

internal class ConnectionHandshake(
  val host: SessionHost,
  val config: ClientInfo,
  private val isGuest: Boolean,
) {
  /**
   * Read once at construction, so log lines and the host's confirmation call use the same name for
   * the whole handshake.
   */
  val remoteName: String = config.remoteName()
  val remoteId: String = config.remoteId()

  private val lifetime: LifetimeDefinition = LifetimeDefinition()
  /**
   * Completed by the host with its decision. Only requestConfirmation hands it out, and that runs
   * after connect has added a wire, so wires is never empty when a state arrives.
   */
  private val stateFuture: CompletableFuture<ConnectionState> = CompletableFuture()
  /**
   * Holds the chosen wire and state, and only the first complete takes effect. A null wire means
   * the host refused outright, with USER_DECLINED or GUEST_LIMIT_REACHED.
   */
  private val resultFuture: CompletableFuture<Pair<z?, ConnectionState>> = CompletableFuture()
  private val wires: ArrayList<z> = ArrayList()
  /**
   * Makes sure the host is asked once, even when several connect calls race.
   */
  private val confirmationStarted: AtomicBoolean = AtomicBoolean()
  /**
   * The first wire that passed canConfirm. It is preferred over wires.first() when the result is
   * resolved.
   */
  private var activeWire: z? = null

  /**
   * These handlers are registered before any connect call can run, so every completion of either
   * future goes through handleState or adviseFlow.
   */
  init {
    stateFuture.thenAccept { state ->
      handleState(state)
    }
    // The lifetime ends either through close or through adviseFlow and onFlowChanged. In every
    // case the host hears of it here.
    lifetime.onTermination { notifyClosed() }
    resultFuture.handle { pair, err -> adviseFlow(pair, err) }
  }

  fun close() {
    lifetime.terminate()
  }

  private fun onStateChanged(state: ConnectionState) {
    // A state can arrive both from connect and from the 2-second retry. This guard makes the later
    // of the two a no-op.
    if (resultFuture.isDone) return
    // If no wire passed canConfirm, the earliest registered wire wins.
    val wire = activeWire ?: wires.first()

    if (logger.isDebugEnabled) {
      val seed = 25392814972078L.toInt()
      logger.debug(decodeString(-968311720, -968308446, seed) + wire.u() +
                   decodeString(-968311719, 968316622, seed) + remoteName, null)
    }

    resultFuture.complete(wire to state)
  }

  private fun requestConfirmation(info: ClientInfo, wire: z) {
    // Only the first caller's info and wire reach the host; later calls just add their wire.
    if (confirmationStarted.compareAndSet(false, true)) {
      host.askForConfirmationIfNeeded(remoteName, info, wire, stateFuture)
    }
  }

  /**
   * Returns false as soon as either nested u() lookup gives null, so such a wire can still join
   * wires but never becomes activeWire.
   */
  private fun canConfirm(wire: z): Boolean {
    val protocol = wire.u() ?: return false
    val ext = protocol.u() ?: return false
    return ext.u()
  }

  /**
   * Example: wire A fails canConfirm and wire B passes. connect(A) adds A and asks the host. The
   * host answers ACCEPTED, and handleState starts a 2-second wait because activeWire is null.
   * connect(B) inside that window sets activeWire to B and resolves (B, ACCEPTED). A's future
   * yields DECLINED and B's yields ACCEPTED.
   */
  fun connect(wire: z, info: ClientInfo): CompletableFuture<w> {
    val seed = 19773048659636L.toInt()
    if (canConfirm(wire) && activeWire == null) {
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(980778566, 980746432, seed) + wire.u() +
                     decodeString(980778567, 980757114, seed), null)
      }
      activeWire = wire
      // If the host has already answered, possibly while handleState is still waiting, resolve now
      // with this wire rather than waiting out the delay.
      if (stateFuture.isDone) {
        if (logger.isDebugEnabled) {
          logger.debug(decodeString(980778568, -980768384, seed) + stateFuture.get(), null)
        }
        onStateChanged(stateFuture.get())
      }
    }

    // wires is read by onStateChanged from the future's completion thread, so additions are
    // synchronized.
    synchronized(wires) {
      wires.add(wire)
    }
    if (logger.isDebugEnabled) {
      logger.debug(decodeString(980778570, 980753188, seed) + wire.u() +
                   decodeString(980778571, 980760086, seed) + remoteName, null)
    }

    requestConfirmation(info, wire)

    // Every caller gets its own derived future, which judges the shared result against the wire
    // that caller passed in.
    return resultFuture.handle { pair, err ->
      decideConnection(wire, pair, err)
    }
  }

  /**
   * Outright refusals resolve at once with no wire, since they apply to every wire. Other states
   * wait for a confirmable wire if none has connected yet.
   */
  private fun handleState(state: ConnectionState?) {
    when (state) {
      ConnectionState.USER_DECLINED,
      ConnectionState.GUEST_LIMIT_REACHED,
      -> {
        resultFuture.complete(null to state)
        return
      }

      else -> {
        // Without an active wire yet, give the client a moment to pick one before resolving
        if (activeWire == null) {
          // After the delay, the result is resolved with whatever wire is then active, or the
          // first one.
          delayFuture(Duration.ofSeconds(2)).thenAccept { retryAfterDelay(state) }
          return
        }
      }
    }

    onStateChanged(state!!)
  }

  private fun retryAfterDelay(state: ConnectionState?) {
    onStateChanged(state!!)
  }

  private fun notifyClosed() {
    if (logger.isDebugEnabled) {
      val seed = 60888278927719L.toInt()
      logger.debug(decodeString(1472424349, 1472400683, seed) + remoteName +
                   decodeString(1472424348, 1472397657, seed), null)
    }
    // Lets the host drop its reference to this handshake.
    host.onHandshakeClosed(this)
  }

  /**
   * Runs once resultFuture completes. The err argument is not used. With no wire, or no value from
   * u(), the lifetime ends at once.
   */
  private fun adviseFlow(pair: Pair<z?, ConnectionState>, err: Throwable?): Any? {
    val wire = pair.first ?: run {
      return lifetime.terminate()
    }

    val flow = wire.u() ?: run {
      return lifetime.terminate()
    }

    // The subscription is bound to the lifetime, so it stops when the handshake terminates.
    flow.advise(lifetime.lifetime) { state -> onFlowChanged(state) }
    return Unit
  }

  private fun onFlowChanged(state: com.intellij.platform.split.connection.h.n) {
    // Every flow value except these two ends the handshake.
    if (state == g.Q || state == s.Q) return
    lifetime.terminate()
  }

  private fun decideConnection(
    wire: z,
    resolved: Pair<z?, ConnectionState>,
    err: Throwable?,
  ): w {
    val requestedWire = resolved.first
    val state = resolved.second
    val seed = 136860503102594L.toInt()
    if (logger.isDebugEnabled) {
      logger.debug(decodeString(-1370213273, 1370197938, seed) + wire.u() +
                   decodeString(-1370213276, 1370212336, seed) + requestedWire?.u() +
                   decodeString(-1370213275, -1370213774, seed) + state, null)
    }

    // A null wire means a refusal that applies to all callers. Otherwise only the chosen wire
    // receives the host's state, and every other wire is DECLINED.
    val isRequestedWire = requestedWire == null || requestedWire === wire
    if (logger.isDebugEnabled) {
      logger.debug(decodeString(-1370213278, 1370222242, seed) + isRequestedWire, null)
    }
    if (!isRequestedWire) return w.DECLINED

    // Covers all four states one to one, so adding a state to ConnectionState forces a change
    // here.
    return when (state) {
      ConnectionState.ACCEPTED -> w.ACCEPTED
      ConnectionState.PASSWORD_REQUIRED -> w.PASSWORD_REQUIRED
      ConnectionState.USER_DECLINED -> w.USER_DECLINED
      ConnectionState.GUEST_LIMIT_REACHED -> w.GUEST_LIMIT_REACHED
    }
  }

  companion object {
    // Encoded string table, filled from two blobs when the class is loaded
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(22).also { table ->
      val next = decodeBlob("", 17, 85, table, 0)
      decodeBlob("", 36, 83, table, next)
    }

    // Lazily decoded strings, indexed like encodedStrings
    private val decodedStrings: Array<String?> = arrayOfNulls(22)

    /**
     * Every debug line is built only after isDebugEnabled is checked, so decodeString does no work
     * unless debug logging is on.
     */
    private val logger: Logger = Logger.getInstance(ConnectionHandshake::class.java)

    // Splits a blob into length-prefixed segments (the first length is given), decodes each and stores it from start on
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        // Stops without storing anything when the next segment would run past the end of the blob.
        if (offset + length > blob.length) return index
        val chars = blob.substring(offset, offset + length).toCharArray()
        var position = 0
        do {
          // position % 7 keeps the argument of blobCharKey within 0..6.
          chars[position] = (chars[position].code xor (key xor blobCharKey(position % 7))).toChar()
          position++
        } while (position < chars.size)
        target[index++] = String(chars).intern()
        offset += length
        // After a segment comes one char whose code is the length of the next segment. It is read
        // and then skipped.
        if (offset >= blob.length) return index
        length = blob[offset].code
        offset++
      }
    }

    /**
     * Position 6, the only value that reaches else through the % 7 in decodeBlob, gets 89.
     */
    private fun blobCharKey(position: Int): Int = when (position) {
      0 -> 118
      1 -> 107
      2 -> 106
      3 -> 69
      4 -> 47
      5 -> 109
      else -> 89
    }

    // Picks the table entry from id and seed, then decodes it once with a rolling key derived from key and seed
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, so the result always lies in 0..65535. Indexes beyond the
      // table fall to getOrNull.
      val index = (id xor seed xor 0xffffe0f4.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        // An index outside the table, or an unfilled slot, yields "", and nothing is cached.
        val chars = encodedStrings.getOrNull(index)?.toCharArray() ?: return ""
        // The low byte of the first encoded char picks a shift. Each value 0..254 has its own
        // entry, and 255 falls to else.
        val shift = when (chars[0].code and 0xff) {
          0 -> 80; 1 -> 59; 2 -> 245; 3 -> 205; 4 -> 66; 5 -> 69; 6 -> 127; 7 -> 64; 8 -> 119; 9 -> 15
          10 -> 200; 11 -> 130; 12 -> 177; 13 -> 213; 14 -> 185; 15 -> 224; 16 -> 152; 17 -> 202; 18 -> 99; 19 -> 249
          20 -> 170; 21 -> 123; 22 -> 126; 23 -> 255; 24 -> 22; 25 -> 230; 26 -> 107; 27 -> 243; 28 -> 1; 29 -> 8
          30 -> 7; 31 -> 248; 32 -> 104; 33 -> 197; 34 -> 49; 35 -> 85; 36 -> 208; 37 -> 132; 38 -> 186; 39 -> 30
          40 -> 212; 41 -> 3; 42 -> 233; 43 -> 198; 44 -> 251; 45 -> 144; 46 -> 180; 47 -> 199; 48 -> 219; 49 -> 44
          50 -> 221; 51 -> 135; 52 -> 40; 53 -> 75; 54 -> 217; 55 -> 124; 56 -> 181; 57 -> 120; 58 -> 240; 59 -> 145
          60 -> 112; 61 -> 11; 62 -> 250; 63 -> 71; 64 -> 9; 65 -> 146; 66 -> 24; 67 -> 111; 68 -> 236; 69 -> 192
          70 -> 193; 71 -> 48; 72 -> 168; 73 -> 204; 74 -> 19; 75 -> 10; 76 -> 33; 77 -> 4; 78 -> 58; 79 -> 190
          80 -> 18; 81 -> 246; 82 -> 62; 83 -> 92; 84 -> 91; 85 -> 129; 86 -> 147; 87 -> 226; 88 -> 151; 89 -> 93
          90 -> 239; 91 -> 0; 92 -> 122; 93 -> 194; 94 -> 29; 95 -> 191; 96 -> 79; 97 -> 90; 98 -> 41; 99 -> 142
          100 -> 166; 101 -> 115; 102 -> 94; 103 -> 207; 104 -> 162; 105 -> 149; 106 -> 105; 107 -> 174; 108 -> 155; 109 -> 148
          110 -> 61; 111 -> 81; 112 -> 95; 113 -> 156; 114 -> 157; 115 -> 73; 116 -> 158; 117 -> 14; 118 -> 57; 119 -> 189
          120 -> 46; 121 -> 70; 122 -> 47; 123 -> 241; 124 -> 238; 125 -> 78; 126 -> 35; 127 -> 136; 128 -> 182; 129 -> 164
          130 -> 133; 131 -> 242; 132 -> 26; 133 -> 134; 134 -> 113; 135 -> 27; 136 -> 68; 137 -> 37; 138 -> 72; 139 -> 96
          140 -> 97; 141 -> 116; 142 -> 12; 143 -> 178; 144 -> 228; 145 -> 216; 146 -> 252; 147 -> 50; 148 -> 38; 149 -> 234
          150 -> 159; 151 -> 6; 152 -> 139; 153 -> 210; 154 -> 128; 155 -> 121; 156 -> 106; 157 -> 74; 158 -> 150; 159 -> 184
          160 -> 28; 161 -> 161; 162 -> 23; 163 -> 137; 164 -> 222; 165 -> 140; 166 -> 171; 167 -> 231; 168 -> 32; 169 -> 195
          170 -> 100; 171 -> 114; 172 -> 102; 173 -> 173; 174 -> 110; 175 -> 65; 176 -> 167; 177 -> 56; 178 -> 183; 179 -> 138
          180 -> 172; 181 -> 244; 182 -> 163; 183 -> 225; 184 -> 187; 185 -> 25; 186 -> 98; 187 -> 206; 188 -> 160; 189 -> 34
          190 -> 232; 191 -> 36; 192 -> 60; 193 -> 211; 194 -> 165; 195 -> 203; 196 -> 13; 197 -> 196; 198 -> 86; 199 -> 87
          200 -> 179; 201 -> 154; 202 -> 45; 203 -> 84; 204 -> 214; 205 -> 247; 206 -> 31; 207 -> 21; 208 -> 2; 209 -> 253
          210 -> 16; 211 -> 76; 212 -> 227; 213 -> 153; 214 -> 109; 215 -> 218; 216 -> 176; 217 -> 229; 218 -> 169; 219 -> 237
          220 -> 209; 221 -> 42; 222 -> 175; 223 -> 63; 224 -> 39; 225 -> 254; 226 -> 67; 227 -> 88; 228 -> 223; 229 -> 54
          230 -> 53; 231 -> 101; 232 -> 125; 233 -> 143; 234 -> 55; 235 -> 117; 236 -> 51; 237 -> 215; 238 -> 83; 239 -> 108
          240 -> 20; 241 -> 141; 242 -> 82; 243 -> 201; 244 -> 118; 245 -> 77; 246 -> 131; 247 -> 103; 248 -> 220; 249 -> 5
          250 -> 235; 251 -> 17; 252 -> 89; 253 -> 43; 254 -> 52
          else -> 188
        }
        val mixed = key xor seed
        // Subtracting and adding 256 wraps the key into 0..255. Example: a low byte of 10 with a
        // shift of 20 gives -10, then 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the char just decoded. Example: a key
            // of 1 with a decoded char of code 0 becomes 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Cached, so each index is decoded once. Later calls return the stored string.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
