// Stand-in for the split-connection transport's settings (short obfuscated names kept): the time a connect attempt may take.
package com.intellij.platform.split.connection.u.h

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class k {
  @Volatile
  var connectTimeout: Duration = 30.seconds

  fun N(): Duration = connectTimeout

  object Y {
    private val settings = k()

    fun h(): k = settings
  }
}
