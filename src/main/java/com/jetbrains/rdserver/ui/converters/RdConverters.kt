package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

/** Where a component is converted: some conversions differ inside popups, scroll panes and tree grids. */
enum class BeConversionContext { DEFAULT, POPUP, LUX, SCROLL_PANE, TREE_GRID }

/** How a conversion follows changes: the Swing side's ([componentChangeTrack]) and the client's ([modelChangeTrack]). */
data class TrackOptions(
  val session: ClientAppSession?,
  val componentChangeTrack: Boolean = true,
  val modelChangeTrack: Boolean = true,
  val context: BeConversionContext = BeConversionContext.DEFAULT,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Component?)? = null,
)

/** Turns one kind of Swing component into the control model that the client shows. */
interface RdConverter<T : Component> {
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}

/** Converts [component] with the converter registered for its class. */
fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  RdConverterRegistry.converterFor(component).convert(component, trackOptions, lifetime)

@JvmName("componentToBeModel")
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl = toBeModel(this, trackOptions, lifetime)
