/*
 * Tests how BackendCefMessageRouter hands client queries to its handlers and cancels the ones left
 * waiting. Handler accepts a query only when the frame's URL is "page" and its answer function
 * agrees, and query always sends frame "main" at "page". A query that a handler accepts but never
 * answers stays pending until it is cancelled. A cancelled query is expected to end with failure
 * code -1, and the handler's onQueryCanceled should receive its id.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendCefMessageRouterTest {
  private val router = BackendCefMessageRouter(null)
  private val browser = browser(1)

  private fun browser(id: Int) = object : CefBrowser {
    override val identifier = id
  }

  private class Handler(val answer: (String, CefQueryCallback) -> Boolean) : CefMessageRouterHandler {
    val canceled = ArrayList<Long>()
    override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback) =
      frame.url == "page" && answer(request, callback)

    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame, queryId: Long) {
      canceled += queryId
    }
  }

  private suspend fun query(browser: CefBrowser, id: Long, request: String) = router.handleQuery(browser, RdCefQuery(id, request, false, RdCefFrame("main", "page")))

  private fun assertCanceled(response: RdCefQueryResponse) = assertEquals(-1, (response as RdCefQueryFailure).errorCode)

  @Test
  fun `routes a query to the first handler that accepts it`() = runBlocking {
    // Passing true for the second handler puts it ahead of the first. So "fail" reaches it before
    // the catch-all first handler, "ping" falls through to the first, and "other", which both
    // decline, ends as failure -1 with no message.
    router.addHandler(Handler { request, callback -> (request != "other").also { if (it) callback.success("pong $request") } }, false)
    router.addHandler(Handler { request, callback -> (request == "fail").also { if (it) callback.failure(7, "bad") } }, true)
    assertEquals(RdCefQuerySuccess("pong ping"), query(browser, 1, "ping"))
    assertEquals(RdCefQueryFailure(7, "bad"), query(browser, 2, "fail"))
    assertEquals(RdCefQueryFailure(-1, null), query(browser, 3, "other"))
  }

  @Test
  fun `cancels queries left waiting`() = runBlocking {
    // Accepts every query and never answers, so its queries stay pending.
    val silent = Handler { _, _ -> true }
    router.addHandler(silent, false)
    // UNDISPATCHED runs each query up to its first suspension, so it is pending before the cancel
    // calls below.
    fun start(browser: CefBrowser, id: Long) = async(start = CoroutineStart.UNDISPATCHED) { query(browser, id, "wait") }
    val other = browser(2)
    val first = start(browser, 1)
    val second = start(other, 2)
    // Neither a handler that was never added nor a fresh browser object with id 2 may cancel query
    // 1. It belongs to browser 1 and is still pending after all three calls.
    router.cancelPending(null, Handler { _, _ -> false })
    router.cancelPending(browser(2), null)
    router.cancelPending(other, null)
    assertCanceled(second.await())
    assertFalse(first.isCompleted)

    val third = start(browser, 3)
    // Cancelling the waiting coroutine is expected to report query 3 to the handler as cancelled.
    third.cancel()
    third.join()
    assertEquals(listOf(2L, 3L), silent.canceled)

    // Removing the handler returns true and cancels its one pending query, 1. A second removal
    // finds nothing and returns false.
    assertTrue(router.removeHandler(silent))
    assertCanceled(first.await())
    assertEquals(listOf(2L, 3L, 1L), silent.canceled)
    assertFalse(router.removeHandler(silent))
  }
}
