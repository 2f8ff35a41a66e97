// Stand-in for the rd library's lifetimes (com.jetbrains.rd.util.lifetime): a lifetime runs its
// termination actions in reverse order when it ends and ends its nested lifetimes with it.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor(private val eternal: Boolean) {
  private val actions = ArrayList<() -> Unit>()
  @Volatile private var alive = true

  val isAliveNow: Boolean get() = alive

  /** Coroutines that live as long as this lifetime. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTermination(action: () -> Unit) {
    val runNow = synchronized(actions) { if (alive) { actions.add(action); false } else true }
    if (runNow) action()
  }

  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    onTermination { nested.terminate() }
  }

  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  /**
   * In this stub the action runs after a single check of the alive flag, so the lifetime can
   * terminate while the action is still running; rd's executeIfAlive also makes termination wait
   * until the action returns.
   */
  fun <T> executeIfAlive(action: () -> T): T? = if (alive) action() else null

  protected fun doTerminate(): Boolean {
    if (eternal) return false
    val toRun = synchronized(actions) {
      if (!alive) return false
      alive = false
      ArrayList(actions).also { actions.clear() }
    }
    toRun.asReversed().forEach { runCatching(it) }
    return true
  }

  companion object {
    val Eternal: Lifetime = Lifetime(true)
  }
}

class LifetimeDefinition : Lifetime(false) {
  val lifetime: Lifetime get() = this
  fun terminate(): Boolean = doTerminate()
}

val Lifetime.isAlive: Boolean get() = isAliveNow
val Lifetime.isNotAlive: Boolean get() = !isAliveNow

fun Lifetime.intersect(other: Lifetime): LifetimeDefinition = createNested().also { other.onTermination { it.terminate() } }
