/*
 * Each popup owns a nested lifetime under the session's popup host and a unique key in that host's
 * popup map. show() builds the BePopup model, subscribes to the client's row selection, row choice
 * and map removal, and only then publishes the model under its key. Every closing path ends in
 * close(), which uses the lifetime's termination as a run-once guard. close() removes the map
 * entry, tells listeners only if the popup had been shown, and disposes the popup. Listeners come
 * from the settings and from addListener.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopup
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

/**
 * A popup shown on the client of its settings' session. Shown, it puts its model (settings and the content
 * converted to controls) into the session's popup map; the client's selecting and choosing rows run the
 * content's callbacks, and the client removing it from the map closes it.
 */
class BackendBeAbstractPopup(val settings: BePopupSettings, contentProvider: BeListPopupContentProvider<*>) : JBPopup {
  companion object {
    private val logger = logger<BackendBeAbstractPopup>()
    /**
     * The counter is shared by every popup in the process, so each instance gets a distinct map
     * key; the first key is 1.
     */
    private val idCounter = AtomicInteger()
  }

  var contentProvider: BeListPopupContentProvider<*> = contentProvider
    private set

  private val modelHost = BackendPopupModelHost.getInstance(settings.session)
  /**
   * The lifetime is nested in the session's popup host, so this popup's subscriptions also end
   * when that service ends. Terminating it is also what marks the popup closed.
   */
  private val lifetimeDefinition = modelHost.defineNestedLifetime()
  private val popupRdMapId = idCounter.incrementAndGet()
  private val listeners = CopyOnWriteArrayList<JBPopupListener>()
  private var visible = false

  var model: BePopup? = null
    private set

  fun setPopupContentProvider(provider: BeListPopupContentProvider<*>) {
    contentProvider = provider
  }

  override fun show(point: RelativePoint) {
    // Showing again while visible, or after close, does nothing.
    if (visible || lifetimeDefinition.isNotAlive) return
    val event = LightweightWindowEvent(this)
    allListeners().forEach { it.beforeShown(event) }

    val lifetime = lifetimeDefinition.lifetime
    val options = TrackOptions(settings.session, context = BeConversionContext.POPUP)
    // The provider is captured once, so a later setPopupContentProvider does not redirect the
    // callbacks of a model that is already shown.
    val provider = contentProvider
    val popup = BePopup(settings.toBeModel(), provider.component.toBeModel(options, lifetime),
                        settings.footer?.toBeModel(options, lifetime), provider.toBeModel())
    // The context is set only when one can be computed for the point; otherwise it stays unset.
    BeBackendContextProvider.getPointContext(settings.session, point, null)?.let { popup.context.set(it) }

    popup.selectRows.advise(lifetime) { provider.select(it) }
    // The popup closes as OK before the chosen callbacks run, so by the time they run, listeners
    // have already received onClosed.
    popup.chooseRows.advise(lifetime) { rows ->
      close(true)
      provider.choose(rows)
    }
    val popups = modelHost.uiModel.bePopups
    // The client removing this key closes the popup as canceled. close() terminates the lifetime
    // before removing the key itself, so its own removal does not come back here.
    popups.adviseAddRemove(lifetime) { addRemove, id, _ ->
      if (id == popupRdMapId && addRemove == AddRemove.Remove) close(false)
    }

    model = popup
    visible = true
    logger.debug("Show popup $popupRdMapId (${settings.title}) on ${settings.session}")
    // The model is published last, after subscriptions and state are set, so an early client reply
    // finds everything in place.
    popups[popupRdMapId] = popup
  }

  /**
   * The point is the centre in the component's own coordinates; for example, a 200×100 component
   * gives (100, 50).
   */
  override fun showInCenterOf(component: Component) = show(RelativePoint(component, Point(component.width / 2, component.height / 2)))

  /** Closes the popup unless its cancel callback refuses. */
  override fun cancel() {
    // Only an explicit false keeps the popup open; a missing callback or true closes it.
    if (settings.cancelCallback?.compute() == false) return
    close(false)
  }

  override fun closeOk(e: InputEvent?) = close(true)

  private fun close(ok: Boolean) {
    // terminate() returns false once the lifetime is already terminated. So close() runs once,
    // whether it was reached through cancel, closeOk, a chosen row, removal by the client or
    // dispose.
    if (!lifetimeDefinition.terminate()) return
    val wasVisible = visible
    visible = false
    modelHost.uiModel.bePopups.remove(popupRdMapId)
    // A popup closed before it was shown sends no onClosed, just as it sent no beforeShown.
    if (wasVisible) {
      val event = LightweightWindowEvent(this, ok)
      allListeners().forEach { it.onClosed(event) }
    }
    // Disposing calls dispose(), which calls close() again, and that call stops at the terminate
    // guard.
    Disposer.dispose(this)
  }

  /**
   * The settings' listeners come first, and their null entries are skipped.
   */
  private fun allListeners(): List<JBPopupListener> = settings.popupListeners.filterNotNull() + listeners

  override fun isVisible(): Boolean = visible
  override fun isDisposed(): Boolean = lifetimeDefinition.isNotAlive
  override fun addListener(listener: JBPopupListener) { listeners.add(listener) }
  override fun getContent(): JComponent = contentProvider.component
  override fun dispose() = close(false)
}
