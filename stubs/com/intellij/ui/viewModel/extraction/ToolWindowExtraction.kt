// Stand-in for the IDE host's tool window extraction API (com.intellij.ui.viewModel.extraction): how a tool
// window reaches a remote client, declared app-wide by id (ToolWindowExtractorEP) or per session by extractors.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.wm.ToolWindowFactory

enum class ToolWindowExtractorMode { MIRROR, FALLBACK, DISABLE, PER_CLIENT, PROJECTOR_INSTANCING, PROJECTOR_STEALING, UNSUPPORTED }

class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode) {
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowExtractorEP>("com.intellij.toolWindowExtractor")
  }
}

/** Decides the mode of the tool windows it is applicable to, for one client's session. */
interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode
  fun isApplicable(toolWindowId: String, session: ClientProjectSession): Boolean
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowViewModelExtractor")
  }
}

/** A factory whose tool window is built from a view model, made for each client. */
interface ViewModelToolWindowFactory : ToolWindowFactory
