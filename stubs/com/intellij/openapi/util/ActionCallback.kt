// Stand-in for the host IDE's action callback: the callback of an action that has finished.
package com.intellij.openapi.util

class ActionCallback private constructor() {
  companion object {
    @JvmField
    val DONE = ActionCallback()
  }
}
