/*
 * Tests backend popups and balloons sent to a guest through its protocol's popup host model.
 * BackendBePopupChooserBuilder creates a BackendBeAbstractPopup, and showing it puts one model
 * into `bePopups`. The client's chooseRows maps row indexes back to items, calls the callback,
 * closes the popup as OK and removes the model. RdBalloon goes into `beBalloons` in the same way.
 * When the client removes a model first, a later cancel or hide closes once with isOk false.
 * Balloons whose label carries a notification or fake-balloon flag are never sent.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.ide.model.BePopupPosition
import com.jetbrains.rd.ide.model.BePopupPositionPointContext
import com.jetbrains.rd.ide.model.bePopupHostModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

class PopupsTest {
  private var counter = 0
  /**
   * The counter gives each session a distinct ClientId.
   */
  private fun session() = ClientAppSession(ClientId("popups-${counter++}"), ClientType.GUEST)
  /**
   * The point is relative to a 200 by 100 panel, and the expected point contexts below carry the
   * same x and y.
   */
  private fun at(x: Int, y: Int) = RelativePoint(JPanel().apply { setSize(200, 100) }, Point(x, y))

  /** Records what the listeners hear: "shown", "closed:true/false". */
  private class Heard : JBPopupListener {
    val events = ArrayList<String>()
    override fun beforeShown(event: LightweightWindowEvent) { events += "shown" }
    override fun onClosed(event: LightweightWindowEvent) { events += "closed:${event.isOk}" }
  }

  @Test
  fun `a list chooser reaches the client and the client's choice calls the callback`() {
    val session = session()
    val chosen = ArrayList<String>()
    val heard = Heard()
    val builder = BackendBePopupChooserBuilder(session, JList(arrayOf("x", "y", "z")))
    builder.setTitle("Pick one")
    builder.setItemChosenCallback(Consumer<String> { chosen += it })
    builder.setCancelOnClickOutside(false)
    builder.addListener(heard)
    val popup = builder.createPopup() as BackendBeAbstractPopup
    assertEquals("Pick one", popup.settings.title)
    assertFalse(popup.settings.cancelOnClickOutside)
    // requestFocus was never set, so it is true by default.
    assertTrue(popup.settings.requestFocus)

    popup.show(at(5, 6))
    val popups = session.rdProtocol.bePopupHostModel.bePopups
    val model = popups.values.single()
    assertEquals("Pick one", model.settings.title)
    assertFalse(model.settings.cancelOnClickOutside)
    // A point context for a chooser carries x and y with no position.
    assertEquals(BePopupPositionPointContext(5, 6, null), model.context.valueOrNull)

    // Row 1 is "y". Choosing it calls the callback, closes with OK, removes the model and disposes
    // the popup.
    model.chooseRows.fire(listOf(1))
    assertEquals(listOf("y"), chosen)
    assertEquals(listOf("shown", "closed:true"), heard.events)
    assertTrue(popups.isEmpty())
    assertTrue(popup.isDisposed())
  }

  @Test
  fun `table and tree choosers build, and the client removing a popup cancels it once`() {
    val session = session()
    val chosen = ArrayList<Any?>()
    val table = JTable(arrayOf(arrayOf<Any>("a", 1), arrayOf<Any>("b", 2)), arrayOf("name", "n"))
    val root = DefaultMutableTreeNode("root").apply { add(DefaultMutableTreeNode("leaf")) }
    // Row 1 of the table gives "b" as its item, and row 1 of the tree is the leaf under the root.
    val builders = listOf(BackendBePopupChooserBuilder<Any>(session, table), BackendBePopupChooserBuilder<Any>(session, JTree(root)))
    val popups = session.rdProtocol.bePopupHostModel.bePopups
    for (builder in builders) {
      builder.setItemChosenCallback(Consumer<Any> { chosen += it.toString() })
      val popup = builder.createPopup() as BackendBeAbstractPopup
      popup.show(at(0, 0))
      // `single()` holds because each choice removes the previous popup's model.
      popups.values.single().chooseRows.fire(listOf(1))
    }
    assertEquals(listOf("b", "leaf"), chosen)

    val heard = Heard()
    val popup = builders[0].createPopup() as BackendBeAbstractPopup
    popup.addListener(heard)
    popup.show(at(0, 0))
    // A second show of the same popup does not add a second model, and the listener still hears
    // "shown" only once.
    popup.show(at(1, 1))
    assertEquals(1, popups.size)
    // Clearing the map plays the client removing the popup; cancel then closes it once with isOk
    // false.
    popups.clear()
    popup.cancel()
    assertEquals(listOf("shown", "closed:false"), heard.events)
    assertTrue(popup.isDisposed())
  }

  @Test
  fun `a balloon reaches the client's balloon map and closes once when the client removes it`() {
    val session = session()
    val heard = Heard()
    val balloon = RdBalloon(session, RdBalloonSettings(JLabel("Saved"), "Title"))
    balloon.addListener(heard)
    balloon.show(at(10, 20), Balloon.Position.below)

    val balloons = session.rdProtocol.bePopupHostModel.beBalloons
    val model = balloons.values.single()
    assertTrue((model.control as BeBehaviorControl).content is BeRichText)
    assertEquals("Title", model.settings.title)
    // Position.below arrives as BePopupPosition.Below in the balloon's context.
    assertEquals(BePopupPositionPointContext(10, 20, BePopupPosition.Below), model.context.valueOrNull)

    // Showing again keeps the same single model and does not fade the balloon out.
    balloon.show(at(1, 1), Balloon.Position.above)
    assertEquals(listOf(model), balloons.values.toList())
    assertFalse(balloon.wasFadedOut())

    balloons.clear()
    // After the client removed it, hide(true) still closes with isOk false and leaves the balloon
    // disposed and faded out.
    balloon.hide(true)
    assertEquals(listOf("shown", "closed:false"), heard.events)
    assertTrue(balloon.isDisposed() && balloon.wasFadedOut())
  }

  @Test
  fun `hide from the backend closes the balloon, notification and fake balloons are not sent`() {
    val session = session()
    val balloons = session.rdProtocol.bePopupHostModel.beBalloons
    val heard = Heard()
    val balloon = RdBalloon(session, RdBalloonSettings(JLabel("Done")))
    balloon.addListener(heard)
    balloon.show(at(0, 0), null)
    assertEquals(1, balloons.size)
    // A backend hide(true) removes the model and closes with isOk true; the following hide(false)
    // adds no second close.
    balloon.hide(true)
    balloon.hide(false)
    assertTrue(balloons.isEmpty())
    assertEquals(listOf("shown", "closed:true"), heard.events)

    for (flag in listOf(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG, InfoAndProgressPanel.FAKE_BALLOON)) {
      // A label carrying either flag makes its balloon skip the map entirely.
      val label = JLabel("Hidden").apply { putClientProperty(flag, true) }
      RdBalloon(session, RdBalloonSettings(label)).show(at(0, 0), Balloon.Position.above)
    }
    assertTrue(balloons.isEmpty())
  }
}
