/*
 * Tests shared parts of component conversion. For a JLabel, it checks titled and empty borders,
 * margins, mnemonics, preferred size only in popup context, and later changes to enabled, tooltip
 * and visibility. It also checks when a component counts as being in a modal-window-like context.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.*
import com.intellij.ui.border.IdeaTitledBorder
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import java.awt.*
import javax.swing.*
import javax.swing.border.EmptyBorder

class ComponentConverterUtilTest {
  private val lifetime = LifetimeDefinition()
  private val session = ClientAppSession(ClientId("guest"), ClientType.GUEST)

  @AfterEach fun tearDown() { lifetime.terminate() }

  @Test fun `labels carry border, margins, mnemonic and tracked properties`() {
    val titled = JLabel("Name").apply { displayedMnemonic = 'N'.code; preferredSize = Dimension(100, 20) }
    titled.border = IdeaTitledBorder("Title", 10, Insets(1, 2, 3, 4))
    val control = titled.toBeModel(TrackOptions(session), lifetime) as BeRichText
    // Insets(1, 2, 3, 4) become BeMargin(2, 1, 4, 3), which swaps each top/left and bottom/right
    // pair. The same mapping holds for EmptyBorder below.
    assertEquals(BeTitledBorder("Title", 10, BeMargin(2, 1, 4, 3)), control.border.value)
    // The mnemonic 'N' is the first character of "Name", so the shortcut index is 0.
    assertEquals(0, control.shortcutIndex.value)
    assertEquals("Name", control.text.value.parts.single().text)
    assertEquals(null, control.preferredSize.value) // sizes only in popups
    // A leading `&` marks the mnemonic and is removed from the text, giving index 0 and "Open".
    val marked = JLabel("&Open").toBeModel(TrackOptions(session), lifetime) as BeRichText
    assertEquals(0, marked.shortcutIndex.value)
    assertEquals("Open", marked.text.value.parts.single().text)

    val padded = JLabel("Path").apply { border = EmptyBorder(1, 2, 3, 4); preferredSize = Dimension(100, 20) }
    // In POPUP context the empty border becomes the margin and the preferred size is carried over.
    val popupControl = padded.toBeModel(TrackOptions(session, context = BeConversionContext.POPUP), lifetime)
    assertEquals(BeMargin(2, 1, 4, 3), popupControl.margin.value)
    assertEquals(BeSize(100, 20), popupControl.preferredSize.value)

    padded.isEnabled = false
    padded.toolTipText = "tip"
    padded.isVisible = false
    // An empty invokeAndWait waits until events already queued on the EDT have run, so the
    // property changes reach the model before the asserts.
    SwingUtilities.invokeAndWait { }
    assertFalse(popupControl.enabled.value)
    assertEquals("tip", popupControl.tooltip.value)
    assertEquals(ControlVisibility.Hidden, popupControl.visible.value)
  }

  @Test fun `modal dialogs and settings windows are modal contexts`() {
    val (inDialog, inFrame) = JPanel() to JPanel()
    val dialog = JDialog(null as JFrame?, true).apply { add(inDialog) }
    val frame = JFrame().apply { add(inFrame) }
    val modal = { c: JComponent -> ComponentConverterUtil.isComponentInModalWindowLikeContext(c) }
    // Only a panel inside a modal JDialog counts as modal; a panel in a plain frame or in no
    // window does not.
    assertEquals(listOf(true, false, false), listOf(modal(inDialog), modal(inFrame), modal(JPanel())))
    // A frame whose root pane carries the settings-host key also counts as modal.
    frame.rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, true)
    assertTrue(modal(inFrame))
    dialog.dispose()
    frame.dispose()
  }
}
