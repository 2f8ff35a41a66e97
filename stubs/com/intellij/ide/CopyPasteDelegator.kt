// Stand-in for the IDE host's copy/cut/paste/delete providers, the ide view and the copy-paste delegator (com.intellij.ide).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import javax.swing.JComponent

interface CopyProvider { fun performCopy(dataContext: DataContext) }
interface CutProvider { fun performCut(dataContext: DataContext) }
interface PasteProvider { fun isPastePossible(dataContext: DataContext): Boolean }
interface DeleteProvider {
  fun canDeleteElement(dataContext: DataContext): Boolean
  fun deleteElement(dataContext: DataContext)
}

interface IdeView {
  fun getDirectories(): Array<PsiDirectory>
  fun getOrChooseDirectory(): PsiDirectory?
}

/** Copies or cuts the selected elements of a view into the clipboard; pasting is possible while it holds some. */
abstract class CopyPasteDelegator(val project: Project, val component: JComponent) {
  abstract fun getSelectedElements(dataContext: DataContext): Array<out PsiElement>

  val copyProvider: CopyProvider = object : CopyProvider {
    override fun performCopy(dataContext: DataContext) { clipboard = getSelectedElements(dataContext).toList() to false }
  }
  val cutProvider: CutProvider = object : CutProvider {
    override fun performCut(dataContext: DataContext) { clipboard = getSelectedElements(dataContext).toList() to true }
  }
  val pasteProvider: PasteProvider = object : PasteProvider {
    override fun isPastePossible(dataContext: DataContext) = clipboard.first.any { it.isValid }
  }

  companion object {
    /** Elements copied or cut (true) last. */
    @Volatile var clipboard: Pair<List<PsiElement>, Boolean> = emptyList<PsiElement>() to false
  }
}
