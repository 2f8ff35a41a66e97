package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

object BackendDebuggerHost {
  private const val LUX_DEBUGGER_KEY = "rdserver.debugger.lux"

  /** Whether the debugger's tool window reaches this client as the host's own UI, streamed (lux): a remote
   *  client gets it when the registry asks for it. */
  fun useLuxDebugger(session: ClientAppSession): Boolean = session.isRemote && Registry.`is`(LUX_DEBUGGER_KEY)
}
