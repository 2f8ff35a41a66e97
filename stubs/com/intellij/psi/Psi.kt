// Stand-in for the IDE host's program structure (com.intellij.psi): files and directories of a project.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
  val isValid: Boolean
  fun delete()
}

abstract class PsiFileSystemItem(final override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  val name: String get() = virtualFile.name
  override val isValid: Boolean get() = virtualFile.isValid
  override fun delete() = virtualFile.delete(this)
  /**
   * Lookups here make new instances, so equality compares file and project, while the IDE reuses
   * one instance per valid file.
   */
  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as PsiFileSystemItem).virtualFile == virtualFile && other.project == project
  override fun hashCode() = virtualFile.hashCode()
  override fun toString() = "${javaClass.simpleName}:$name"
}

open class PsiFile(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
  override val containingFile: PsiFile get() = this
  val containingDirectory: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectory(project, it) }
}

open class PsiDirectory(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
  override val containingFile: PsiFile? get() = null
}
