// Stand-in for the UI DSL that builds control models (com.jetbrains.rd.ui.bedsl.dsl).
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeOrientation
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Builds control models: labels, combo boxes, vertical grids from rows, and setters that fill a
 * control's border, margin and sizes and return the same control for chaining.
 */
fun label(text: String): BeLabel = BeLabel(false).apply { this.text.set(text) }

/** A combo box of [items] shown through [presentation]; the client's selection reaches [onSelected]. */
fun <T> combobox(
  lifetime: Lifetime, items: List<T>, selected: T, id: String,
  onSelected: (T) -> Unit, presentation: (T) -> BeControl,
): BeComboBox = BeComboBox().apply {
  controlId.set(id)
  values.addAll(items.map(presentation))
  selectedIndex.set(items.indexOf(selected))
  selectedIndex.change.advise(lifetime) { index -> items.getOrNull(index)?.let(onSelected) }
}

class BeGridBuilder {
  internal val items = ArrayList<BeControl>()
  fun row(content: () -> BeControl) { items.add(content()) }
}

fun verticalGrid(init: BeGridBuilder.() -> Unit): BeGrid = BeGrid(BeOrientation.Vertical, BeGridBuilder().apply(init).items)

fun <T : BeControl> T.withBorder(border: BeBorder): T = apply { this.border.set(border) }
fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin.set(margin) }
fun <T : BeControl> T.withPreferredSize(width: Int, height: Int): T = apply { preferredSize.set(BeSize(width, height)) }
fun <T : BeControl> T.withMaxSize(width: Int, height: Int): T = apply { maxSize.set(BeSize(width, height)) }
fun <T : BeControl> T.withMinSize(width: Int, height: Int): T = apply { minSize.set(BeSize(width, height)) }
