package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import javax.swing.JComponent

/**
 * Sends [component] to the client as controls for this lifetime. A component without a parent is placed in
 * [dataContextPanel] meanwhile, so that the data its actions look up reaches that panel's data providers.
 */
fun Lifetime.createDirectTransferComponent(session: ClientAppSession, component: Component, dataContextPanel: JComponent? = null): BeControl {
  if (dataContextPanel != null && component.parent == null) {
    dataContextPanel.add(component)
    onTermination { dataContextPanel.remove(component) }
  }
  return toBeModel(component, TrackOptions(session), this)
}
