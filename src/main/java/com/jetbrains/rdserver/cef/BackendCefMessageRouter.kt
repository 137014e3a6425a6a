/*
 * Routes browser queries that arrive as RdCefQuery model objects through an ordered list of
 * registered handlers and turns the answer of the first handler that accepts into an
 * RdCefQueryResponse. handleQuery gives each handler a fresh CompletableCefQueryCallback and
 * suspends on the first one accepted, while pendingQueries records callbacks still waiting so that
 * removeHandler and cancelPending can cancel them. Log and cancel texts come from a masked string
 * table in the companion object: it is unpacked once when the class loads, and each slot is
 * decoded on first use and then cached. Debug messages are built only when debug logging is on.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

private val LOG = Logger.getInstance(BackendCefMessageRouter::class.java)

/**
 * Keeps its own handler registry and cancellation logic in process instead of relying on the base
 * router's bookkeeping.
 */
class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {
  companion object {
    /**
     * Filled once at class initialisation; the second unpack call starts writing at the index the
     * first call returned, so the blocks occupy consecutive slots.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(18).also { table ->
      val next = unpack(table, 0, "", 122, 7)
      unpack(table, next, "", 76, 17)
    }
    /**
     * Cache parallel to encodedStrings, indexed by the same slot, holding each entry once it has
     * been decoded.
     */
    private val decodedStrings = arrayOfNulls<String>(18)

    // Splits a packed block into length-prefixed entries and unmasks each of them
    private fun unpack(table: Array<String?>, start: Int, packed: String, key: Int, firstLength: Int): Int {
      // count is the next free table index and is what the method returns, so a later call can
      // continue after it.
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        // Stops when the remaining characters cannot hold an entry of the current length.
        if (position + length > packed.length) return count
        val chars = packed.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // The mask repeats every 7 characters of an entry and is combined with the block key by
          // xor before being applied.
          val mask = when (index % 7) {
            0 -> 11
            1 -> 71
            2 -> 18
            3 -> 71
            4 -> 119
            5 -> 75
            else -> 41
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) {
          return count
        }
        // After each entry, one character gives the length of the next entry; only the first
        // entry's length comes from firstLength.
        length = packed[position].code
        position++
      }
    }

