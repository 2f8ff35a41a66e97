/*
 * Decides which Swing components in a Lux-transferred window become backend-rendered controls, and
 * binds them. The framework calls accept for each component; every acceptance is
 * ACCEPT_SKIP_SUBTREE, so children of an accepted component are not offered separately. bind needs
 * the adapter's session, converts the component to a Be model for the LUX context, turns off local
 * editor painting for the binding lifetime, and reports a host component. The checks in
 * shouldAcceptEditor are ordered cheapest first, and any one of them rejects the editor.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {

  /**
   * Editors pass only if they are not forbidden, are not diff editors, and do not sit in a
   * settings host window. They must also not be under a modal dialog chain or nested in a scroll
   * pane.
   */
  private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
    val editor = component.editor
    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) return false
    val isDiffEditor = editor.editorKind == EditorKind.DIFF
    if (isDiffEditor) return false
    var isInSettings = false
    val parentWindow = adapter.window
    if (parentWindow is RootPaneContainer) {
      // The comparison is with true because getClientProperty returns Any?, so a missing or
      // non-Boolean property counts as not in settings.
      isInSettings = parentWindow.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
    }
    if (isInSettings) return false

    if (isWindowOrItsAncestorModal(adapter.window)) return false

    if (isInsideScrollPane(component.editor.component)) return false

    return true
  }

  private fun shouldAcceptComponent(component: JComponent): Boolean {
    return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
  }

  /**
   * Walks the parent chain up to the root and answers true as soon as any element is a
   * JScrollPane.
   */
  private fun isInsideScrollPane(component: Component): Boolean {
    return TreeTraverse.pathToRoot(component) { c: Component -> c.parent }
      .any { c: Component -> c is JScrollPane }
  }

  /**
   * Branches are tried in order. For example, a console forbidden by RemoteTransferUIManager can
   * still be accepted if the first branch already reports it as well controlizable.
   */
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
   return if (RemoteTransferUIManager.isWellBeControlizable(component)) {
      LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    else if (component is ConsoleViewImpl && shouldAcceptComponent(component)) {
      LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    else if (component is EditorComponentImpl && shouldAcceptEditor(component, adapter)) {
      LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    else if (component is JBCefBrowser.MyPanel) {
       LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    else {
      LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
    }
  }

  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
    val session = adapter.session
    if (session == null) {
      // Logs, then returns null, so this component gets no binding.
      logger.error("Should be unreachable as transferable containment hierarchy is part of session" + adapter)
      return null
    }

    val beControl = toBeModel(component, TrackOptions(session, context = BeConversionContext.LUX), lifetime)
    suppressPainting(component, lifetime)
    val hostComponent = getHostComponent(component)

    return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(beControl), hostComponent)
  }

  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    when {
      component is EditorComponentImpl -> {
        suppressEditorPainting(component.editor, lifetime)
      }
      // When takes the first matching branch. This branch sits before the ConsoleViewImpl one, so
      // a language console gets both its editors suppressed rather than only one.
      component is LanguageConsoleImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
        suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
      }
      component is ConsoleViewImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
      }
      component is JBCefBrowser.MyPanel -> {
        // NOP
      }
      else -> {
        logger.warn("got unexpected component class: $component")
      }
    }
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // Painting is switched off only while the lifetime is alive, and switched back on when the
    // lifetime terminates.
    lifetime.bracketIfAlive({ editor.suppressPainting(true) }, { editor.suppressPainting(false) })
  }

  private fun getHostComponent(component: JComponent): JComponent {
    return if (component is EditorComponentImpl) {
      // For editors the scroll pane, not the inner editor component, is reported as the host.
      component.editor.scrollPane
    }
    else {
      component
    }
  }

  /**
   * Recurses through owners. For example, a non-modal dialog owned by a modal dialog yields true,
   * and a frame without an owner yields false.
   */
  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) return true
    val owner = window.owner ?: return false
    return isWindowOrItsAncestorModal(owner)
  }

  companion object {
    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)
  }
}
