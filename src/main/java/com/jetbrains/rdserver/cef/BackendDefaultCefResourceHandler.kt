/*
 * Serves embedded-browser resource requests by fetching each URL through a java.net connection.
 * processRequest opens the connection, copies the headers and any POST body, and tells CEF to
 * continue. getResponseHeaders then reports the status, MIME type and length from that same
 * connection, readResponse streams the body in chunks, and cancel closes the stream. The
 * connection field is the shared state, so the later callbacks depend on processRequest having
 * assigned it. Log messages come from a small string pool in the companion object that is decoded
 * lazily.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * Used only for debug-level reports of I/O failures.
 */
private val LOG = logger<BackendDefaultCefResourceHandler>()

/**
 * Default resource handler implementation. Loads the requested URL through a [URLConnection].
 */
class BackendDefaultCefResourceHandler : CefResourceHandler {
    // Assigned in processRequest and read by every other callback; reading it before assignment
    // throws UninitializedPropertyAccessException, which is why cancel checks first.
    private lateinit var connection: URLConnection

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        return try {
            // openConnection does not connect yet, so request properties and the method can still
            // be set below.
            connection = URL(request.url).openConnection()
            val headers = HashMap<String, String>()
            request.getHeaderMap(headers)
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }

            (connection as? HttpURLConnection)?.apply {
                // Redirects are not followed, so a 3xx status and its Location header reach CEF
                // unchanged.
                instanceFollowRedirects = false
                requestMethod = request.method

                // A body is written only when present; opening the output stream sends the
                // request, so headers and method must already be set.
                val postData = request.postData.asByteArray()
                if (postData != null) {
                    doOutput = true
                    outputStream.buffered().use {
                        it.write(postData)
                    }
                }
            }

