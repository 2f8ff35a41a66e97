// Stand-in for the rd platform's id holder (com.jetbrains.rd.platform.codeWithMe): one numeric id per object.
package com.jetbrains.rd.platform.codeWithMe

class ThreadSafeIdHolder {
  private val ids = HashMap<Any, Long>()
  fun getId(value: Any): Long = synchronized(ids) { ids.getOrPut(value) { ids.size + 1L } }
}
