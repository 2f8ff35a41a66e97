package com.jetbrains.rdserver.actions

/** When the backend started handling a client's action; the latest reported one is current. */
class ActionTimestamp(val actionId: String, val nanoTime: Long) {
  override fun toString() = "ActionTimestamp($actionId, $nanoTime)"

  companion object {
    @Volatile private var current: ActionTimestamp? = null

    @JvmStatic
    fun current(): ActionTimestamp? = current

    @JvmStatic
    fun report(actionId: String) {
      current = ActionTimestamp(actionId, System.nanoTime())
    }
  }
}
