/*
 * Tests BackendDefaultCefResourceHandler, which loads a request's URL and hands back the status,
 * headers and body through CEF-style calls. A loopback HttpServer answers every path with
 * text/plain, an X-Reply header and a body that echoes the method, the X-Req header and the
 * request body. It replies 404 for /missing and 200 otherwise. load runs processRequest and then
 * getResponseHeaders, and read pulls the body until readResponse returns false. The callback
 * counts how often Continue is called.
 */
package com.jetbrains.rdserver.cef

import com.sun.net.httpserver.HttpServer
import org.cef.callback.CefCallback
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path

class BackendDefaultCefResourceHandlerTest {
  /**
   * Port 0 lets the system pick a free port on the loopback address.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      val missing = exchange.requestURI.path == "/missing"
      // A GET with X-Req "a" and no body echoes "GET a ", which is 6 bytes and matches the
      // expected length.
      val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Req")} ${exchange.requestBody.readBytes().decodeToString()}".toByteArray()
      exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
      exchange.responseHeaders.add("X-Reply", "yes")
      // The content length is sent up front, so the handler can report it as the response length.
      exchange.sendResponseHeaders(if (missing) 404 else 200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
  private var continued = 0
  private val callback = object : CefCallback {
    override fun Continue() {
      continued++
    }
  }

  @AfterEach
  fun stop() = server.stop(0)

  /**
   * The request is a POST only when data is given, and it always carries X-Req "a".
   */
  private fun request(path: String, data: String? = null, port: Int = server.address.port) =
    CefRequest("http://127.0.0.1:$port$path", if (data == null) "GET" else "POST", mapOf("X-Req" to "a"), data?.let { CefPostData(it.toByteArray()) })

  private fun load(request: CefRequest): Triple<BackendDefaultCefResourceHandler, CefResponse, Int> {
    val handler = BackendDefaultCefResourceHandler()
    assertTrue(handler.processRequest(request, callback))
    val response = CefResponse()
    val length = IntRef()
    handler.getResponseHeaders(response, length, StringRef())
    return Triple(handler, response, length.get())
  }

  private fun read(handler: BackendDefaultCefResourceHandler): String {
    val out = ByteArrayOutputStream()
    // A 3-byte buffer forces several reads; "POST a data", 11 bytes, takes four.
    val buffer = ByteArray(3)
    val read = IntRef()
    while (handler.readResponse(buffer, buffer.size, read, callback)) out.write(buffer, 0, read.get())
    return out.toString()
  }

  @Test
  fun `loads a page with its headers and body`() {
    val (handler, response, length) = load(request("/page"))
    // Exactly one Continue is expected once processRequest has the response ready.
    assertEquals(1, continued)
    assertEquals(200, response.status)
    // The mime type is expected without the charset parameter that the server sent.
    assertEquals("text/plain", response.mimeType)
    assertEquals("yes", response.getHeaderByName("X-Reply"))
    assertEquals(6, length)
    assertEquals("GET a ", read(handler))
  }

  @Test
  fun `posts data and hands over an error status`() {
    assertEquals("POST a data", read(load(request("/page", "data")).first))
    val (handler, response) = load(request("/missing"))
    assertEquals(404, response.status)
    // Although the server also sends a body with the 404, the test expects nothing to be read.
    assertEquals("", read(handler))
  }

  @Test
  fun `refuses an unreachable URL and loads a non-HTTP one until cancelled`(@TempDir folder: Path) {
    // The socket is bound and closed again, so nothing listens on that port and processRequest
    // returns false.
    val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    assertFalse(BackendDefaultCefResourceHandler().processRequest(request("/page", "data", closedPort), callback))

    val file = Files.writeString(folder.resolve("page.txt"), "file body")
    // A file URL goes through the same handler; "file body" is 9 bytes, and the status is 200.
    val (handler, response, length) = load(CefRequest(file.toUri().toString()))
    assertEquals(200, response.status)
    assertEquals(9, length)
    // After cancel, read is expected to get no bytes.
    handler.cancel()
    assertEquals("", read(handler))
  }
}
