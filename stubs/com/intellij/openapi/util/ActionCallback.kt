// Stand-in for the IDE host's ActionCallback (com.intellij.openapi.util): done or rejected, once.
package com.intellij.openapi.util

class ActionCallback {
  var isDone: Boolean = false
    private set
  var isRejected: Boolean = false
    private set

  fun setDone(): ActionCallback = apply { if (!isRejected) isDone = true }
  fun setRejected(): ActionCallback = apply { if (!isDone) isRejected = true }

  companion object {
    @JvmField val DONE: ActionCallback = ActionCallback().setDone()
  }
}
