// Stand-in for the IDE host's settings pages (com.intellij.openapi.options): configurables, their
// registrations (application- and project-level, by id) and the exception a failed apply throws.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import java.awt.Component
import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  /** Throws [ConfigurationException] when the entered settings cannot be applied. */
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  val displayName: String

  /** A configurable that shows a component above its page; the controller reports the page's progress. */
  interface TopComponentProvider {
    fun getCenterComponent(controller: TopComponentController): Component
  }

  interface TopComponentController {
    fun showProgress(start: Boolean)
  }

  interface Composite {
    val configurables: List<Configurable>
  }

  companion object {
    @JvmField val APPLICATION_CONFIGURABLE = ExtensionPointName<ConfigurableEP>("com.intellij.applicationConfigurable")
    @JvmField val PROJECT_CONFIGURABLE = ExtensionPointName<ConfigurableEP>("com.intellij.projectConfigurable")
  }
}

interface ConfigurableGroup : Configurable.Composite {
  val displayName: String
}

/** A configurable's registration: its id, its group (a top-level settings section) and how to create it. */
class ConfigurableEP(val id: String, val displayName: String, val groupId: String?, private val factory: (Project?) -> Configurable) {
  fun createConfigurable(project: Project?): Configurable = factory(project)
}

class ConfigurationException @JvmOverloads constructor(message: String, val title: String = "Cannot Save Settings") : Exception(message) {
  val messageHtml: HtmlChunk get() = HtmlChunk.text(message ?: "")
}
