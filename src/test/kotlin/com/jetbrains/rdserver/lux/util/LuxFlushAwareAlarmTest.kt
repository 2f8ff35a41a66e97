/*
 * Shows a real frame whose Swing painting is switched to a plain PaintManager without true double
 * buffering, then binds a LuxComponentAdapter holding one draw operation. The flush-aware alarm,
 * run with the short delays set in init, must log one warning with the operation count and the
 * paint setup, force a flush that sends the operation, and restore BufferStrategyPaintManager,
 * vsync and true double buffering. Once the adapter's disposable is disposed, its alarm is
 * disposed too and newly collected operations are neither sent nor warned about.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.*
import com.sun.java.swing.SwingUtilities3
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.*

/** Needs a display (xvfb-run). */
class LuxFlushAwareAlarmTest {
  init {
    // Set before the adapter is built so its alarm uses a 100 ms first delay and a 40 ms interval.
    System.setProperty("lux.flush.aware.first.flush.delay.ms", "100")
    System.setProperty("lux.flush.aware.interval.ms", "40")
  }

  // Reads a private field declared on `type`, which may be a superclass of the target's class.
  private fun field(target: Any, type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }.get(target)

  @Test fun `late flush is reported, recovered and forced, until disposed`() {
    val frame = JFrame("lux")
    SwingUtilities.invokeAndWait { frame.setSize(200, 100); frame.isVisible = true }
    SwingUtilities.invokeAndWait { }
    // Puts the root pane and repaint manager into the state the warning reports and the forced
    // flush must undo.
    frame.rootPane.setField("useTrueDoubleBuffering", false)
    val plain = Class.forName("javax.swing.RepaintManager\$PaintManager").getDeclaredConstructor()
    RepaintManager.currentManager(frame).setField("paintManager", plain.apply { isAccessible = true }.newInstance())
    val disposable = Disposer.newDisposable()
    val adapter = LuxComponentAdapter(frame, ClientAppSession(ClientId("guest"), ClientType.GUEST), disposable)
    val sent = CopyOnWriteArrayList<List<LuxDrawOperation>>()
    adapter.drawOperationsSent.advise(LifetimeDefinition()) { sent.add(it) }
    val warnings = CopyOnWriteArrayList<String>()
    val listener: (Logger.Record) -> Unit = { if (it.level == Logger.Level.WARN) warnings.add(it.message) }
    Logger.listeners.add(listener)
    try {
      adapter.collect(LuxDrawOperation("fillRect", Rectangle(0, 0, 10, 10)))
      adapter.bind()
      // Polls up to 1501 times at 20 ms until the first batch of operations is sent.
      for (i in 0..1500) if (sent.isEmpty()) Thread.sleep(20)
      assertEquals(1, sent.single().size)
      val warning = warnings.single()
      // (?s) lets .* run over the diagnostic lines after the first one.
      assertTrue(warning.matches(Regex("(?s)Lux window has not flushed for \\d+ ms with 1 draw operations waiting\\. Forcing a flush\\.\n.*")), warning)
      assertTrue("Paint manager: RepaintManager\$PaintManager\n" in warning && "Root pane true double buffering: false" in warning, warning)

      val manager = field(RepaintManager.currentManager(frame), RepaintManager::class.java, "paintManager")
      assertEquals("BufferStrategyPaintManager", manager.javaClass.simpleName)
      assertTrue(frame.bufferStrategy != null)
      assertTrue(SwingUtilities3.isVsyncRequested(frame))
      assertEquals(true, field(frame.rootPane, JRootPane::class.java, "useTrueDoubleBuffering"))

      Disposer.dispose(disposable)
      // Disposing the adapter's disposable disposes its flush alarm.
      assertTrue(adapter.flushAlarm!!.isDisposed)
      adapter.collect(LuxDrawOperation("fillRect", Rectangle(0, 0, 10, 10)))
      // Longer than both configured delays, so an alarm still running would have sent or warned by
      // now.
      Thread.sleep(300)
      assertEquals(1, sent.size)
      assertEquals(1, warnings.size)
    } finally {
      Logger.listeners.remove(listener)
      SwingUtilities.invokeAndWait { frame.dispose() }
    }
  }
}
