package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPosition
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.awt.Dimension

object BeBackendContextProvider {
  /**
   * Where the client shows something put at [point]: at the text position of the point in an editor the client shows,
   * else at the point on the screen (the client fits [preferredSize] there itself).
   */
  fun getPointContext(
    session: ClientAppSession,
    point: RelativePoint,
    @Suppress("UNUSED_PARAMETER") preferredSize: Dimension? = null,
    position: BePopupPosition? = null,
  ): BePopupPositionContext? {
    val editor = (point.originalComponent as? EditorComponentImpl)?.editor
    val textControlId = editor?.let { BackendEditorHost.textControlIdForSession(it, session) }
    if (textControlId != null) {
      val target = editor.xyToLogicalPosition(point.originalPoint)
      return BePopupPositionEditorAnchorContext(BeEditorAnchor(target.line, target.column, target.leansForward), textControlId, position)
    }
    val screenPoint = point.screenPoint
    return BePopupPositionScreenPointContext(screenPoint.x, screenPoint.y)
  }
}
