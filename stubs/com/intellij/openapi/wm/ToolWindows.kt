// Stand-in for the IDE host's tool window API (com.intellij.openapi.wm): tool windows, their factories
// (registered by id through ToolWindowEP) and the project's tool window manager (a project service).
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

class ToolWindowAnchor private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmField val TOP = ToolWindowAnchor("top")
    @JvmField val LEFT = ToolWindowAnchor("left")
    @JvmField val BOTTOM = ToolWindowAnchor("bottom")
    @JvmField val RIGHT = ToolWindowAnchor("right")
  }
}

enum class ToolWindowContentUiType { TABBED, COMBO }
enum class ToolWindowType { DOCKED, FLOATING, SLIDING, WINDOWED }

interface ToolWindowFactory {
  fun shouldBeAvailable(project: Project): Boolean = true
  fun init(toolWindow: ToolWindow) {}
  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A tool window's registration: its id and its factory. */
class ToolWindowEP(val id: String, private val factory: ToolWindowFactory) {
  /**
   * Returns the factory passed in, while in the IDE the registration names a factory class, which
   * is instantiated from its plugin when asked.
   */
  fun getToolWindowFactory(): ToolWindowFactory = factory
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?
  abstract fun unregisterToolWindow(id: String)
  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
