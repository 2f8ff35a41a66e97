// Stand-in for the IDE host's settings tree (com.intellij.openapi.options.newEditor): the project a page belongs to.
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object SettingsTreeView {
  @JvmStatic fun prepareProject(project: Project?, configurable: Configurable?): Project? = project
}
