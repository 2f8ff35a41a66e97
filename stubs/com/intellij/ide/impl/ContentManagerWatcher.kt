// Stand-in for the IDE host's ContentManagerWatcher (com.intellij.ide.impl): a tool window is available
// while its content manager has contents.
package com.intellij.ide.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener

object ContentManagerWatcher {
  @JvmStatic fun watchContentManager(toolWindow: ToolWindow, contentManager: ContentManager) {
    toolWindow.setAvailable(contentManager.contentCount > 0)
    contentManager.addContentManagerListener(object : ContentManagerListener {
      override fun contentAdded(event: ContentManagerEvent) = toolWindow.setAvailable(true)
      override fun contentRemoved(event: ContentManagerEvent) { if (contentManager.contentCount == 0) toolWindow.setAvailable(false) }
    })
  }
}
