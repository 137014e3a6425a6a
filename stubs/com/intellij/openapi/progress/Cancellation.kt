// Stand-in for the host IDE's cancellation sections; the stand-in host cancels no running action, so a non-cancelable section has nothing to hold off.
package com.intellij.openapi.progress

object Cancellation {
  @JvmStatic
  fun withNonCancelableSection(): AutoCloseable = AutoCloseable {}
}
