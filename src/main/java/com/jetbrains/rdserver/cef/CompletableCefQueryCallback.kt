package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CompletableDeferred
import org.cef.browser.CefBrowser
import org.cef.callback.CefQueryCallback

/**
 * Not a [java.util.concurrent.CancellationException], so that it differs from the cancellation of the
 * coroutine that waits.
 */
class OurCancellationException(message: String?) : Exception(message)

/**
 * A query's callback given to a handler: the handler's answer completes it; the router cancels it when the
 * handler goes away.
 */
class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
  private val result = CompletableDeferred<RdCefQueryResponse>()

  override fun success(response: String) {
    result.complete(RdCefQuerySuccess(response))
  }

  override fun failure(errorCode: Int, errorMessage: String) {
    result.complete(RdCefQueryFailure(errorCode, errorMessage))
  }

  fun cancel(reason: String) {
    result.completeExceptionally(OurCancellationException(reason))
  }

  /** The handler's answer; throws [OurCancellationException] if the query was cancelled first. */
  suspend fun await(): RdCefQueryResponse = result.await()
}
