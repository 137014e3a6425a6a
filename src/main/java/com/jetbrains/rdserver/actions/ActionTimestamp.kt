package com.jetbrains.rdserver.actions

object ActionTimestamp {
  /** Flow flag: no guard flags are set, so callers take their ordinary path. */
  fun getGuardFlags(): Any? = null
}
