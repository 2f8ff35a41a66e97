// Stand-in for the host's browser bindings (org.cef.browser): a browser, a frame and the message router base.
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

interface CefBrowser {
  val identifier: Int
}

interface CefFrame {
  val identifier: String
  val name: String
  val url: String
  val isMain: Boolean
}

/** Routes the page's queries (sent through the config's JS functions) to the handlers added to it. */
abstract class CefMessageRouter(config: CefMessageRouterConfig?) {
  val messageRouterConfig: CefMessageRouterConfig = config ?: CefMessageRouterConfig()

  abstract fun dispose()
  abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean
  abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean
  abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)

  class CefMessageRouterConfig(val jsQueryFunction: String = "cefQuery", val jsCancelFunction: String = "cefQueryCancel")
}
