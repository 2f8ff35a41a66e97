// Stand-in for the IDE host's extended tool window interface (com.intellij.openapi.wm.ex).
package com.intellij.openapi.wm.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.InternalDecorator
import javax.swing.Icon

interface ToolWindowEx : ToolWindow {
  class ToolWindowDecoration(val icon: Icon?, val actionGroup: ActionGroup?)

  fun getDecorator(): InternalDecorator
  fun getDecoration(): ToolWindowDecoration
  fun getInternalType(): com.intellij.openapi.wm.ToolWindowType
  fun stretchWidth(value: Int)
  fun stretchHeight(value: Int)
}
