// Stand-in for the IDE host's popup implementation (com.intellij.ui.popup): the popup the host makes
// (shown, it is visible until it is cancelled or closed) and the factory's keys.
package com.intellij.ui.popup

import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

open class AbstractPopup(
  private val content: JComponent,
  val preferredFocusComponent: JComponent?,
  val title: String?,
  val requestFocus: Boolean,
  val cancelOnClickOutside: Boolean,
) : JBPopup {
  private val listeners = CopyOnWriteArrayList<JBPopupListener>()
  private var visible = false
  private var disposed = false
  var location: RelativePoint? = null
    private set

  /**
   * Only records the point and marks the popup visible, with no window created, unlike the IDE's
   * popup, which displays its content there.
   */
  override fun show(point: RelativePoint) {
    if (visible || disposed) return
    listeners.forEach { it.beforeShown(LightweightWindowEvent(this)) }
    location = point
    visible = true
  }

  override fun showInCenterOf(component: Component) = show(RelativePoint(component, Point(component.width / 2, component.height / 2)))
  override fun cancel() = close(false)
  override fun closeOk(e: InputEvent?) = close(true)

  private fun close(ok: Boolean) {
    if (!visible) return
    visible = false
    listeners.forEach { it.onClosed(LightweightWindowEvent(this, ok)) }
    Disposer.dispose(this)
  }

  override fun isVisible() = visible
  override fun isDisposed() = disposed
  override fun addListener(listener: JBPopupListener) { listeners.add(listener) }
  override fun getContent() = content
  override fun dispose() { disposed = true }
}

object PopupFactoryImpl {
  /** Where in an editor a popup is anchored. */
  @JvmField val ANCHOR_POPUP_POSITION: Key<VisualPosition> = Key.create("popup.anchor.position")
}
