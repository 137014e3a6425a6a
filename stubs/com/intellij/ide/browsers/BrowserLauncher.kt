// Stand-in for the host IDE's browser launcher: no browser is started here, it records each URL it is asked to open.
package com.intellij.ide.browsers

import java.util.concurrent.CopyOnWriteArrayList

object BrowserLauncher {
  val openedUrls: MutableList<String> = CopyOnWriteArrayList()

  fun browse(url: String) {
    openedUrls += url
  }
}
