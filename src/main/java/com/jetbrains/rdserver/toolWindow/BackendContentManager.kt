/*
 * Keeps a tool window's contents in a list and shows the selected one as the only child of a
 * BorderLayout panel. Adding content selects it when nothing is selected. Removing the selected
 * content selects the one now at its index, or the new last one. Listeners hear additions,
 * removals and selection changes, each with the content's index.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.Disposable
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** The contents of a backend tool window; its component shows the selected content. */
internal class BackendContentManager(private val toolWindow: BackendToolWindow) : ContentManager, Disposable {
  private val contentList = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  override val component: JComponent = JPanel(BorderLayout())
  override val contents: List<Content> get() = contentList.toList()
  override var selectedContent: Content? = null
    private set

  override fun addContent(content: Content) {
    contentList.add(content)
    content.manager = this
    // The event index is the new content's position, the list's last slot.
    val event = ContentManagerEvent(this, content, contentList.size - 1)
    listeners.forEach { it.contentAdded(event) }
    if (selectedContent == null) setSelectedContent(content)
  }

  override fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = contentList.indexOf(content)
    if (index < 0) return false
    contentList.removeAt(index)
    content.manager = null
    if (selectedContent === content) {
      selectedContent = null
      component.removeAll()
      // Removing the selected B from A, B, C picks C at index 1; removing the selected last item
      // picks the one before it; an emptied list leaves nothing selected.
      contentList.getOrNull(minOf(index, contentList.size - 1))?.let { setSelectedContent(it) }
    }
    val event = ContentManagerEvent(this, content, index)
    listeners.forEach { it.contentRemoved(event) }
    return true
  }

  override fun setSelectedContent(content: Content) {
    if (content === selectedContent || content !in contentList) return
    selectedContent = content
    component.removeAll()
    component.add(content.component, BorderLayout.CENTER)
    component.revalidate()
    val event = ContentManagerEvent(this, content, contentList.indexOf(content))
    listeners.forEach { it.selectionChanged(event) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) { listeners.add(listener) }

  override fun removeContentManagerListener(listener: ContentManagerListener) { listeners.remove(listener) }

  override fun dispose() {
    // contents is a copy, so removing each entry does not disturb the loop.
    contents.forEach { removeContent(it, true) }
    listeners.clear()
  }

  override fun toString() = "BackendContentManager(${toolWindow.id})"
}
