// Stand-in for the generated action models (com.jetbrains.rd.ide.model): presentations and children of actions.
package com.jetbrains.rd.ide.model

data class ActionPresentationModel(val text: String?, val description: String?, val isVisible: Boolean, val isEnabled: Boolean, val isPopup: Boolean)
data class ActionIdAndPresentationModel(val id: String, val presentation: ActionPresentationModel)

sealed class ActionModelBase
data class ActionRefModel(val id: String, val isGroup: Boolean) : ActionModelBase()
data class SeparatorModel(val text: String?) : ActionModelBase()

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionModelBase>)
