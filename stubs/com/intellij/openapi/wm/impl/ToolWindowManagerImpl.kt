// Stand-in for the IDE host's tool window manager (com.intellij.openapi.wm.impl): the host user's own tool
// windows by id, shown, hidden and activated through the windows themselves; and the decorator panel type.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel

abstract class InternalDecorator : JPanel(BorderLayout())

open class ToolWindowManagerImpl(val project: Project) : ToolWindowManager() {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  override fun getToolWindow(id: String?): ToolWindow? = id?.let { toolWindows[it] }
  override fun unregisterToolWindow(id: String) { toolWindows.remove(id) }
  open fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) { getToolWindow(id)?.activate(runnable, autoFocusContents, true) }
  open fun showToolWindow(id: String) { getToolWindow(id)?.show(null) }
  open fun hideToolWindow(id: String, hideSide: Boolean) { getToolWindow(id)?.hide(null) }
}
