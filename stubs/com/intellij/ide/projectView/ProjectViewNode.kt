// Stand-in for the IDE host's project view nodes (com.intellij.ide.projectView).
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiFileSystemItem

open class ProjectViewNode<T>(project: Project, value: T) : AbstractTreeNode<T>(project, value), Navigatable {
  /**
   * Host's base gives null; here, the value's file.
   */
  open val virtualFile: VirtualFile? get() = (value as? PsiFileSystemItem)?.virtualFile
}
