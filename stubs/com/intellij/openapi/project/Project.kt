// Stand-in for the IDE host's project (com.intellij.openapi.project).
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

open class Project(private val projectName: String, val basePath: String? = null) : ComponentManager() {
  fun getName(): String = projectName
  /**
   * True from creation until disposal here, unlike the platform's opened check.
   */
  val isOpen: Boolean get() = !isDisposed
  override fun toString() = "Project($projectName)"
}
