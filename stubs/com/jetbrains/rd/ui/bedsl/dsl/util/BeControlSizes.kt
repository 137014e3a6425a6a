// Stand-in for the shared library's control sizes.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeDefault

object BeControlSizes {
  /** The size the client gives a control by its content. */
  val defaultSize: BeControlSize = BeControlSizeDefault
}
