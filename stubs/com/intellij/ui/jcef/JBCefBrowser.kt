// Stand-in for the host IDE's embedded browser: the panel that shows it.
package com.intellij.ui.jcef

import javax.swing.JPanel

class JBCefBrowser {
  class MyPanel : JPanel()
}
