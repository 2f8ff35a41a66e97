/*
 * Copies a Swing component's enabled, focusable, tooltip and visibility state, and any named
 * client property, into its client control. When componentChangeTrack is set, listeners keep those
 * values in step with the component. The listeners are attached only while the conversion's
 * lifetime is alive and are detached when it ends.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.getControlVisibility
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

/** Copies a component's properties to its control and, when the options ask for it, follows their changes. */
internal object ComponentPropertiesTrackerUtil {

  /**
   * The control gets current values before the tracking check, so an untracked control is still
   * filled once.
   */
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    control.initDefaultProperties(component)
    if (!trackOptions.componentChangeTrack) return

    // Only these three property names are mirrored, and any other property change is ignored. Each
    // value is read back from the component's getter, not from the event.
    val propertyListener = PropertyChangeListener { event ->
      when (event.propertyName) {
        "enabled" -> control.enabled.set(component.isEnabled)
        "focusable" -> control.focusable.set(component.isFocusable)
        JComponent.TOOL_TIP_TEXT_KEY -> control.tooltip.set(component.toolTipText)
      }
    }
    // Showing and hiding both recompute visibility through getControlVisibility rather than taking
    // the event's direction.
    val visibilityListener = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent?) = control.visible.set(component.getControlVisibility())
      override fun componentHidden(e: ComponentEvent?) = control.visible.set(component.getControlVisibility())
    }
    // If the lifetime has already ended, neither listener is added; the second block removes both
    // listeners when the lifetime terminates.
    lifetime.bracketIfAlive({
      component.addPropertyChangeListener(propertyListener)
      component.addComponentListener(visibilityListener)
    }) {
      component.removePropertyChangeListener(propertyListener)
      component.removeComponentListener(visibilityListener)
    }
  }

  /** Hands [handler] the client property [name]'s value now and, when tracking, on each change. */
  fun trackComponentNamedProperty(component: JComponent, name: String, trackOptions: TrackOptions, lifetime: Lifetime, handler: (Any?) -> Unit) {
    handler(component.getClientProperty(name))
    if (!trackOptions.componentChangeTrack) return
    // The listener is registered for [name] only, and the handler gets event.newValue, which is
    // null when the property is cleared.
    val listener = PropertyChangeListener { event -> handler(event.newValue) }
    lifetime.bracketIfAlive({ component.addPropertyChangeListener(name, listener) }) { component.removePropertyChangeListener(name, listener) }
  }
}
