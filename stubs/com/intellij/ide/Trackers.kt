// Stand-in for the IDE host's activity and idle trackers (com.intellij.ide).
package com.intellij.ide

import java.util.concurrent.atomic.AtomicInteger

class ActivityTracker private constructor() {
  private val counter = AtomicInteger()
  val count: Int get() = counter.get()
  fun inc() { counter.incrementAndGet() }
  companion object {
    private val instance = ActivityTracker()
    @JvmStatic fun getInstance(): ActivityTracker = instance
  }
}

/** An application service: when the user (or a client) was last active. */
class IdleTracker {
  @Volatile var lastActivity: Long = System.currentTimeMillis()
    private set
  fun restartIdleTimer() { lastActivity = System.currentTimeMillis() }
}
