// Stand-in for the host IDE's platform utilities: which IDE the host is; the stand-in host is none of the named ones.
package com.intellij.util

object PlatformUtils {
  @JvmStatic
  fun isCLion(): Boolean = false

  @JvmStatic
  fun isAppCode(): Boolean = false
}
