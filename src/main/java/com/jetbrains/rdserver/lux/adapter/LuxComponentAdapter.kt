package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm
import java.awt.Rectangle
import java.awt.Window

/** One recorded drawing step of a lux window: what was drawn and where. */
data class LuxDrawOperation(val name: String, val bounds: Rectangle)

/**
 * Adapts a host [window] to its client [session]: collects the window's draw operations and sends them to the
 * client on [flush]. Once bound, a [LuxFlushAwareAlarm] watches that flushes keep coming.
 */
class LuxComponentAdapter(val window: Window, val session: ClientAppSession?, parentDisposable: Disposable) {
  val disposable: Disposable = Disposer.newDisposable(parentDisposable, "LuxComponentAdapter")

  /** What the client receives: the draw operations of each flush. */
  val drawOperationsSent = Signal<List<LuxDrawOperation>>()

  private val drawOperations = ArrayList<LuxDrawOperation>()

  @Volatile var isBound: Boolean = false
    private set

  var flushAlarm: LuxFlushAwareAlarm? = null
    private set

  fun bind() {
    if (isBound || Disposer.isDisposed(disposable)) return
    isBound = true
    Disposer.register(disposable) { isBound = false }
    flushAlarm = LuxFlushAwareAlarm(this)
  }

  fun collect(operation: LuxDrawOperation) {
    synchronized(drawOperations) { drawOperations.add(operation) }
  }

  fun drawOperationsCollected(): Int = synchronized(drawOperations) { drawOperations.size }

  fun flush() {
    val operations = synchronized(drawOperations) { drawOperations.toList().also { drawOperations.clear() } }
    if (operations.isNotEmpty()) drawOperationsSent.fire(operations)
    flushAlarm?.notifyFlush()
  }

  override fun toString() = "LuxComponentAdapter(window=${window.name}, session=$session)"
}
