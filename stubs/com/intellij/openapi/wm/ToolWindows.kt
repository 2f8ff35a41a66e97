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

// The host's interface is Java: its getters are declared as functions here.
interface ToolWindow {
  fun getId(): String
  fun getDisposable(): Disposable
  fun getProject(): Project
  fun isDisposed(): Boolean
  fun getComponent(): JComponent
  fun getContentManager(): ContentManager
  fun getContentManagerIfCreated(): ContentManager?
  fun getAnchor(): ToolWindowAnchor
  fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?)
  fun canCloseContents(): Boolean
  fun isSplitMode(): Boolean
  fun setSplitMode(split: Boolean, runnable: Runnable?)
  fun getReady(requestor: Any): ActionCallback
  fun isVisible(): Boolean
  fun isActive(): Boolean
  fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean)
  fun show(runnable: Runnable?)
  fun hide(runnable: Runnable?)
  fun remove()
  fun isAutoHide(): Boolean
  fun setAutoHide(value: Boolean)
  fun getType(): ToolWindowType
  fun setType(type: ToolWindowType, runnable: Runnable?)
  fun getIcon(): Icon?
  fun setIcon(icon: Icon)
  fun getTitle(): String?
  fun setTitle(title: String?)
  fun getStripeTitle(): String
  fun getStripeTitleProvider(): Supplier<String>
  fun setStripeTitle(title: String)
  fun setStripeTitleProvider(title: Supplier<String>)
  fun isAvailable(): Boolean
  fun setAvailable(value: Boolean)
  fun setAvailable(value: Boolean, runnable: Runnable?)
  fun setContentUiType(type: ToolWindowContentUiType, runnable: Runnable?)
  fun setDefaultContentUiType(type: ToolWindowContentUiType)
  fun getContentUiType(): ToolWindowContentUiType
  fun installWatcher(contentManager: ContentManager)
  fun addContentManagerListener(listener: ContentManagerListener)
  fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?)
  fun setToHideOnEmptyContent(hideOnEmpty: Boolean)
  fun isShowStripeButton(): Boolean
  fun setShowStripeButton(value: Boolean)
  fun showContentPopup(inputEvent: InputEvent)
  fun setTitleActions(actions: List<AnAction>)
  fun setAdditionalGearActions(additionalGearActions: ActionGroup?)
  fun setTabActions(vararg actions: AnAction)
  fun setTabDoubleClickActions(actions: List<AnAction>)
}

interface ToolWindowFactory {
  fun shouldBeAvailable(project: Project): Boolean = true
  fun init(toolWindow: ToolWindow) {}
  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A tool window's registration: its id and its factory. */
class ToolWindowEP(val id: String, private val factory: ToolWindowFactory) {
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
