// Stand-in for the rd platform's patch engine (com.jetbrains.rd.ide.requests): sessions opened one over
// another; an accumulating session gathers the backend's changes (and each item's next version) into a patch.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdChange
import com.jetbrains.rd.ide.model.RdPatch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** The engine cannot build the patch now: the client should send the request again. */
class PatchEngineRetryException(message: String) : CancellationException(message)

/** The patch cannot be built. */
class PatchEngineFailedException(message: String) : CancellationException(message)

/** Where changes are recorded while an accumulating session is open. */
class ChangeScope {
  private val changes = ArrayList<RdChange>()
  private val versions = LinkedHashMap<String, Long>()

  @Synchronized fun addChange(change: RdChange, itemVersion: Long) {
    changes.add(change)
    versions[change.itemId] = itemVersion
  }

  @Synchronized fun toPatch(): RdPatch = RdPatch(changes.toList(), versions.toMap())
}

class ChangeAccumulatingSession(val name: String) {
  val changeScope = ChangeScope()
  val patch: RdPatch get() = changeScope.toPatch()
}

abstract class PatchEngine {
  private val sessions = ArrayDeque<ChangeAccumulatingSession>()
  private val openCount = MutableStateFlow(0)

  abstract class SessionToken(val session: ChangeAccumulatingSession) : AutoCloseable

  val hasActivePatch: Boolean get() = synchronized(sessions) { sessions.isNotEmpty() }

  /** The innermost open session, that changes go to. */
  val currentSession: ChangeAccumulatingSession? get() = synchronized(sessions) { sessions.lastOrNull() }

  fun softAssertThereIsNoActivePatch(message: String) {
    if (hasActivePatch) LOG.error(message)
  }

  suspend fun awaitNoPatches() {
    openCount.first { it == 0 }
  }

  /** Opens a session; unless [nested], none may be open already. */
  abstract fun openAccumulatingSession(nested: Boolean, name: String): SessionToken

  protected fun push(session: ChangeAccumulatingSession) {
    synchronized(sessions) { sessions.addLast(session); openCount.value = sessions.size }
  }

  protected fun closeSession(session: ChangeAccumulatingSession) {
    synchronized(sessions) { if (sessions.remove(session)) openCount.value = sessions.size }
  }

  fun closeCurrentSession(reason: String) {
    val session = synchronized(sessions) { sessions.removeLastOrNull().also { openCount.value = sessions.size } } ?: return
    LOG.info("Closed patch session ${session.name}: $reason")
  }

  companion object {
    private val LOG = Logger.getInstance(PatchEngine::class.java)
  }
}

class RdPatchEngine : PatchEngine() {
  inner class ChangeAccumulatingSessionToken(session: ChangeAccumulatingSession) : SessionToken(session) {
    override fun close() = closeSession(session)
  }

  override fun openAccumulatingSession(nested: Boolean, name: String): ChangeAccumulatingSessionToken {
    if (!nested && hasActivePatch) throw PatchEngineRetryException("Another patch is being built: cannot open $name")
    val session = ChangeAccumulatingSession(name)
    push(session)
    return ChangeAccumulatingSessionToken(session)
  }
}
