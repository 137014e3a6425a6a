/*
 * Watches a bound LuxComponentAdapter and acts when draw operations pile up without a flush. Each
 * inspect pass compares now against lastFlushTime, which callers move forward through notifyFlush,
 * and checks the adapter's collected operation count. A stale pass can log a warning, repair the
 * window's RepaintManager state, buffer strategy, vsync request and a root pane field, and force a
 * flush. Switches, the check interval and the first delay come from system properties read once in
 * the companion init. Each pass re-queues itself on the inherited Alarm until the alarm is
 * disposed.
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
 * The alarm is tied to adapter.disposable, so disposing the adapter also disposes this alarm and
 * ends the self-rescheduling loop in inspect.
 */
class LuxFlushAwareAlarm(private val adapter: LuxComponentAdapter) : Alarm(adapter.disposable) {
    /**
     * Starts at construction time, so the first pass measures from creation. For example, with no
     * notifyFlush call before the first pass at 2000 ms, msSinceFlush is about 2000, which is over
     * the default 100 ms interval.
     */
    private var lastFlushTime: Instant = Instant.now()

    companion object {
        // Encrypted string table; entries are decoded on first use by decryptString
        private val encryptedStrings: Array<String?> = unpackStrings()
        // Lazy cache parallel to encryptedStrings with the same 40 slots; decryptString fills a
        // slot on first request and returns the cached string afterwards.
        private val decryptedStrings: Array<String?> = arrayOfNulls(40)

        private val FLUSH_AWARE_ENABLED_KEY: String
        private val FLUSH_AWARE_INFORM_KEY: String
        private val FLUSH_AWARE_INTERVAL_KEY: String
        private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY: String
        private val FLUSH_AWARE_FORCE_FLUSH_KEY: String
        private val FLUSH_AWARE_AUTO_RECOVERY_KEY: String

        // All six settings are read once when the class loads, so changing the system properties
        // later has no effect on alarms already running or created afterwards.
        private val flushAwareEnabled: Boolean
        private val flushAwareInformEnabled: Boolean
        private val flushAwareIntervalMs: Int
        private val flushAwareFirstFlushDelayMs: Int
        private val flushAwareForceFlush: Boolean
        private val flushAwareAutoRecovery: Boolean

        private val logger: Logger

        init {
            // toInt keeps only the low 32 bits of the literal; the same seed must be passed to
            // every decryptString call in this block so that the index and keys line up.
            val seed = 67297973069527L.toInt()
            FLUSH_AWARE_ENABLED_KEY = decryptString(130511820, -130513491, seed)
            FLUSH_AWARE_INFORM_KEY = decryptString(130511821, -130484226, seed)
            FLUSH_AWARE_INTERVAL_KEY = decryptString(130511818, 130488330, seed)
            FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decryptString(130511819, 130496133, seed)
            FLUSH_AWARE_FORCE_FLUSH_KEY = decryptString(130511816, -130488679, seed)
            FLUSH_AWARE_AUTO_RECOVERY_KEY = decryptString(130511817, 130499909, seed)

            // Boolean switches default to true when the property is absent
            flushAwareEnabled = System.getProperty(
                decryptString(130545720 - (-31677).toChar().code, -130545720 - -(-16774).toChar().code, seed)
            )?.toBoolean() ?: true
            // Gates only the warning in inspect; auto-recovery and force flush are controlled
            // separately.
            flushAwareInformEnabled = System.getProperty(
                decryptString(130545720 - (-31674).toChar().code, -130545720 - -(-9342).toChar().code, seed)
            )?.toBoolean() ?: true
            // toIntOrNull makes a missing or non-numeric property fall back to 100 ms. This value
            // is both the staleness threshold and the rescheduling delay.
            flushAwareIntervalMs = System.getProperty(
                decryptString(130545720 - (-31675).toChar().code, -130545720 - -(-14073).toChar().code, seed)
            )?.toIntOrNull() ?: 100
            // Delay before the very first inspect pass; it also falls back to 2000 when the
            // property is missing or not an integer.
            flushAwareFirstFlushDelayMs = System.getProperty(
                decryptString(130545720 - (-31672).toChar().code, -130545720 - -(-15887).toChar().code, seed)
            )?.toIntOrNull() ?: 2000
            // When true, a stale pass ends with adapter.flush() and the warning gets an extra
            // trailing fragment.
            flushAwareForceFlush = System.getProperty(
                decryptString(130545720 - (-31673).toChar().code, -130545720 - -(-32134).toChar().code, seed)
            )?.toBoolean() ?: true
            // When true, a stale pass runs the four repair steps in inspect before any forced
            // flush.
            flushAwareAutoRecovery = System.getProperty(
                decryptString(130545720 - (-31638).toChar().code, -130545720 - -(-26169).toChar().code, seed)
            )?.toBoolean() ?: true

            // Assigned last, after every decryptString call, because logger is declared after the
            // settings and is not used during unpacking.
            logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)
        }

