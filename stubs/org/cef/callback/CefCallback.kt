// Stand-in for the embedded browser API's callbacks: a query's answer and a request's continuation.
package org.cef.callback

interface CefQueryCallback {
  fun success(response: String)
  fun failure(errorCode: Int, errorMessage: String)
}

interface CefCallback {
  fun Continue()
}
