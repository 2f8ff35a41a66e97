// Stand-in for the IDE host's RelativePoint (com.intellij.ui.awt): a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val originalComponent: Component, val originalPoint: Point) {
  val component: Component get() = originalComponent

  /** The point on the screen (for a component that is not shown, relative to its topmost parent). */
  val screenPoint: Point get() = Point(originalPoint).also { SwingUtilities.convertPointToScreen(it, originalComponent) }

  override fun toString() = "RelativePoint($originalPoint in $originalComponent)"
}
