// Stand-in for the host's browser bindings (org.cef.network): a request with headers and post data, a response.
package org.cef.network

/**
 * This stub's request is built with its public constructor, whereas the JCEF request class is
 * abstract and is obtained from its static create() factory.
 */
class CefRequest(var url: String, var method: String = "GET", var postData: CefPostData? = null) {
  private val headers = LinkedHashMap<String, String>()

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }
  fun getHeaderMap(headerMap: MutableMap<String, String>) { headerMap.putAll(headers) }
}

class CefPostData {
  val elements = ArrayList<CefPostDataElement>()
  fun addElement(element: CefPostDataElement): Boolean = elements.add(element)
}

class CefPostDataElement(val bytes: ByteArray)

class CefResponse {
  var status: Int = 0
  var mimeType: String? = null
  private val headers = LinkedHashMap<String, String>()

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }
  fun getHeaderByName(name: String): String? = headers[name]
}
