/*
 * Checks that BackendDefaultCefResourceHandler carries a request to a local HTTP server and brings
 * the response back through the CEF calls: processRequest, then getResponseHeaders, then
 * readResponse until it returns false. The server listens on a free loopback port: /echo replies
 * with what it received, and /missing returns a 404 page. The callback counts Continue calls,
 * which the first test expects once per accepted request. Failure cases must return false or an
 * empty response and never throw.
 */
package com.jetbrains.rdserver.cef

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.cef.callback.CefCallback
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BackendDefaultCefResourceHandlerTest {
  /**
   * Port 0 lets the system pick a free port, which url reads back.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/echo") { exchange ->
      val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Test")} " +
                 exchange.requestBody.readAllBytes().decodeToString()
      exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
      exchange.responseHeaders.add("X-Reply", "yes")
      // Status 201 lets the test see that the status is passed through. The length equals the byte
      // count because every body here is ASCII.
      exchange.sendResponseHeaders(201, body.length.toLong())
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    createContext("/missing") { exchange ->
      exchange.sendResponseHeaders(404, 12)
      exchange.responseBody.use { it.write("no such page".toByteArray()) }
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}/echo"
  private var continued = 0
  private val callback = object : CefCallback {
    override fun Continue() { continued++ }
    override fun cancel() {}
  }

  @AfterEach
  fun stop() = server.stop(0)

  private fun BackendDefaultCefResourceHandler.readAll(): String {
    val out = StringBuilder()
    // A 4-byte buffer makes readResponse loop; for example, "GET h1 " (7 bytes) takes a read of 4
    // and a read of 3.
    val buffer = ByteArray(4)
    val read = IntRef()
    // read holds the byte count of each chunk, and decoding chunk by chunk is fine only because
    // the bodies are ASCII.
    while (readResponse(buffer, buffer.size, read, callback)) out.append(String(buffer, 0, read.get()))
    return out.toString()
  }

  private fun request(method: String, body: String?) = CefRequest(url, method, body?.let {
    CefPostData().apply { addElement(CefPostDataElement(it.toByteArray())) }
  }).apply { setHeaderByName("X-Test", "h1", true) }

  @Test
  fun `GET and POST reach the server and the response, an error page's too, comes back`() {
    for ((method, body) in listOf("GET" to null, "POST" to "payload")) {
      val handler = BackendDefaultCefResourceHandler()
      assertTrue(handler.processRequest(request(method, body), callback))
      val response = CefResponse()
      val length = IntRef()
      handler.getResponseHeaders(response, length, StringRef())
      val expected = "$method h1 ${body ?: ""}"
      assertEquals(201, response.status)
      // The mime type is Content-Type without its charset parameter.
      assertEquals("text/plain", response.mimeType)
      assertEquals(expected.length, length.get())
      // The header is found under a different letter case than it was sent with.
      assertEquals("yes", response.getHeaderByName("X-reply"))
      assertEquals(expected, handler.readAll())
    }
    val missing = BackendDefaultCefResourceHandler()
    assertTrue(missing.processRequest(CefRequest(url.replace("echo", "missing"), "GET", null), callback))
    val response = CefResponse()
    missing.getResponseHeaders(response, IntRef(), StringRef())
    assertEquals(404, response.status)
    assertEquals("no such page", missing.readAll())
    // The three accepted requests were GET, POST and the 404 page.
    assertEquals(3, continued)
  }

  @Test
  fun `an unreachable or malformed URL fails without throwing`() {
    // Canceling a handler that never received a request must not throw.
    BackendDefaultCefResourceHandler().cancel()
    server.stop(0)
    // With the server stopped, a POST and a malformed URL are refused up front. A GET is still
    // accepted but ends with status -1 and an empty body.
    assertFalse(BackendDefaultCefResourceHandler().processRequest(request("POST", "x"), callback))
    assertFalse(BackendDefaultCefResourceHandler().processRequest(CefRequest("no url"), callback))
    val handler = BackendDefaultCefResourceHandler()
    assertTrue(handler.processRequest(request("GET", null), callback))
    val response = CefResponse()
    handler.getResponseHeaders(response, IntRef(), StringRef())
    assertEquals(-1, response.status)
    assertEquals("", handler.readAll())
  }
}
