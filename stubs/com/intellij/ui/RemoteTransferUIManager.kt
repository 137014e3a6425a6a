// Stand-in for the host IDE's marks on components about how they are shown on a remote client (client properties).
package com.intellij.ui

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

object RemoteTransferUIManager {
  /** The component converts well to a client control model. */
  const val WELL_BE_CONTROLIZABLE = "RemoteTransferUIManager.wellBeControlizable"

  /** The component (or an editor's content component) must not be converted to a control model in a client's window. */
  const val BE_CONTROLIZATION_FORBIDDEN_IN_LUX = "RemoteTransferUIManager.beControlizationForbiddenInLux"

  /** The component paints quickly, so painting it locally as well costs little. */
  const val PAINTED_QUICKLY = "RemoteTransferUIManager.paintedQuickly"

  @JvmStatic
  fun isWellBeControlizable(component: JComponent): Boolean = component.getClientProperty(WELL_BE_CONTROLIZABLE) == true

  @JvmStatic
  fun isBeControlizationForbiddenInLux(component: JComponent): Boolean =
    component.getClientProperty(BE_CONTROLIZATION_FORBIDDEN_IN_LUX) == true

  @JvmStatic
  fun isBeControlizationForbiddenInLux(editor: Editor): Boolean = isBeControlizationForbiddenInLux(editor.contentComponent)

  @JvmStatic
  fun isPaintedQuickly(component: JComponent): Boolean = component.getClientProperty(PAINTED_QUICKLY) == true
}
