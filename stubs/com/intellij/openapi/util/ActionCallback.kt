// Stand-in for the IDE host's ActionCallback (com.intellij.openapi.util): done or rejected, once; callbacks run then.
package com.intellij.openapi.util

class ActionCallback {
  private var state: Boolean? = null
  private val onDone = ArrayList<Runnable>()
  val isDone: Boolean get() = state == true
  val isRejected: Boolean get() = state == false

  fun setDone(): ActionCallback { if (state == null) { state = true; onDone.forEach { it.run() }; onDone.clear() }; return this }
  fun setRejected(): ActionCallback { if (state == null) { state = false; onDone.clear() }; return this }
  fun doWhenDone(runnable: Runnable): ActionCallback { if (state == true) runnable.run() else if (state == null) onDone.add(runnable); return this }

  companion object {
    @JvmField val DONE: ActionCallback = ActionCallback().setDone()
  }
}
