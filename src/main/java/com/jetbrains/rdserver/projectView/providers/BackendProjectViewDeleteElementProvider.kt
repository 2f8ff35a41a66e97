/*
 * Deletes the psi elements in a data context's element array in one write action; deletion is
 * offered only for a non-empty array whose elements are all valid.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.application.ApplicationManager

/** Deletes the psi elements selected in the client's project view. */
object BackendProjectViewDeleteElementProvider : DeleteProvider {
  override fun canDeleteElement(dataContext: DataContext): Boolean =
    LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext)?.let { elements -> elements.isNotEmpty() && elements.all { it.isValid } } == true

  override fun deleteElement(dataContext: DataContext) {
    val elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext) ?: return
    // Elements that went invalid are filtered out rather than failing the whole delete.
    ApplicationManager.getApplication().runWriteAction(Runnable { elements.filter { it.isValid }.forEach { it.delete() } })
  }
}
