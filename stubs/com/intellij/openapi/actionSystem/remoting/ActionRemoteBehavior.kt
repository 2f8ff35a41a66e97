// Stand-in for the IDE host's remote behaviour of actions (com.intellij.openapi.actionSystem.remoting).
package com.intellij.openapi.actionSystem.remoting

enum class ActionRemoteBehavior { FrontendOnly, BackendOnly, FrontendThenBackend }

/** An action that says where it runs in a split session. */
interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior?
}

/** An action merged with its frontend counterpart under a shared id. */
interface ActionWithMergeId {
  val mergeId: String
}