            // Returning true after Continue marks the request as handled; on IOException it
            // returns false instead.
            callback.Continue()
            true
        } catch (e: IOException) {
            LOG.debug(decryptString(-490953868, 490943794, 490955399) + request.url, e)
            false
        }
    }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
        // A null key, which HttpURLConnection uses for the status line, is skipped; repeated
        // values of one header are joined with ", ".
        connection.headerFields.forEach { (k, v) -> k?.let { response.setHeaderByName(k, v.joinToString(), true) } }

        // Non-HTTP connections report 200; an HTTP failure while reading the code yields -1.
        val status = (connection as? HttpURLConnection)
            ?.let {
                try {
                    it.responseCode
                } catch (e: IOException) {
                    LOG.debug(decryptString(-1050194138, -1050186114, 1050185432), e)
                    -1
                }
            }
            ?: HttpURLConnection.HTTP_OK

        response.status = status
        // Parameters are dropped, e.g. "text/html; charset=UTF-8" becomes "text/html"; a missing
        // content type leaves mimeType null.
        response.mimeType = connection.contentType?.let { contentType ->
            val index = contentType.indexOf(';')
            if (index == -1) contentType else contentType.substring(0, index)
        }
        // contentLength is -1 when the length is not known.
        responseLength.set(connection.contentLength)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        val read = try {
            // Reads at most bytesToRead bytes into dataOut starting at offset 0.
            connection.getInputStream().read(dataOut, 0, bytesToRead)
        } catch (e: IOException) {
            LOG.debug(decryptString(1510663474, -1510638920, -1510660905), e)
            -1
        }

        // read gives -1 at end of stream or after an error, and 0 only when bytesToRead is 0; any
        // non-positive result returns false, which ends the response.
        if (read > 0) {
            bytesRead.set(read)
            return true
        }
        else {
            return false
        }
    }

    override fun cancel() {
        // cancel may arrive before processRequest has assigned the connection.
        if (!::connection.isInitialized) return
        try {
            // Close failures are ignored because the request is being abandoned anyway.
            connection.getInputStream().close()
        } catch (e: IOException) {
            // nothing to do here.
        }
    }

    companion object {
        /**
         * Per-position key that repeats every 7 characters, combined with each blob's mask in
         * init.
         */
        private val SEGMENT_KEY = intArrayOf(23, 40, 88, 70, 90, 103, 61)

        /**
         * Lookup indexed by the low byte of a pooled string's first char, giving the amount
         * subtracted from both key bytes in decryptString.
         */
        private val SEED_TABLE = intArrayOf(
            108, 4, 6, 199, 68, 127, 51, 237, 131, 189, 190, 17, 167, 88, 121, 223,
            60, 48, 87, 206, 196, 134, 69, 34, 255, 83, 252, 24, 100, 253, 110, 42,
            23, 49, 137, 116, 40, 173, 216, 58, 91, 233, 39, 16, 191, 186, 202, 41,
            236, 179, 44, 47, 120, 208, 61, 172, 31, 162, 158, 13, 254, 204, 1, 86,
            20, 198, 161, 79, 55, 10, 144, 139, 53, 239, 247, 222, 92, 183, 250, 63,
            8, 182, 136, 171, 25, 224, 140, 45, 76, 201, 80, 7, 214, 231, 126, 101,
            90, 65, 221, 241, 114, 245, 59, 194, 96, 193, 232, 227, 106, 197, 138, 29,
            115, 130, 156, 112, 119, 188, 26, 210, 35, 30, 218, 159, 244, 22, 21, 141,
            219, 72, 113, 66, 230, 132, 19, 164, 78, 207, 215, 152, 123, 228, 32, 46,
            93, 28, 170, 168, 180, 124, 209, 107, 77, 246, 36, 211, 50, 73, 203, 11,
            37, 185, 220, 74, 56, 178, 54, 192, 104, 33, 133, 165, 62, 243, 85, 195,
            82, 242, 70, 71, 229, 240, 212, 149, 174, 157, 109, 187, 75, 153, 105, 248,
            200, 225, 84, 14, 169, 143, 150, 67, 12, 181, 177, 125, 238, 166, 226, 89,
            154, 128, 111, 64, 94, 5, 251, 9, 15, 117, 205, 155, 146, 3, 122, 184,
            0, 217, 135, 52, 38, 175, 2, 27, 102, 145, 176, 97, 95, 148, 147, 235,
            142, 18, 151, 160, 129, 234, 103, 163, 249, 213, 99, 81, 43, 57, 118, 98
        )

        /**
         * Raw segments filled by init, indexed by slot.
         */
        private val encodedStrings: Array<String?>
        /**
         * Lazily filled cache with the same indexing as encodedStrings.
         */
        private val decodedStrings: Array<String?>

        init {
            // Holds 17 entries; more segments than that would throw
            // ArrayIndexOutOfBoundsException.
            val pool = arrayOfNulls<String>(17)
            var count = 0
            // Each blob is a chain of segments; every segment after the first is prefixed by its length.
            for ((blob, firstLength, mask) in listOf(Triple("", 7, 90), Triple("", 8, 13))) {
                var pos = 0
                var length = firstLength
                while (true) {
                    // A declared length that runs past the end of the blob stops parsing that
                    // blob.
                    if (pos + length > blob.length) break
                    val chars = blob.substring(pos, pos + length).toCharArray()
                    var j = 0
                    do {
                        // Character j is XORed with mask xor SEGMENT_KEY[j % 7], e.g. mask 90 at
                        // position 0 gives 90 xor 23 = 77.
                        chars[j] = (chars[j].code xor (mask xor SEGMENT_KEY[j % 7])).toChar()
                        j++
                    } while (j < chars.size)
                    pool[count++] = String(chars).intern()
                    pos += length
                    if (pos >= blob.length) break
                    // The next char's code gives the next segment's length, e.g. code 5 means the
                    // following five chars form one segment.
                    length = blob[pos].code
                    pos++
                }
            }
            encodedStrings = pool
            decodedStrings = arrayOfNulls(17)
        }

        // Decodes a pooled string once and caches the result.
        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // The slot is the low 16 bits of id xor seed xor a fixed mask.
            val slot = (id xor seed xor 0xffffc1f5.toInt()) and 0xffff
            var decoded = decodedStrings[slot]
            if (decoded == null) {
                val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
                // The shift depends on the first stored char, so each string starts from its own
                // key.
                val shift = SEED_TABLE[chars[0].code and 0xff]
                val mixed = key xor seed
                // Even positions use the low byte of key xor seed, odd ones the next byte, each
                // reduced by shift and wrapped into 0..255; e.g. 10 minus 30 gives -20, then 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) oddKey += 256
                for (k in chars.indices) {
                    if (k % 2 == 0) {
                        chars[k] = (chars[k].code xor evenKey).toChar()
                        // The key rotates right by 3 within a byte and mixes in the char just
                        // decoded, so each char depends on the earlier ones at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
                    } else {
                        chars[k] = (chars[k].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
                    }
                }
                decoded = String(chars).intern()
                // Cached so that later calls for the same slot return without decoding again.
                decodedStrings[slot] = decoded
            }
            return decoded
        }
    }
}
