/*
 * Publishes project-view selection data for backend actions by filling a DataSink from the session
 * and selection found in the snapshot. It sets an IDE view, the clipboard and delete providers,
 * and lazily computed navigatables, files, PSI elements, a paste target, modules and module
 * groups. Every value comes from the same selection through nodes, which keeps only
 * ProjectViewNode entries, and psiItems, which maps those nodes to file-system PSI items.
 * Clipboard and delete providers are set only when the session has file write access.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

class BackendProjectViewDataProvider : BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    // If either the session or the selection is absent, nothing at all is put into the sink.
    val session = snapshot.get(BackendDataKeys.PROJECT_SESSION) ?: return
    val selection = snapshot.get(BackendDataKeys.PROJECT_VIEW_SELECTION) ?: return

    // Because getSelectedElements is overridden, clipboard operations act on the selection's
    // file-system items, not on anything in the panel; an unresolvable selection gives an empty
    // array.
    val delegator = object : CopyPasteDelegator(session.project, JPanel()) {
      override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> =
        psiItems(selection, session, this@BackendProjectViewDataProvider).orEmpty().toTypedArray()
    }

    sink.set(LangDataKeys.IDE_VIEW, BackendIdeView { psiItems(selection, session, this) })
    // For a session without file write access these four keys are set to null, so copy, cut, paste
    // and delete get no provider.
    sink.set(PlatformDataKeys.COPY_PROVIDER, withCheckingPermissions(session) { delegator.copyProvider })
    sink.set(PlatformDataKeys.CUT_PROVIDER, withCheckingPermissions(session) { delegator.cutProvider })
    sink.set(PlatformDataKeys.PASTE_PROVIDER, withCheckingPermissions(session) { delegator.pasteProvider })
    sink.set(PlatformDataKeys.DELETE_ELEMENT_PROVIDER, withCheckingPermissions(session) { BackendProjectViewDeleteElementProvider })
    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) { nodes(selection, session)?.toTypedArray<Navigatable>() }
    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) { psiItems(selection, session, this)?.map { it.virtualFile }?.toTypedArray() }
    // With several files selected, this is the first item's file; if no item resolves, the value
    // is null.
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) { psiItems(selection, session, this)?.firstOrNull()?.virtualFile }
    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) { nodes(selection, session)?.mapNotNull { it.value as? PsiElement }?.toTypedArray() }
    sink.lazy(LangDataKeys.PSI_ELEMENT) { nodes(selection, session)?.firstNotNullOfOrNull { it.value as? PsiElement } }
    // A selected directory wins; only if none is selected is the containing directory of the first
    // file that has one used, so selecting a file and then a directory still picks the directory.
    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      val psiItems = psiItems(selection, session, this)
      val targetDirectories = psiItems?.filterIsInstance<PsiDirectory>()
      if (!targetDirectories.isNullOrEmpty()) {
        return@lazy targetDirectories.first()
      }

      psiItems?.forEach {
        val directory = (it as? PsiFile)?.containingDirectory
        if (directory != null) return@lazy directory
      }

      null
    }

    // A module is given only when all resolvable items map to exactly one module; items from two
    // modules, or from none, give null.
    sink.lazy(PlatformCoreDataKeys.MODULE) { psiItems(selection, session, this)?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }?.distinct()?.singleOrNull() }
    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      // Module context is computed only when exactly one node is selected.
      val node = nodes(selection, session)?.singleOrNull() ?: return@lazy null
      moduleContext(session.project, node.value)
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) { moduleContextArray(session, selection) }
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      nodes(selection, session)?.mapNotNull { it.value as? ModuleGroup }?.toTypedArray()
    }
  }

  /**
   * The getter is not called at all unless write access is granted.
   */
  private fun <T> withCheckingPermissions(session: ClientProjectSession, getter: () -> T?): T? {
    if (!ClientPermissionManager.getInstance(session).hasFileWriteAccess())
      return null
    return getter()
  }

  /**
   * An empty result becomes null, so the lazy values yield null instead of empty arrays.
   */
  private fun nodes(selection: BackendProjectViewSelection, session: ClientProjectSession): List<ProjectViewNode<*>>? =
    selection.getNodes(session).mapNotNull { it as? ProjectViewNode<*> }.ifEmpty { null }

  private fun psiItems(selection: BackendProjectViewSelection, session: ClientProjectSession, owner: BackendProjectViewDataProvider): List<PsiFileSystemItem>? =
    nodes(selection, session)
      ?.mapNotNull { owner.findPsiFileSystemItem(it) }
      ?.ifEmpty { null }

  /**
   * Resolution order: the node value itself if it is a file-system item, then the file containing
   * a PSI element, then the item found for the node's virtual file.
   */
  private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
    (node.value as? PsiFileSystemItem)?.let { return it }
    (node.value as? PsiElement)?.let { return it.containingFile }
    val projectViewNode = node as? ProjectViewNode<*>
    val file = projectViewNode?.virtualFile ?: return null
    return PsiUtilCore.findFileSystemItem(projectViewNode.project, file)
  }

  /**
   * Nodes with null values are skipped, and an empty selection passes an empty array to
   * moduleContexts.
   */
  private fun moduleContextArray(session: ClientProjectSession, selection: BackendProjectViewSelection): Array<Module> =
    moduleContexts(session.project, nodes(selection, session)?.mapNotNull { it.value }?.toTypedArray() ?: emptyArray()).toTypedArray()
}
