// Stand-in for the IDE host's threading assertions (com.intellij.util.concurrency).
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  @JvmStatic fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
  @JvmStatic fun assertBackgroundThread() = check(!SwingUtilities.isEventDispatchThread()) { "Access from the event dispatch thread is not allowed" }
  @JvmStatic fun assertReadAccess() {}
  @JvmStatic fun assertWriteAccess() {}
}
