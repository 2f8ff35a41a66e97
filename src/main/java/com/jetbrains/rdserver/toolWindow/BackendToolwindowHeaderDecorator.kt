package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.impl.InternalDecorator
import java.awt.BorderLayout
import javax.swing.JLabel

/** The backend tool window's frame: a header with its stripe title above the contents. */
internal class BackendToolwindowHeaderDecorator(val toolWindow: BackendToolWindow) : InternalDecorator() {
  init {
    add(JLabel(toolWindow.stripeTitle), BorderLayout.NORTH)
  }
}
