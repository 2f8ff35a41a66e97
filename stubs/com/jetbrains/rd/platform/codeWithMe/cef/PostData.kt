// Stand-in for the rd platform's browser helpers (com.jetbrains.rd.platform.codeWithMe.cef): post data as bytes.
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

/** The bytes of all elements one after another; null when there is no data or no byte in it. */
fun CefPostData?.asByteArray(): ByteArray? {
  val bytes = this?.elements?.fold(ByteArray(0)) { all, element -> all + element.bytes } ?: return null
  return bytes.takeIf { it.isNotEmpty() }
}
