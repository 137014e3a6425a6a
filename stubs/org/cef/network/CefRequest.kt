// Stand-in for the embedded browser API's requests, their post data and responses.
package org.cef.network

/**
 * One byte array here; JCEF's CefPostData holds a list of elements.
 */
class CefPostData(val bytes: ByteArray)

class CefRequest(val url: String, val method: String = "GET", private val headers: Map<String, String> = emptyMap(), val postData: CefPostData? = null) {
  fun getHeaderMap(headerMap: MutableMap<String, String>) = headerMap.putAll(headers)
}

class CefResponse {
  private val headers = java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
  var status: Int = 0
  var mimeType: String? = null

  fun getHeaderByName(name: String): String? = headers[name]

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }
}
