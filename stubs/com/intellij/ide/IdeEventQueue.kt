// Stand-in for the IDE host's event queue (com.intellij.ide): dispatches an event to its source.
package com.intellij.ide

import java.awt.AWTEvent
import java.awt.EventQueue

class IdeEventQueue private constructor() : EventQueue() {
  public override fun dispatchEvent(event: AWTEvent) = super.dispatchEvent(event)

  companion object {
    private val queue by lazy { IdeEventQueue() }
    @JvmStatic fun getInstance(): IdeEventQueue = queue
  }
}
