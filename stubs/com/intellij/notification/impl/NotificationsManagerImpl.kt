// Stand-in for the host IDE's notifications manager: the client property of notification balloons' content.
package com.intellij.notification.impl

object NotificationsManagerImpl {
  const val NOTIFICATION_BALLOON_FLAG = "NOTIFICATION_BALLOON_FLAG"
}
