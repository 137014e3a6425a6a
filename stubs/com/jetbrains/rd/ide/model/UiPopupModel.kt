// Stand-in for the protocol's popup models: the popups and balloons a client shows, where it places them and how they close.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/** A client's active popups and balloons by their backend ids; a popup is bound while the map holds it. */
class UiPopupModel {
  val activePopups = ViewableMap<Int, BeAbstractPopup>().also { popups ->
    popups.adviseAddRemove(Lifetime.eternal) { kind, _, popup -> popup.isBound = kind == AddRemove.Add }
  }
  val beBalloons = ViewableMap<Int, BeBalloon>()
}

val IProtocol.uiPopupModel: UiPopupModel get() = getOrCreateExtension("uiPopupModel") { UiPopupModel() }

class BeAbstractPopup(
  val content: BeControl,
  val context: BePopupPositionContext?,
  val title: String?,
  val adText: String?,
  val size: BeControlSize,
  val resizable: Boolean,
  val movable: Boolean,
  val modal: Boolean,
  val requestFocus: Boolean,
  val cancelOnClickOutside: Boolean,
) : BeControl() {
  @Volatile
  var isBound = false
  val loaded = Signal<Unit>()
  val resize = Signal<BeControlSize>()
  val result = Property<DialogResult?>(null)
}

data class BeBalloonSettings(val title: String?)

class BeBalloon(val content: BeControl, val settings: BeBalloonSettings) {
  val context = Property<BePopupPositionContext?>(null)
  val updateLayout = Signal<Unit>()

  /** Fired by the client when it hides the balloon, with whether it was closed as accepted. */
  val hideWithResult = Signal<Boolean>()
}

enum class BeComponentAnchor { TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }

/** The [popupAnchor] of the popup put at the [componentAnchor] of the control [componentId]. */
data class BePopupRelativePoint(val componentId: UIElementId, val componentAnchor: BeComponentAnchor, val popupAnchor: BeComponentAnchor)

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

enum class BePopupPosition { below, above, atLeft, atRight }

data class TextControlId(val id: String)

sealed class BePopupPositionContext

data class BePopupPositionComponentContext(val point: BePopupRelativePoint) : BePopupPositionContext()

class BePopupPositionDataContextContext : BePopupPositionContext()

class BePopupPositionFocusContext : BePopupPositionContext()

data class BePopupPositionScreenPointContext(val x: Int, val y: Int) : BePopupPositionContext()

data class BePopupPositionActiveWindowContext(val projectId: RdProjectId) : BePopupPositionContext()

open class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BePopupPosition? = null) : BePopupPositionContext()

class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, textControlId: TextControlId, position: BePopupPosition? = null) :
  BePopupPositionEditorContext(textControlId, position)

data class BePopupPositionEditorGutterContext(val position: BePopupPosition?, val line: Int, val controlId: TextControlId) : BePopupPositionContext()