        private fun showDocumentation(): Any? = null

        // Two blocks with different first lengths and keys write into one 40-slot array. The count
        // returned by the first block is where the second block starts writing, so the two blocks
        // never overlap.
        private fun unpackStrings(): Array<String?> {
            val result = arrayOfNulls<String>(40)
            val count = unpackBlock("", 7, 113, result, 0)
            unpackBlock("", 25, 71, result, count)
            return result
        }

        // Each segment is preceded by its length (the first length is given); chars are XOR-ed with the key
        private fun unpackBlock(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            // count is the next free slot in out and is returned so a following block can continue
            // from it.
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                // Stops without writing when the remaining input is shorter than the expected
                // segment, so a trailing fragment is dropped.
                if (pos + length > packed.length) return count
                val chars = packed.substring(pos, pos + length).toCharArray()
                for (j in chars.indices) {
                    // The mask cycles through seven fixed values by position within the segment,
                    // restarting at 0 for each segment.
                    val mask = when (j % 7) {
                        0 -> 60
                        1 -> 91
                        2 -> 1
                        3 -> 103
                        4 -> 40
                        5 -> 35
                        else -> 9
                    }
                    // Each char is XOR-ed with key XOR mask; the mask restarts at 0 for every
                    // segment.
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                }
                // Interning makes equal decoded strings share one instance.
                out[count++] = String(chars).intern()
                pos += length
                // Reaching the end exactly after a segment ends the block; otherwise the next char
                // is a length prefix.
                if (pos >= packed.length) {
                    return count
                }
                // The length prefix is one char whose code is the next segment's length. For
                // example, with firstLength 7 the first segment spans chars 0 to 6, packed[7]
                // holds the next length, and reading continues at 8.
                length = packed[pos].code
                pos++
            }
        }

        // Returns the decoded string for a slot chosen from id and seed, decoding it only on first
        // use and caching it in decryptedStrings. salt only affects the two starting keys.
        private fun decryptString(id: Int, salt: Int, seed: Int): String {
            // The slot comes from id XOR seed XOR 0x1539 kept to 16 bits. This is why each caller
            // passes the same seed that goes with its ids.
            val index = (id xor seed xor 0x1539) and 0xffff
            if (decryptedStrings[index] == null) {
                // An empty or unfilled slot yields "" and nothing is cached, so the next call for
                // that slot tries again.
                val cArray = encryptedStrings.getOrNull(index)?.toCharArray() ?: return ""
                // The low byte of the first stored char selects a value from the fixed 256-entry
                // substitution table below; that value is subtracted from both starting keys.
                val value: Int = cArray[0].code and 255
                val i6: Int = when (value) {
                    0 -> 194
                    1 -> 126
                    2 -> 19
                    3 -> 202
                    4 -> 190
                    5 -> 94
                    6 -> 209
                    7 -> 80
                    8 -> 61
                    9 -> 106
                    10 -> 28
                    11 -> 177
                    12 -> 241
                    13 -> 196
                    14 -> 214
                    15 -> 231
                    16 -> 131
                    17 -> 77
                    18 -> 105
                    19 -> 236
                    20 -> 153
                    21 -> 162
                    22 -> 107
                    23 -> 160
                    24 -> 192
                    25 -> 136
                    26 -> 175
                    27 -> 234
                    28 -> 113
                    29 -> 9
                    30 -> 12
                    31 -> 121
                    32 -> 6
                    33 -> 132
                    34 -> 20
                    35 -> 23
                    36 -> 128
                    37 -> 182
                    38 -> 156
                    39 -> 72
                    40 -> 13
                    41 -> 246
                    42 -> 155
                    43 -> 143
                    44 -> 60
                    45 -> 55
                    46 -> 100
                    47 -> 235
                    48 -> 245
                    49 -> 17
                    50 -> 103
                    51 -> 124
                    52 -> 7
                    53 -> 109
                    54 -> 170
                    55 -> 249
                    56 -> 98
                    57 -> 122
                    58 -> 101
                    59 -> 127
                    60 -> 251
                    61 -> 154
                    62 -> 4
                    63 -> 179
                    64 -> 93
                    65 -> 90
                    66 -> 225
                    67 -> 102
                    68 -> 198
                    69 -> 0
                    70 -> 144
                    71 -> 115
                    72 -> 15
                    73 -> 159
                    74 -> 14
                    75 -> 255
                    76 -> 141
                    77 -> 220
                    78 -> 212
                    79 -> 70
                    80 -> 227
                    81 -> 181
                    82 -> 164
                    83 -> 186
                    84 -> 59
                    85 -> 148
                    86 -> 38
                    87 -> 137
                    88 -> 150
                    89 -> 226
                    90 -> 56
                    91 -> 223
                    92 -> 104
                    93 -> 221
                    94 -> 250
                    95 -> 64
                    96 -> 99
                    97 -> 37
                    98 -> 36
                    99 -> 230
                    100 -> 33
                    101 -> 199
                    102 -> 71
                    103 -> 183
                    104 -> 58
                    105 -> 89
                    106 -> 129
                    107 -> 18
                    108 -> 252
                    109 -> 73
                    110 -> 111
                    111 -> 35
                    112 -> 66
                    113 -> 206
                    114 -> 5
                    115 -> 248
                    116 -> 46
                    117 -> 95
                    118 -> 43
                    119 -> 161
                    120 -> 146
                    121 -> 26
                    122 -> 30
                    123 -> 163
                    124 -> 254
                    125 -> 138
                    126 -> 79
                    127 -> 2
                    128 -> 191
                    129 -> 110
                    130 -> 48
                    131 -> 197
                    132 -> 237
                    133 -> 193
                    134 -> 200
                    135 -> 238
                    136 -> 134
                    137 -> 217
                    138 -> 44
                    139 -> 178
                    140 -> 167
                    141 -> 3
                    142 -> 222
                    143 -> 173
                    144 -> 228
                    145 -> 112
                    146 -> 239
                    147 -> 85
                    148 -> 24
                    149 -> 34
                    150 -> 84
                    151 -> 232
                    152 -> 169
                    153 -> 92
                    154 -> 157
                    155 -> 108
                    156 -> 32
                    157 -> 68
                    158 -> 16
                    159 -> 83
                    160 -> 174
                    161 -> 120
                    162 -> 69
                    163 -> 42
                    164 -> 21
                    165 -> 39
                    166 -> 8
                    167 -> 40
                    168 -> 211
                    169 -> 31
                    170 -> 25
                    171 -> 158
                    172 -> 165
                    173 -> 27
                    174 -> 81
                    175 -> 57
                    176 -> 171
                    177 -> 97
                    178 -> 50
                    179 -> 240
                    180 -> 149
                    181 -> 201
                    182 -> 49
                    183 -> 125
                    184 -> 78
                    185 -> 62
                    186 -> 117
                    187 -> 166
                    188 -> 242
                    189 -> 53
                    190 -> 216
                    191 -> 145
                    192 -> 180
                    193 -> 76
                    194 -> 41
                    195 -> 88
                    196 -> 219
                    197 -> 233
                    198 -> 204
                    199 -> 151
                    200 -> 176
                    201 -> 52
                    202 -> 244
                    203 -> 116
                    204 -> 123
                    205 -> 91
                    206 -> 208
                    207 -> 203
                    208 -> 213
                    209 -> 207
                    210 -> 205
                    211 -> 11
                    212 -> 65
                    213 -> 29
                    214 -> 54
                    215 -> 152
                    216 -> 185
                    217 -> 195
                    218 -> 130
                    219 -> 210
                    220 -> 22
                    221 -> 189
                    222 -> 139
                    223 -> 184
                    224 -> 87
                    225 -> 51
                    226 -> 229
                    227 -> 63
                    228 -> 114
                    229 -> 133
                    230 -> 142
                    231 -> 10
                    232 -> 135
                    233 -> 67
                    234 -> 1
                    235 -> 147
                    236 -> 243
                    237 -> 253
                    238 -> 140
                    239 -> 74
                    240 -> 215
                    241 -> 247
                    242 -> 168
                    243 -> 82
                    244 -> 187
                    245 -> 172
                    246 -> 45
                    247 -> 118
                    248 -> 75
                    249 -> 47
                    250 -> 224
                    251 -> 86
                    252 -> 96
                    253 -> 188
                    254 -> 119
                    else -> 218
                }
                // The starting keys come from salt XOR seed: bits 0 to 7 give the even key and
                // bits 8 to 15 give the odd key.
                val mixed = salt xor seed
                // Subtraction wraps into 0 to 255. For example, a low byte of 10 with a table
                // value of 30 gives -20, which becomes 236.
                var evenKey = (mixed and 255) - i6
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 65535) ushr 8) - i6
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Chars at even and odd positions use separate rolling keys, so each position's
                // key depends only on earlier chars of the same parity.
                for (j in cArray.indices) {
                    if (j % 2 == 0) {
                        cArray[j] = (cArray[j].code xor evenKey).toChar()
                        // After decoding, the key is rotated right by 3 within 8 bits and XOR-ed
                        // with the decoded char. Each step therefore depends on the plain text
                        // decoded so far at that parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor cArray[j].code) and 255
                    } else {
                        cArray[j] = (cArray[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor cArray[j].code) and 255
                    }
                }
                // The decoded result is interned and cached, so later calls with the same id and
                // seed skip decoding entirely.
                decryptedStrings[index] = String(cArray).intern()
            }
            return decryptedStrings[index]!!
        }
    }

    init {
        // The first inspect pass is queued only when the enabled switch is on. After that, inspect
        // keeps itself running through its own schedule call at the end.
        if (showDocumentation() == null && flushAwareEnabled) {
            schedule(flushAwareFirstFlushDelayMs)
        }
    }

    /**
     * Must be called whenever the adapter flushes. Otherwise msSinceFlush keeps growing and every
     * pass with pending operations counts as stale.
     */
    fun notifyFlush() {
        lastFlushTime = Instant.now()
    }

    /**
     * One periodic check. It measures the time since the last notifyFlush and acts only when the
     * adapter is bound, has at least one collected draw operation, and the gap exceeds the
     * interval. It then reschedules itself unless disposed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun inspect() {
        // This pass uses its own seed for all of its decryptString calls; the ids below are
        // computed against it.
        val seed = 140056174593537L.toInt()
        val flag = showDocumentation()
        val now = Instant.now()
        // Millisecond gap from the last notifyFlush. For example, a last flush 250 ms ago with the
        // default interval of 100 counts as stale if operations > 0.
        val msSinceFlush = now.toEpochMilli() - lastFlushTime.toEpochMilli()
        // Read before the condition check, so the count used in the check and in the warning is
        // the same snapshot.
        val operations = adapter.drawOperationsCollected()
        if (flag != null) {
            if (!adapter.isBound) {
                schedule(flushAwareIntervalMs)
            }
            return
        }
        // The comparison is strict: a gap of exactly flushAwareIntervalMs is not stale.
        if (adapter.isBound && operations > 0 && msSinceFlush > flushAwareIntervalMs) {
            val window = adapter.window
            // Precondition: the adapter's window must implement RootPaneContainer, or this cast
            // throws and the pass ends before rescheduling.
            val rootPaneContainer = window as RootPaneContainer
            val rootPane = rootPaneContainer.rootPane
            // currentManager(window) picks the RepaintManager for this window's component tree.
            // The !! throws if it returns null.
            val rm = RepaintManager.currentManager(window)!!
            // Reads a named property of the RepaintManager through Kotlin reflection after making
            // it accessible. If the property is absent or its value is null, managerFieldValue is
            // null and the !! below throws.
            val managerPropertyName =
                decryptString(1586078070 - (-29124).toChar().code, 1586078070 - (-29955).toChar().code, seed)
            val managerFieldValue: Any? =
                (rm::class.memberProperties.find { x -> x.name == managerPropertyName } as? KProperty1<Any, *>)
                    ?.apply { isAccessible = true }?.get(rm)
            // Only the simple class name after the last dot is kept, both for the log and for the
            // comparison in the recovery step.
            val managerFieldClassName = managerFieldValue!!.javaClass.name.split(".").last()
            // Captured before recovery, so the warning shows the state found, not the state after
            // repair.
            val bs = window.bufferStrategy
            val vsyncRequested = SwingUtilities3.isVsyncRequested(window)
            // Null when there is no root pane, when no property of that name exists, or when its
            // value is not a Boolean. Recovery below acts only on an explicit false.
            val rootPaneFlag = rootPane?.let { pane ->
                val panePropertyName = decryptString(
                    1586078070 - (-29126).toChar().code,
                    1586078070 - 32616,
                    seed
                )
                (pane::class.memberProperties.find { x -> x.name == panePropertyName } as? KProperty1<Any, *>)
                    ?.apply { isAccessible = true }?.get(pane) as? Boolean
            }
            // The warning is built from fixed fragments around msSinceFlush, the operation count,
            // the manager class name, the buffer strategy, the vsync flag and the root pane flag.
            // trimIndent then strips the common leading whitespace.
            if (flushAwareInformEnabled) {
                // Empty when force flush is off, so the warning text differs depending on whether
                // a flush will follow.
                val trailing = if (!flushAwareForceFlush) "" else
                    decryptString(1586078070 - (-29127).toChar().code, 1586078070 - (-30064).toChar().code, seed)
                logger.warn(
                    (decryptString(1586078070 - (-29128).toChar().code, -1586078070 - -17577, seed) + msSinceFlush
                            + decryptString(1586078070 - (-29129).toChar().code, -1586078070 - -(-25724).toChar().code, seed)
                            + operations
                            + decryptString(1586078070 - (-29114).toChar().code, 1586078070 - 14070, seed)
                            + trailing
                            + decryptString(1586078070 - (-29115).toChar().code, 1586078070 - (-30710).toChar().code, seed)
                            + managerFieldClassName
                            + decryptString(1586078070 - (-29116).toChar().code, 1586078070 - 28045, seed)
                            + bs
                            + decryptString(1586078070 - (-29117).toChar().code, -1586078070 - -13982, seed)
                            + vsyncRequested
                            + decryptString(1586078070 - (-29118).toChar().code, 1586078070 - 13777, seed)
                            + rootPaneFlag
                            + decryptString(1586078070 - (-29119).toChar().code, 1586078070 - 16456, seed)).trimIndent()
                )
            }
            if (flushAwareAutoRecovery) {
                logger.info(decryptString(1586078070 - (-29120).toChar().code, -1586078070 - -9848, seed))

                logger.info(decryptString(1586078070 - (-29121).toChar().code, -1586078070 - -15773, seed))
                // Replaces the manager's field only when the current value's simple class name
                // differs from the expected name. The new value is built from a class loaded by
                // name through its no-arg constructor, made accessible first, and stored with
                // setField.
                if (managerFieldClassName != decryptString(1586078070 - (-29106).toChar().code, -1586078070 - -25010, seed)) {
                    logger.info(decryptString(1586078070 - (-29107).toChar().code, -1586078070 - -(-24334).toChar().code, seed))
                    val instance =
                        Class.forName(decryptString(1586078070 - (-29108).toChar().code, -1586078070 - -32615, seed))
                            .getDeclaredConstructor()
                            .apply { setAccessible(true) }.newInstance()
                    setField(
                        rm,
                        decryptString(1586078070 - (-29109).toChar().code, 1586078070 - 18862, seed), instance
                    )
                }

                logger.info(decryptString(1586078070 - (-29110).toChar().code, -1586078070 - -17223, seed))
                // A window without a buffer strategy gets one with two buffers.
                if (bs == null) {
                    logger.info(decryptString(1586078070 - (-29111).toChar().code, 1586078070 - (-27256).toChar().code, seed))
                    window.createBufferStrategy(2)
                }

                logger.info(decryptString(1586078070 - (-29112).toChar().code, -1586078070 - -31706, seed))
                // Turns on the vsync request for the window only when it was not already
                // requested, using the value captured before this pass.
                if (!vsyncRequested) {
                    logger.info(decryptString(1586078070 - (-29113).toChar().code, 1586078070 - (-27730).toChar().code, seed))
                    SwingUtilities3.setVsyncRequested(window, true)
                }

                logger.info(decryptString(1586078070 - (-29098).toChar().code, 1586078070 - (-30464).toChar().code, seed))
                // The comparison with false excludes null, so a missing root pane or unreadable
                // property is left alone.
                if (rootPaneFlag == false) {
                    logger.info(decryptString(1586078070 - (-29099).toChar().code, 1586078070 - 24158, seed))
                    setField(rootPane, decryptString(1586078070 - (-29100).toChar().code, 1586078070 - 23751, seed), true)
                }
            }
            // Runs after recovery, so the flush uses the repaired manager, buffer strategy and
            // vsync setting.
            if (flushAwareForceFlush) {
                adapter.flush()
            }
        }
        // The reschedule is outside the stale check, so quiet passes also keep the loop going at
        // flushAwareIntervalMs until the alarm is disposed.
        if (!isDisposed) {
            schedule(flushAwareIntervalMs)
        }
    }

    /**
     * ModalityState.any() lets queued passes run even while a modal dialog is open.
     */
    private fun schedule(delay: Int) {
        addRequest({ inspect() }, delay, ModalityState.any())
    }
}
