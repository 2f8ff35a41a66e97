// Stand-in for the IDE host's ShowingContainer (com.intellij.ide.ui): a hidden container, one per project
// (and one for the application), that holds components shown only on a client so they count as shown.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JPanel

class ShowingContainer : JPanel() {
  companion object {
    @JvmStatic fun getInstance(project: Project?): ShowingContainer =
      project?.service() ?: ApplicationManager.getApplication().service()
  }
}
