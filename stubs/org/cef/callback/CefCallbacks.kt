// Stand-in for the host's browser bindings (org.cef.callback): the answer to a query, and go-on/cancel signals.
package org.cef.callback

interface CefQueryCallback {
  fun success(response: String)
  fun failure(errorCode: Int, errorMessage: String)
}

interface CefCallback {
  fun Continue()
  fun cancel()
}
