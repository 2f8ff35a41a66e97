// Stand-in for the IDE host's tree nodes (com.intellij.ide.util.treeView).
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class AbstractTreeNode<T>(val project: Project, val value: T) {
  override fun toString() = "${javaClass.simpleName}($value)"
}
