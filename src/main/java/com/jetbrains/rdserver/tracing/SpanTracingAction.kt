/*
 * Opens a traced connection attempt for a session and, if a wire arrives within a timeout, starts
 * the session on it. run() first starts and ends a marker span, then opens a main span that is
 * made current for the whole attempt. ConnectionAttempt runs inside withTimeoutOrNull on a
 * lifetime nested in the class lifetime. A null result only logs a warning naming the transport
 * and session, while a wire goes to sessionHost with the EDT scheduler. Span names and log text
 * come from decrypt, which reads the table built in init and caches results in decoded.
 */
package com.jetbrains.rdserver.tracing

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.u.h.k
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal class SpanTracingAction(
    val lifetime: Lifetime,
    private val transport: TransportType,
    private val sessionName: String,
    val sessionHost: SessionHost,
    private val isGuest: Boolean,
    private val connectionConfig: com.intellij.platform.split.connection.h.u.u.h
) {
    private val tracer = TelemetryManager.getTracer(RDCT)
    suspend fun run() {
        // The same name serves the main span and, with a suffix appended, the marker span that is
        // started and ended at once on the next line.
        val spanName = decrypt(-794939550 - 31844, 794939550 + 39333, KEY.toInt())
        tracer.spanBuilder(spanName + decrypt(-794939550 - 31843, 794939550 + 39590, KEY.toInt())).startSpan().end()
        val span = tracer.spanBuilder(spanName)
            .startSpan()
        try {
            span.makeCurrent().use {
                // Nested in the class lifetime, so terminating that lifetime also terminates this
                // attempt's.
                val connectAttemptLifetime = lifetime.createNested()
                // When the timeout elapses, withTimeoutOrNull yields null instead of throwing,
                // which leads to the warning branch below.
                val wire = withTimeoutOrNull(k.Y.h().N()) {
                    ConnectionAttempt(connectionConfig, connectAttemptLifetime)
                }
                if (wire == null) {
                    ConnectionLog.logger().warn(
                        decrypt(-794939550 - 31848, -794939550 - 20660, KEY.toInt()) + transport +
                            decrypt(-794939550 - 31847, 794939550 + 28596, KEY.toInt()) + sessionName +
                            decrypt(-794939550 - 31850, 794939550 + 15482, KEY.toInt())
                    )
                } else {
                    // The session is bound to the outer lifetime, not to connectAttemptLifetime.
                    sessionHost.startSession(lifetime, wire, EdtScheduler, isGuest)
                }
            }
        }
        catch (e : CancellationException) {
            // Cancellation is rethrown here so it skips the next catch, which would otherwise mark
            // the span as ERROR.
            throw e
        }
        catch (e : Throwable) {
            // Any other failure is recorded on the span before it propagates.
            span.setStatus(StatusCode.ERROR)
            throw e
        }
        finally {
            // Runs on every exit path, including cancellation, so the span is always ended.
            span.end()
        }
    }

    companion object {
        /**
         * Passed to decrypt through toInt(), so only its low 32 bits are used.
         */
        private const val KEY = 25713174224164L

        /**
         * Cycled with index % 7, so the eighth character reuses the first key.
         */
        private val POSITION_KEYS = intArrayOf(51, 33, 95, 100, 92, 38, 96)

        /**
         * Holds 256 entries, so any value masked with 0xff indexes it safely.
         */
        private val SHIFT_TABLE = intArrayOf(
            226, 120, 122, 248, 90, 118, 154, 65, 10, 78,
            77, 219, 7, 217, 191, 109, 177, 128, 169, 250,
            34, 216, 204, 188, 44, 133, 13, 223, 228, 229,
            166, 55, 199, 73, 82, 170, 137, 236, 80, 129,
            175, 225, 243, 112, 240, 3, 17, 9, 20, 50,
            96, 89, 114, 221, 33, 159, 12, 27, 151, 162,
            41, 136, 15, 105, 121, 193, 0, 164, 167, 51,
            39, 79, 60, 63, 59, 238, 31, 64, 52, 220,
            206, 54, 14, 53, 56, 117, 93, 106, 203, 194,
            201, 40, 32, 87, 207, 139, 138, 85, 123, 205,
            153, 126, 62, 215, 71, 178, 127, 36, 5, 142,
            157, 69, 22, 161, 141, 26, 202, 144, 130, 152,
            230, 148, 214, 99, 67, 249, 76, 189, 235, 68,
            242, 48, 181, 251, 180, 155, 244, 1, 208, 37,
            134, 233, 111, 252, 156, 72, 165, 104, 179, 246,
            209, 81, 94, 47, 168, 21, 86, 116, 190, 158,
            131, 172, 29, 239, 102, 125, 42, 146, 70, 197,
            245, 210, 218, 108, 11, 100, 18, 237, 184, 74,
            58, 45, 35, 135, 222, 149, 110, 6, 4, 75,
            84, 97, 119, 150, 92, 255, 247, 147, 241, 25,
            8, 107, 57, 174, 124, 101, 140, 182, 198, 171,
            192, 196, 103, 195, 231, 173, 143, 113, 49, 91,
            16, 88, 30, 253, 186, 227, 212, 61, 145, 115,
            95, 234, 83, 176, 213, 43, 232, 160, 132, 38,
            185, 224, 28, 46, 211, 19, 187, 200, 183, 24,
            23, 2, 66, 163, 254, 98
        )

        private val encoded = arrayOfNulls<String>(8)
        private val decoded = arrayOfNulls<String>(8)

        init {
            var count = 0
            // Each block holds length-prefixed entries, the first entry's length is given separately
            for ((data, firstLength, xorKey) in listOf(Triple("", 33, 127), Triple("", 20, 72))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    // Stops before reading an entry that would run past the end of the data.
                    if (pos + length > data.length) break
                    val chars = data.substring(pos, pos + length).toCharArray()
                    for (index in chars.indices) {
                        // For example, index 8 in the first block uses POSITION_KEYS[1] = 33, so
                        // that character is XORed with 127 xor 33 = 94.
                        chars[index] = (chars[index].code xor (xorKey xor POSITION_KEYS[index % 7])).toChar()
                    }
                    encoded[count++] = String(chars).intern()
                    pos += length
                    if (pos < data.length) {
                        // The character after each entry gives the length of the next entry and is
                        // skipped.
                        length = data[pos].code
                        pos++
                    } else {
                        break
                    }
                }
            }
        }

        // Decodes a packed string constant and caches the result
        private fun decrypt(selector: Int, seed: Int, key: Int): String {
            val index = (selector xor key xor 0x2fda) and 0xffff
            decoded[index]?.let { return it }
            val chars = encoded.getOrNull(index)?.toCharArray() ?: return ""
            val shift = SHIFT_TABLE[chars[0].code and 0xff]
            val mixed = seed xor key
            // Takes the low byte of seed xor key minus the shift, wrapped into 0..255: a low byte
            // of 10 with a shift of 20 gives -10 + 256 = 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // Same as evenKey, but taken from the second byte; it decodes the odd positions.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (pos in chars.indices) {
                if (pos % 2 == 0) {
                    chars[pos] = (chars[pos].code xor evenKey).toChar()
                    // Rotates the key right by 3 within a byte, then XORs in the decoded
                    // character, so each even position depends on the earlier ones. For example, a
                    // key of 1 becomes 32 before the XOR.
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[pos].code) and 0xff
                } else {
                    chars[pos] = (chars[pos].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[pos].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // Later calls with the same slot return this cached string without decoding again.
            decoded[index] = result
            return result
        }
    }
}
