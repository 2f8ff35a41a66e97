/*
 * Walks a settings page's component tree on the UI thread each time the client's search text
 * changes, and sets or clears a client property on each label or button. A painter lives only
 * while both the page's lifetime and the manager's lifetime are alive. When that combined lifetime
 * ends, a final pass with empty text clears every mark.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Spotlights the options of a shown settings page that match the client's settings search: each matching
 * label or button is marked with [SPOTLIGHT_KEY] (what the spotlight painting reads) and repainted.
 */
internal class BackendSpotlightsManager(
  @Suppress("UNUSED_PARAMETER") project: Project?,
  @Suppress("UNUSED_PARAMETER") groups: List<ConfigurableGroup>,
  private val session: RemoteSettingsSession,
  private val lifetime: Lifetime,
  private val scope: CoroutineScope
) {
  /**
   * Each change of search text launches a pass; a pass that starts after the painter's lifetime
   * has ended is skipped, which leaves the clearing pass as the last one.
   */
  fun installSpotlightPainter(component: JComponent, @Suppress("UNUSED_PARAMETER") configurable: Configurable, lifetime: Lifetime) {
    val painterLifetime = lifetime.intersect(this.lifetime)
    session.searchText.advise(painterLifetime) { text ->
      scope.launch(Dispatchers.EDT) { if (painterLifetime.isAliveNow) spotlight(component, text) }
    }
    painterLifetime.onTermination { scope.launch(Dispatchers.EDT) { spotlight(component, "") } }
  }

  private fun spotlight(component: Component, text: String) {
    val optionText = (component as? JLabel)?.text ?: (component as? AbstractButton)?.text
    if (component is JComponent && optionText != null) {
      // The mark is true or absent (null), never false. Example: the search " Font " matches
      // "Editor font size", because the text is trimmed and case is ignored. Blank text clears the
      // mark.
      val mark = if (text.isNotBlank() && optionText.contains(text.trim(), ignoreCase = true)) true else null
      // Repaints only when the component's mark actually changes.
      if (component.getClientProperty(SPOTLIGHT_KEY) != mark) {
        component.putClientProperty(SPOTLIGHT_KEY, mark)
        component.repaint()
      }
    }
    // Recurses into every child, including any children of the labels and buttons themselves.
    if (component is Container) component.components.forEach { spotlight(it, text) }
  }

  companion object {
    const val SPOTLIGHT_KEY = "remoteSettings.spotlight"
  }
}
