// Stand-in for the IDE host's ProcessCanceledException (com.intellij.openapi.progress): work was cancelled.
package com.intellij.openapi.progress

class ProcessCanceledException(cause: Throwable? = null) : java.util.concurrent.CancellationException(cause?.toString()) {
  init { if (cause != null) initCause(cause) }
}
