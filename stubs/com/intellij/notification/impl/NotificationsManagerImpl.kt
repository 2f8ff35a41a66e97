// Stand-in for the IDE host's notifications manager (com.intellij.notification.impl): the client property
// that marks a balloon's content as a notification.
package com.intellij.notification.impl

object NotificationsManagerImpl {
  const val NOTIFICATION_BALLOON_FLAG: String = "NOTIFICATION_BALLOON_FLAG"
}
