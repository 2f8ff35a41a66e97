package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.ui.border.IdeaTitledBorder
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.Insets
import javax.swing.*
import javax.swing.border.EmptyBorder

class ComponentConverterUtilTest {
  private val lifetime = LifetimeDefinition()
  private val session = ClientAppSession(ClientId("guest"), ClientType.GUEST)

  @AfterEach fun tearDown() { lifetime.terminate() }

  @Test fun `labels carry border, margins, mnemonic and tracked properties`() {
    val titled = JLabel("Name").apply {
      displayedMnemonic = 'N'.code
      border = IdeaTitledBorder("Title", 10, Insets(1, 2, 3, 4))
      preferredSize = Dimension(100, 20)
    }
    val control = titled.toBeModel(TrackOptions(session), lifetime) as BeRichText
    assertEquals(BeTitledBorder("Title", 10, BeMargin(2, 1, 4, 3)), control.border.value)
    assertEquals(0, control.shortcutIndex.value)
    assertEquals("Name", control.text.value.parts.single().text)
    assertNull(control.preferredSize.value) // sizes only in popups

    val padded = JLabel("Path").apply { border = EmptyBorder(1, 2, 3, 4); preferredSize = Dimension(100, 20) }
    val popupControl = padded.toBeModel(TrackOptions(session, context = BeConversionContext.POPUP), lifetime)
    assertEquals(BeMargin(2, 1, 4, 3), popupControl.margin.value)
    assertEquals(BeSize(100, 20), popupControl.preferredSize.value)

    padded.isEnabled = false
    padded.toolTipText = "tip"
    padded.isVisible = false
    SwingUtilities.invokeAndWait { }
    assertFalse(popupControl.enabled.value)
    assertEquals("tip", popupControl.tooltip.value)
    assertEquals(ControlVisibility.Hidden, popupControl.visible.value)
  }

  @Test fun `modal dialogs and settings windows are modal contexts`() {
    val inDialog = JPanel()
    val dialog = JDialog(null as JFrame?, true).apply { contentPane.add(inDialog) }
    val inFrame = JPanel()
    val frame = JFrame().apply { contentPane.add(inFrame) }
    try {
      assertTrue(ComponentConverterUtil.isComponentInModalWindowLikeContext(inDialog))
      assertFalse(ComponentConverterUtil.isComponentInModalWindowLikeContext(inFrame))
      assertFalse(ComponentConverterUtil.isComponentInModalWindowLikeContext(JPanel()))
      frame.rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, true)
      assertTrue(ComponentConverterUtil.isComponentInModalWindowLikeContext(inFrame))
    } finally {
      dialog.dispose()
      frame.dispose()
    }
  }
}
