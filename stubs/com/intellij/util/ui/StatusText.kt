// Stand-in for the host IDE's status text (the text a component shows while empty) and the components that have one.
package com.intellij.util.ui

class StatusText

interface ComponentWithEmptyText {
  val emptyText: StatusText
}
