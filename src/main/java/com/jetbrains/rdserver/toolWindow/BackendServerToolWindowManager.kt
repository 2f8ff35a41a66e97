package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.beToolWindowsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocolModel
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's tool window manager on the backend. The host user's tool windows are the host's; each remote
 * client gets a [BackendToolWindow] for each of its tool window models whose id has a registered factory.
 * Calls made under a client's id reach that client's windows, whose shown state is the model's state.
 */
class BackendServerToolWindowManager(project: Project) : ToolWindowManagerImpl(project) {
  private class Entry(val toolWindow: BackendToolWindow, val model: BeToolWindow)

  private val clientWindows = ConcurrentHashMap<ClientId, ConcurrentHashMap<String, Entry>>()

  /** Follows the client's tool window models of this project for the session's lifetime. */
  fun bind(session: ClientProjectSession, lifetime: Lifetime) {
    val entries = clientWindows.getOrPut(session.clientId) { ConcurrentHashMap() }
    lifetime.onTermination { clientWindows.remove(session.clientId, entries) }
    session.protocolModel.beToolWindowsModel.toolWindows.view(lifetime) { windowLifetime, id, model ->
      val factory = findToolWindowFactory(id) ?: return@view
      val toolWindow = BackendToolWindow(id, session, model, factory, windowLifetime)
      val entry = Entry(toolWindow, model)
      entries[id] = entry
      windowLifetime.onTermination {
        entries.remove(id, entry)
        Disposer.dispose(toolWindow.disposable)
      }
      toolWindow.init()
      model.state.advise(windowLifetime) { if (it != BeToolWindowState.Hidden) toolWindow.createContentIfNeeded() }
    }
  }

  private fun entry(id: String): Entry? = clientWindows[ClientId.current]?.get(id)

  /** The host user's own tool window with this id. */
  fun getHostToolWindow(id: String): ToolWindow? = super.getToolWindow(id)

  override fun getToolWindow(id: String?): ToolWindow? = id?.let { entry(it)?.toolWindow } ?: super.getToolWindow(id)

  fun isActiveToolWindow(id: String): Boolean = entry(id)?.model?.state?.valueOrNull == BeToolWindowState.Active

  override fun showToolWindow(id: String) {
    val entry = entry(id) ?: return super.showToolWindow(id)
    if (entry.model.state.valueOrNull != BeToolWindowState.Active) entry.model.state.set(BeToolWindowState.Visible)
  }

  override fun hideToolWindow(id: String, hideSide: Boolean) {
    val entry = entry(id) ?: return super.hideToolWindow(id, hideSide)
    entry.model.state.set(BeToolWindowState.Hidden)
  }

  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    val entry = entry(id) ?: return super.activateToolWindow(id, runnable, autoFocusContents)
    clientWindows[ClientId.current]?.values?.forEach {
      if (it !== entry && it.model.state.valueOrNull == BeToolWindowState.Active) it.model.state.set(BeToolWindowState.Visible)
    }
    entry.model.state.set(BeToolWindowState.Active)
    if (runnable != null) ApplicationManager.getApplication().invokeLater(runnable)
  }

  override fun unregisterToolWindow(id: String) {
    val entries = clientWindows[ClientId.current]
    val entry = entries?.remove(id) ?: return super.unregisterToolWindow(id)
    entry.model.state.set(BeToolWindowState.Hidden)
    Disposer.dispose(entry.toolWindow.disposable)
  }
}
