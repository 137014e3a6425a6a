// Stand-in for the shared library's conversions of host UI values to client models.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.rd.ide.model.BePopupPosition

object BeUtil {
  fun toBePosition(position: Balloon.Position?): BePopupPosition? = position?.let { BePopupPosition.valueOf(it.name) }
}
