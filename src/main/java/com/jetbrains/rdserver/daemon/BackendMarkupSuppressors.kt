package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal

/** While suppressed, markup is not sent to the client; [resumed] fires when the last suppression ends. */
class MarkupSuppressor {
  private val reasons = ArrayList<String>()
  val resumed = Signal<Unit>()

  val isSuppressed: Boolean get() = synchronized(reasons) { reasons.isNotEmpty() }

  fun suppress(lifetime: Lifetime, reason: String) {
    synchronized(reasons) { reasons.add(reason) }
    lifetime.onTermination {
      val last = synchronized(reasons) { reasons.remove(reason); reasons.isEmpty() }
      if (last) resumed.fire(Unit)
    }
  }
}

class BackendMarkupSuppressors(@Suppress("unused") private val session: ClientAppSession) {
  /** Holds back all markup of the session. */
  val globalSuppressor = MarkupSuppressor()

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.getService(BackendMarkupSuppressors::class.java)
  }
}
