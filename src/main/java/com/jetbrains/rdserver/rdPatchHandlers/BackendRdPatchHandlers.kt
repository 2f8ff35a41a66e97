package com.jetbrains.rdserver.rdPatchHandlers

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatch

/** The patch sent to a client and the client's session. */
class BackendRdPatchContext(val session: ClientAppSession, val patch: RdPatch)

/** Learns the versions the client's items have once it applied a patch the backend sent. */
interface BackendRdPatchHandler {
  fun update(expectedItemVersions: Map<String, Long>, context: BackendRdPatchContext)
}

class BackendRdPatchHandlerRegistry private constructor() {
  /** Gives each registered handler the patch's expected item versions. */
  fun update(expectedItemVersions: Map<String, Long>, context: BackendRdPatchContext) {
    EP_NAME.forEachExtensionSafe { it.update(expectedItemVersions, context) }
  }

  companion object {
    val EP_NAME: ExtensionPointName<BackendRdPatchHandler> = ExtensionPointName.create("com.jetbrains.rdserver.rdPatchHandler")
    private val instance = BackendRdPatchHandlerRegistry()
    @JvmStatic fun getInstance(): BackendRdPatchHandlerRegistry = instance
  }
}
