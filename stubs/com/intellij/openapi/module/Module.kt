// Stand-in for the IDE host's modules (com.intellij.openapi.module): a project's modules and their content roots.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isAncestorOf
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import java.util.concurrent.CopyOnWriteArrayList

class Module(val name: String, val project: Project, val contentRoots: List<VirtualFile>) {
  override fun toString() = "Module($name)"
}

/** The modules of one project (the host adds them). */
class ModuleManager(val project: Project) {
  val modules = CopyOnWriteArrayList<Module>()
  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

object ModuleUtilCore {
  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = (element as? PsiFileSystemItem)?.virtualFile ?: element.containingFile?.virtualFile ?: return null
    return ModuleManager.getInstance(element.project).modules.firstOrNull { m -> m.contentRoots.any { it.isAncestorOf(file) } }
  }
}
