// Stand-in for the host IDE's status bar progress panel: the client property of its fake (empty) progress balloons.
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  const val FAKE_BALLOON = "FAKE_BALLOON"
}