    // Resolves an entry of the masked string table and caches the result
    private fun decode(index: Int, seed: Int, salt: Int): String {
      // The slot is the low 16 bits of index xor salt xor a constant, so callers pass index and
      // salt pairs that land inside the 18 slots.
      val slot = (index xor salt xor 0xffffa0fc.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        // A null table entry makes the method return an empty string without caching anything, so
        // the same slot is tried again on the next call.
        val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        // The low byte of the first masked character selects, through a fixed byte table, an
        // offset that is subtracted from both key bytes.
        val offset = when (chars[0].code and 0xff) {
          0 -> 129
          1 -> 100
          2 -> 81
          3 -> 150
          4 -> 152
          5 -> 120
          6 -> 209
          7 -> 144
          8 -> 178
          9 -> 17
          10 -> 254
          11 -> 74
          12 -> 5
          13 -> 118
          14 -> 153
          15 -> 182
          16 -> 250
          17 -> 95
          18 -> 142
          19 -> 104
          20 -> 37
          21 -> 163
          22 -> 13
          23 -> 19
          24 -> 162
          25 -> 70
          26 -> 86
          27 -> 227
          28 -> 27
          29 -> 235
          30 -> 45
          31 -> 132
          32 -> 236
          33 -> 242
          34 -> 239
          35 -> 21
          36 -> 202
          37 -> 217
          38 -> 145
          39 -> 31
          40 -> 251
          41 -> 35
          42 -> 32
          43 -> 41
          44 -> 240
          45 -> 60
          46 -> 79
          47 -> 11
          48 -> 216
          49 -> 53
          50 -> 199
          51 -> 175
          52 -> 14
          53 -> 119
          54 -> 89
          55 -> 117
          56 -> 64
          57 -> 40
          58 -> 112
          59 -> 38
          60 -> 76
          61 -> 87
          62 -> 103
          63 -> 234
          64 -> 91
          65 -> 93
          66 -> 131
          67 -> 2
          68 -> 213
          69 -> 58
          70 -> 20
          71 -> 184
          72 -> 253
          73 -> 252
          74 -> 154
          75 -> 221
          76 -> 169
          77 -> 207
          78 -> 179
          79 -> 36
          80 -> 30
          81 -> 65
          82 -> 193
          83 -> 96
          84 -> 219
          85 -> 46
          86 -> 43
          87 -> 241
          88 -> 69
          89 -> 78
          90 -> 28
          91 -> 187
          92 -> 149
          93 -> 54
          94 -> 80
          95 -> 110
          96 -> 115
          97 -> 183
          98 -> 122
          99 -> 84
          100 -> 114
          101 -> 168
          102 -> 167
          103 -> 214
          104 -> 134
          105 -> 218
          106 -> 166
          107 -> 137
          108 -> 61
          109 -> 51
          110 -> 121
          111 -> 146
          112 -> 212
          113 -> 140
          114 -> 194
          115 -> 68
          116 -> 191
          117 -> 233
          118 -> 16
          119 -> 229
          120 -> 56
          121 -> 125
          122 -> 155
          123 -> 25
          124 -> 247
          125 -> 248
          126 -> 59
          127 -> 63
          128 -> 22
          129 -> 231
          130 -> 127
          131 -> 108
          132 -> 160
          133 -> 245
          134 -> 203
          135 -> 49
          136 -> 141
          137 -> 88
          138 -> 156
          139 -> 106
          140 -> 72
          141 -> 185
          142 -> 0
          143 -> 3
          144 -> 172
          145 -> 77
          146 -> 136
          147 -> 47
          148 -> 237
          149 -> 174
          150 -> 102
          151 -> 176
          152 -> 57
          153 -> 62
          154 -> 225
          155 -> 116
          156 -> 85
          157 -> 4
          158 -> 50
          159 -> 158
          160 -> 109
          161 -> 190
          162 -> 83
          163 -> 6
          164 -> 82
          165 -> 164
          166 -> 90
          167 -> 10
          168 -> 205
          169 -> 123
          170 -> 44
          171 -> 244
          172 -> 55
          173 -> 143
          174 -> 99
          175 -> 204
          176 -> 180
          177 -> 15
          178 -> 105
          179 -> 224
          180 -> 126
          181 -> 94
          182 -> 75
          183 -> 215
          184 -> 228
          185 -> 67
          186 -> 12
          187 -> 206
          188 -> 130
          189 -> 23
          190 -> 159
          191 -> 195
          192 -> 230
          193 -> 196
          194 -> 71
          195 -> 124
          196 -> 246
          197 -> 101
          198 -> 181
          199 -> 138
          200 -> 243
          201 -> 52
          202 -> 73
          203 -> 7
          204 -> 188
          205 -> 133
          206 -> 157
          207 -> 107
          208 -> 139
          209 -> 147
          210 -> 34
          211 -> 111
          212 -> 24
          213 -> 192
          214 -> 211
          215 -> 232
          216 -> 26
          217 -> 222
          218 -> 48
          219 -> 29
          220 -> 171
          221 -> 128
          222 -> 18
          223 -> 42
          224 -> 165
          225 -> 148
          226 -> 66
          227 -> 238
          228 -> 186
          229 -> 92
          230 -> 135
          231 -> 197
          232 -> 113
          233 -> 173
          234 -> 220
          235 -> 170
          236 -> 255
          237 -> 177
          238 -> 208
          239 -> 9
          240 -> 200
          241 -> 189
          242 -> 198
          243 -> 33
          244 -> 8
          245 -> 201
          246 -> 161
          247 -> 249
          248 -> 210
          249 -> 98
          250 -> 39
          251 -> 223
          252 -> 97
          253 -> 1
          254 -> 151
          else -> 226
        }
        // Both key bytes come from seed xor salt: the low byte for even positions and the second
        // byte for odd ones. For example, a low byte of 10 with an offset of 20 gives -10, which
        // wraps to 246.
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each keep their own running key. After each character the key is
        // rotated right by 3 within a byte and xored with the just-decoded character, so every
        // output depends on all earlier characters of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls for this slot return the cached interned string without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  // A copy-on-write list lets handleQuery iterate over a snapshot while handlers are added or
  // removed concurrently.
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  // Guarded by synchronizing on itself. A handler can have several callbacks in flight at once,
  // one for each accepted query.
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  override fun dispose() {
    // nothing to release
  }

  // With first set, the handler goes to the front and is asked before every earlier handler.
  // Duplicates are not checked, and the result is always true.
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) {
      handlers.add(0, handler)
    }
    else {
      handlers.add(handler)
    }
    return true
  }

  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    // Only the first occurrence of the handler leaves the list; its pending callbacks are
    // cancelled only if something was actually removed.
    val handlerRemoved = handlers.remove(handler)
    if (handlerRemoved) {
      synchronized(pendingQueries) {
        pendingQueries[handler].forEach {
          it.cancel(decode(-1936034970 - 12757, -1936034970 - -136, 114273835934062L.toInt()))
        }
      }
    }
    return handlerRemoved
  }

  // A null browser or null handler matches everything, so passing two nulls cancels every pending
  // callback.
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      for (entry in pendingQueries.entrySet()) {
        // The expression yields the callbacks of a matching handler or null, and the continue
        // skips handlers that do not match.
        for (callback in (if (handler == null || handler == entry.key) {
          entry.value
        }
        else null) ?: continue) {
          if (browser == null || browser == callback.browser) {
            callback.cancel(decode(-1815843780 - 4139, -1815843780 - -4660, 113917233462507L.toInt()))
          }
        }
      }
    }
  }

  // Handlers are asked in list order; the first whose onQuery returns true owns the query and the
  // rest are never consulted.
  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) {
      decode(726521010 + 20639, 726521010 + 30589, 96859375895974L.toInt()) + query.persistent +
      decode(726521010 + 20644, -726521010 + -(-24261).toChar().code, 96859375895974L.toInt()) + query.request
    }
    val frame = fromModel(query.frame)

    for (handler in handlers) {
      // Each handler gets its own callback, so a callback handed to a handler that declines is
      // simply dropped.
      val callback = CompletableCefQueryCallback(browser)
      if (handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
        log(browser, query) { decode(1245165000 - 24850, 1245165000 - 26018, 113119603520583L.toInt()) + handler }
        synchronized(pendingQueries) {
          // The callback is registered before awaiting, so removeHandler and cancelPending can
          // reach it while this coroutine is suspended.
          pendingQueries.putValue(handler, callback)
        }
        val response = try {
          callback.await()
        }
        catch (e: CancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) {
            decode(210629490 - (-20157).toChar().code, 210629490 - (-19629).toChar().code, 34655880536797L.toInt())
          }
          throw e
        }
        catch (e: OurCancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) {
            decode(2072609910 + (-32123).toChar().code, 2072609910 + (-17406).toChar().code, 5190542796296L.toInt()) +
            e.message
          }
          return RdCefQueryFailure(-1, e.message)
        }
        finally {
          synchronized(pendingQueries) {
            pendingQueries.remove(handler, callback)
          }
        }
        log(browser, query) {
          decode(511828350 + 16688, -511828350 + -(-26248).toChar().code, 62091830329922L.toInt()) + response
        }
        return response
      }
    }

    // Reached only when no handler accepted the query; the failure carries code -1 and no message.
    log(browser, query) { decode(102758880 + 1803, 102758880 + 22784, 22149043560454L.toInt()) }
    return RdCefQueryFailure(-1, null)
  }

  private fun log(
    browser: CefBrowser,
    query: RdCefQuery,
    messageProvider: () -> String,
  ) {
    // The message lambda, along with any string decoding inside it, runs only when debug logging
    // is enabled.
    if (LOG.isDebugEnabled) {
      val browserId = browser.identifier
      val queryId = query.queryId
      val message = messageProvider()
      // Each line puts the browser identifier and the query id ahead of the message, separated by
      // decoded strings.
      LOG.debug(decode(1060487370 - 15990, -1060487370 - -6986, 124351127626400L.toInt()) + browserId +
                decode(1060487370 - 15989, -1060487370 - -7931, 124351127626400L.toInt()) + queryId +
                decode(1060487370 - 15988, -1060487370 - -13623, 124351127626400L.toInt()) + message)
    }
  }
}
