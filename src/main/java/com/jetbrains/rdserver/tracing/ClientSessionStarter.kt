/*
 * Starts one client's session for a project and wraps the whole startup in a single tracing span
 * from the RDCT tracer. The start extension runs three phases in a fixed order: session
 * initialisation, then message delivery and solution delivery, then service preloading and
 * attachment. Each UI-bound step runs on the EDT, and a span event is recorded between phases.
 * Span and event names come from a string pool in the companion. The pool is filled once by the
 * static initializer and read through decryptString, which decodes each entry on first use and
 * caches it.
 */
package com.jetbrains.rdserver.tracing

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager

import io.opentelemetry.api.trace.StatusCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the collaborators for one client's startup. The same lifetime and listener are passed to
 * both the initialisation phase and the attach phase.
 */
internal class ClientSessionStarter(
  private val appSession: RemoteAppSessionImpl,
  private val listenerManager: PerClientProtocolExtListenerManager,
  private val projectSession: RemoteProjectSessionImpl,
  private val solution: Solution,
  private val clientListener: RemoteClientSessionListener,
  private val lifetime: LifetimeDefinition
) {
  /**
   * Runs as an extension on a CoroutineScope because that scope is handed to preloadServices. It
   * suspends until all three phases finish, and any failure is rethrown after the span is closed.
   */
  suspend fun CoroutineScope.start() {
    // Only the low 32 bits survive toInt, and that value is the salt for every decryptString call
    // in this method.
    val stringKey = 42211001905559L
    val startClientSessionSpan = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decryptString(-63306810 - 30228, -63306810 - 3157, stringKey.toInt()))
      .startSpan()

    try {
      // The use block closes the scope returned by makeCurrent when the block exits, whether
      // normally or by exception. The span itself is ended separately in the finally block.
      startClientSessionSpan.makeCurrent().use {
        // ModalityState.any() lets this EDT block run even while a modal dialog is open. The
        // client id element makes the code inside run under this client's id.
        withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {
          initializeSession(clientListener, lifetime, projectSession)
        }

        startClientSessionSpan.addEvent(decryptString(-63306810 - 30224, -63306810 - 25563, stringKey.toInt()))
        // This runs on the caller's dispatcher before the switch to the EDT, so message delivery
        // is started before the solution is delivered.
        listenerManager.startDeliveringMessages(projectSession, solution)
        // Unlike the other two EDT phases, this block carries only the modality state and no
        // client id element.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          deliverSolution(solution)
        }

        startClientSessionSpan.addEvent(decryptString(-63306810 - 30226, 63306810 + 13067, stringKey.toInt()))
        // Runs outside the EDT and receives the receiver scope of start rather than the context of
        // the EDT block that follows.
        projectSession.preloadServices(this)
        withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {
          preloadAndAttach(clientListener, lifetime, projectSession, solution)
        }
      }
    }
    catch (cancellationException: CancellationException) {
      // Cancellation is caught before the generic handler so a cancelled start does not mark the
      // span as an error. The finally block still ends the span.
      throw cancellationException
    }
    catch (throwable: Throwable) {
      // Every other failure flags the span with ERROR before propagating unchanged.
      startClientSessionSpan.setStatus(StatusCode.ERROR)
      throw throwable
    }
    finally {
      startClientSessionSpan.end()
    }
  }

  companion object {
    /**
     * Both arrays have eight slots indexed alike. This one holds unpacked pool entries, and
     * decryptedStrings caches the decoded result for the same slot.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls(8)
    private val decryptedStrings: Array<String?> = arrayOfNulls(8)

    init {
      // The first call returns the next free slot, so the second pool is stored right after the
      // first pool's entries.
      val index = unpackStrings("", 31, 50, 0)
      unpackStrings("", 37, 68, index)
    }

    // Splits a packed pool into length-prefixed chunks, unmasks each chunk and stores it from the given index on
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      var index = start
      var length = firstLength
      // Starts at -1 so the first increment lands on 0. Later increments step past each
      // length-prefix character.
      var offset = -1
      while (true) {
        offset++
        if (offset + length > packed.length) return index
        val chars = packed.substring(offset, offset + length).toCharArray()
        var i = 0
        do {
          // The mask cycles with period seven over the chunk's positions, and the caller's key is
          // xored into every mask.
          val mask = when (i % 7) {
            0 -> 87
            1 -> 41
            2 -> 75
            3 -> 55
            4 -> 67
            5 -> 73
            else -> 104
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        encryptedStrings[index++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return index
        }
        // The character right after a chunk gives the next chunk's length. For example, a prefix
        // with code 5 means the next five characters, starting one past the prefix, form the next
        // entry.
        length = packed[offset].code
      }
    }

    // Decodes a pooled string on first use and caches the result
    private fun decryptString(key: Int, seed: Int, salt: Int): String {
      // The slot is the low 16 bits of key xor salt xor a fixed constant. The same arguments
      // always reach the same slot, which is what lets the cache work.
      val index = (key xor salt xor 0xffffbc25.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        // An empty or missing slot yields an empty string, and nothing is cached for it.
        val chars = encryptedStrings.getOrNull(index)?.toCharArray() ?: return ""
        // The low byte of the first stored character picks a starting shift from this fixed table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 185
          1 -> 214
          2 -> 201
          3 -> 129
          4 -> 200
          5 -> 51
          6 -> 218
          7 -> 75
          8 -> 98
          9 -> 29
          10 -> 4
          11 -> 5
          12 -> 76
          13 -> 187
          14 -> 255
          15 -> 165
          16 -> 30
          17 -> 92
          18 -> 211
          19 -> 95
          20 -> 204
          21 -> 20
          22 -> 208
          23 -> 25
          24 -> 90
          25 -> 58
          26 -> 27
          27 -> 1
          28 -> 240
          29 -> 135
          30 -> 54
          31 -> 67
          32 -> 74
          33 -> 9
          34 -> 217
          35 -> 107
          36 -> 23
          37 -> 134
          38 -> 120
          39 -> 88
          40 -> 245
          41 -> 209
          42 -> 232
          43 -> 241
          44 -> 57
          45 -> 44
          46 -> 33
          47 -> 148
          48 -> 66
          49 -> 142
          50 -> 84
          51 -> 123
          52 -> 228
          53 -> 55
          54 -> 162
          55 -> 71
          56 -> 80
          57 -> 61
          58 -> 79
          59 -> 196
          60 -> 195
          61 -> 93
          62 -> 121
          63 -> 22
          64 -> 150
          65 -> 68
          66 -> 127
          67 -> 138
          68 -> 175
          69 -> 154
          70 -> 181
          71 -> 146
          72 -> 173
          73 -> 109
          74 -> 122
          75 -> 86
          76 -> 191
          77 -> 45
          78 -> 193
          79 -> 28
          80 -> 179
          81 -> 105
          82 -> 234
          83 -> 182
          84 -> 103
          85 -> 231
          86 -> 119
          87 -> 238
          88 -> 227
          89 -> 226
          90 -> 69
          91 -> 89
          92 -> 85
          93 -> 246
          94 -> 43
          95 -> 117
          96 -> 199
          97 -> 183
          98 -> 237
          99 -> 140
          100 -> 21
          101 -> 59
          102 -> 101
          103 -> 188
          104 -> 164
          105 -> 113
          106 -> 82
          107 -> 205
          108 -> 10
          109 -> 144
          110 -> 202
          111 -> 222
          112 -> 171
          113 -> 160
          114 -> 31
          115 -> 190
          116 -> 70
          117 -> 206
          118 -> 235
          119 -> 17
          120 -> 102
          121 -> 244
          122 -> 65
          123 -> 35
          124 -> 52
          125 -> 236
          126 -> 180
          127 -> 178
          128 -> 114
          129 -> 77
          130 -> 156
          131 -> 166
          132 -> 15
          133 -> 137
          134 -> 50
          135 -> 216
          136 -> 24
          137 -> 18
          138 -> 83
          139 -> 128
          140 -> 97
          141 -> 194
          142 -> 49
          143 -> 223
          144 -> 112
          145 -> 47
          146 -> 225
          147 -> 39
          148 -> 219
          149 -> 62
          150 -> 186
          151 -> 125
          152 -> 16
          153 -> 174
          154 -> 163
          155 -> 116
          156 -> 212
          157 -> 159
          158 -> 233
          159 -> 100
          160 -> 130
          161 -> 184
          162 -> 207
          163 -> 161
          164 -> 118
          165 -> 108
          166 -> 198
          167 -> 37
          168 -> 153
          169 -> 96
          170 -> 224
          171 -> 53
          172 -> 126
          173 -> 91
          174 -> 131
          175 -> 172
          176 -> 170
          177 -> 64
          178 -> 38
          179 -> 81
          180 -> 147
          181 -> 48
          182 -> 249
          183 -> 132
          184 -> 176
          185 -> 243
          186 -> 12
          187 -> 250
          188 -> 46
          189 -> 192
          190 -> 136
          191 -> 239
          192 -> 78
          193 -> 133
          194 -> 229
          195 -> 14
          196 -> 157
          197 -> 87
          198 -> 213
          199 -> 254
          200 -> 155
          201 -> 158
          202 -> 6
          203 -> 167
          204 -> 145
          205 -> 32
          206 -> 251
          207 -> 8
          208 -> 111
          209 -> 41
          210 -> 139
          211 -> 143
          212 -> 99
          213 -> 94
          214 -> 2
          215 -> 11
          216 -> 115
          217 -> 248
          218 -> 60
          219 -> 42
          220 -> 189
          221 -> 220
          222 -> 19
          223 -> 73
          224 -> 110
          225 -> 26
          226 -> 242
          227 -> 141
          228 -> 124
          229 -> 104
          230 -> 168
          231 -> 106
          232 -> 13
          233 -> 152
          234 -> 72
          235 -> 177
          236 -> 203
          237 -> 230
          238 -> 36
          239 -> 252
          240 -> 0
          241 -> 56
          242 -> 253
          243 -> 197
          244 -> 210
          245 -> 151
          246 -> 34
          247 -> 221
          248 -> 40
          249 -> 149
          250 -> 63
          251 -> 7
          252 -> 215
          253 -> 3
          254 -> 169
          else -> 247
        }
        val mixed = seed xor salt
        // The low byte of seed xor salt gives the even-position mask and the next byte gives the
        // odd one. Each is reduced by shift and wrapped into 0..255. For example, a byte of 10
        // with a shift of 30 gives -20, which wraps to 236.
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            // After each character, the mask for that parity is rotated right by three within
            // eight bits and then xored with the character just decoded. Each output therefore
            // depends on every earlier output of the same parity. For example, a mask of 0x01
            // rotates to 0x20 before the xor.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning and caching mean later calls with the same slot return at once without
        // decoding again.
        decryptedStrings[index] = String(chars).intern()
      }
      // The value is non-null here because the branch above either filled the slot or returned
      // early.
      return decryptedStrings[index]!!
    }
  }
}
