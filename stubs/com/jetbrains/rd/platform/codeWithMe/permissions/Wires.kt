// Stand-in for the rd platform's connection wires (com.jetbrains.rd.platform.codeWithMe.permissions): a wire
// is one channel of a client's connection; its flow holds its current state; each wire gets a confirmation result.
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.jetbrains.rd.util.reactive.IPropertyView

/** Something that happens on a wire's flow. */
interface FlowEvent

object ActiveState : FlowEvent { override fun toString() = "ActiveState" }
object TerminalState : FlowEvent { override fun toString() = "TerminalState" }

class WireSettings(val isPrimary: Boolean)
class WireDescriptor(val settings: WireSettings?)

class Wire(val name: String, val descriptor: WireDescriptor?, val flow: IPropertyView<FlowEvent>?) {
  override fun toString() = "Wire($name)"
}

enum class ConfirmationResult { ACCEPTED, DECLINED, USER_DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }
