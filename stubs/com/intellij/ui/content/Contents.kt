// Stand-in for the IDE host's tool window contents (com.intellij.ui.content): a content is a component with
// a name; a content manager holds contents and the selected one, and tells its listeners of changes.
package com.intellij.ui.content

import javax.swing.JComponent

open class Content(val component: JComponent, var displayName: String?) {
  var manager: ContentManager? = null
}

class ContentManagerEvent(val source: ContentManager, val content: Content, val index: Int)

interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
  fun contentRemoved(event: ContentManagerEvent) {}
  fun selectionChanged(event: ContentManagerEvent) {}
}

interface ContentManager {
  val component: JComponent
  val contents: List<Content>
  val contentCount: Int get() = contents.size
  val selectedContent: Content?
  fun addContent(content: Content)
  fun removeContent(content: Content, dispose: Boolean): Boolean
  fun setSelectedContent(content: Content)
  fun addContentManagerListener(listener: ContentManagerListener)
  fun removeContentManagerListener(listener: ContentManagerListener)
}
