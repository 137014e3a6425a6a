// Stand-in for the embedded browser API's browsers, frames and message router.
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

interface CefBrowser {
  val identifier: Int
}

interface CefFrame {
  val identifier: String
  val url: String
}

/**
 * The config argument is dropped here, unlike JCEF's router, which keeps it for
 * getMessageRouterConfig.
 */
abstract class CefMessageRouter(@Suppress("UNUSED_PARAMETER") config: CefMessageRouterConfig?) {
  class CefMessageRouterConfig

  abstract fun dispose()
  abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean
  abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean
  abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)
}
