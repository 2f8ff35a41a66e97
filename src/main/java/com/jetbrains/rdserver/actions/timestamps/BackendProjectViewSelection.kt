package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.psi.PsiElement
import com.jetbrains.rdserver.actions.ActionTimestamp

/** The project view nodes a client had selected when it started an action. */
class BackendProjectViewSelection(private val nodes: List<AbstractTreeNode<*>>, val timestamp: ActionTimestamp? = ActionTimestamp.current()) {
  /** The selected nodes that belong to the session's project and are still valid. */
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> =
    nodes.filter { it.project == session.project && (it.value as? PsiElement)?.isValid != false }
}
