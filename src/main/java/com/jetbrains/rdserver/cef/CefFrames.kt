package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import org.cef.browser.CefFrame

private data class BackendCefFrame(
  override val identifier: String,
  override val name: String,
  override val url: String,
  override val isMain: Boolean,
) : CefFrame

/** The frame of the client's browser that a query came from, as the handlers see it. */
fun RdCefFrame.fromModel(): CefFrame = BackendCefFrame(identifier, name, url, isMain)
