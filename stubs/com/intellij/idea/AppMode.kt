// Stand-in for the host IDE's start mode: the host that loads this plug-in serves remote clients.
package com.intellij.idea

object AppMode {
  @JvmStatic
  fun isRemoteDevHost(): Boolean = true
}
