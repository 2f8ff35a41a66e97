/*
 * Checks BackendCefMessageRouter. A query goes to each handler in turn until one returns true;
 * that handler's callback success or failure becomes the result, and with no taker the result is
 * failure -1. A persistent query that is never answered is canceled when its handler is removed,
 * or by cancelPending for its own browser. When that happens, the handler hears onQueryCanceled
 * with the query id.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BackendCefMessageRouterTest {
  private val browser = object : CefBrowser { override val identifier = 1 }
  private val router = BackendCefMessageRouter(null)
  /**
   * Every query has id 5, which the cancel checks expect back in handler.canceled.
   */
  private fun query(request: String) = RdCefQuery(5, request, false, RdCefFrame("f1", "main", "http://localhost/", true))

  private open inner class Handler(val answer: (String, CefQueryCallback) -> Boolean) : CefMessageRouterHandler {
    val asked = CountDownLatch(1)
    var canceled: Long? = null
    override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean,
                         callback: CefQueryCallback): Boolean = answer(request, callback).also { asked.countDown() }
    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame, queryId: Long) { canceled = queryId }
  }

  @Test
  fun `the first handler that takes the query answers`() = runBlocking {
    // With no handlers, the result is failure code -1 with a null message.
    assertEquals(RdCefQueryFailure(-1, null), router.handleQuery(browser, query("ping")))
    // This handler declines, so the router moves on to the next handler.
    router.addHandler(Handler { _, _ -> false }, false)
    router.addHandler(Handler { request, callback ->
      when (request) {
        "ping" -> thread { Thread.sleep(50); callback.success("pong") }
        else -> callback.failure(7, "bad")
      }
      true
    }, false)
    assertEquals(RdCefQuerySuccess("pong"), router.handleQuery(browser, query("ping")))
    assertEquals(RdCefQueryFailure(7, "bad"), router.handleQuery(browser, query("other")))
  }

  /**
   * The handler takes the query and never answers, so the result only arrives once [cancel] runs.
   */
  private fun waitingQuery(cancel: (Handler) -> Unit) = runBlocking {
    val handler = Handler { _, _ -> true }
    router.addHandler(handler, true)
    // The query runs on Dispatchers.Default, leaving this thread free to cancel while handleQuery
    // waits.
    val response = async(Dispatchers.Default) { router.handleQuery(browser, query("wait")) }
    assertTrue(handler.asked.await(5, TimeUnit.SECONDS))
    Thread.sleep(100) // the router notes the pending query after onQuery returns
    cancel(handler)
    val failure = response.await() as RdCefQueryFailure
    assertEquals(-1, failure.errorCode)
    assertNotNull(failure.errorMessage)
    assertEquals(5L, handler.canceled)
  }

  @Test
  fun `removing the handler cancels its waiting query`() = waitingQuery { router.removeHandler(it) }

  @Test
  fun `cancelPending cancels the queries of that browser only`() = waitingQuery { handler ->
    router.cancelPending(object : CefBrowser { override val identifier = 2 }, null)
    Thread.sleep(100)
    assertNull(handler.canceled)
    router.cancelPending(browser, handler)
  }
}
