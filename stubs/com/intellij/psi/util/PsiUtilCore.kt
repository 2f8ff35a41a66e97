// Stand-in for the IDE host's psi helpers (com.intellij.psi.util).
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

object PsiUtilCore {
  @JvmStatic fun findFileSystemItem(project: Project?, file: VirtualFile?): PsiFileSystemItem? {
    if (project == null || file == null || !file.isValid) return null
    // Builds a new psi item on each call, so a valid file never gives null here, unlike the host,
    // which asks PsiManager and may get null.
    return if (file.isDirectory) PsiDirectory(project, file) else PsiFile(project, file)
  }
}
