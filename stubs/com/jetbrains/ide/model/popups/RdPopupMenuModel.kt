// Stand-in for the protocol's popup menu models: the menu the client shows, its items and submenus, intention previews, and the client's Alt+Enter.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Property

/** Text the client draws in parts, each with its own attributes. */
data class RdRichAttributedText(val parts: List<String>)

enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }

enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

data class RdCustomizableIntentionActionProperties(val isShowIcon: Boolean, val isSelectable: Boolean, val isShowSubmenu: Boolean, val tooltipText: String?)

data class RdPopupMenuModelItem(
  val id: Int,
  val icon: IconModel?,
  val disabledIcon: IconModel?,
  val text: RdRichAttributedText,
  val shortcut: RdRichAttributedText?,
  val actionId: String?,
  val description: String?,
  val separatorText: String?,
  val isSelected: Boolean,
  val isEnabled: Boolean,
  val canExpand: Boolean,
  val isToggled: Boolean,
  val children: List<RdPopupMenuModelItem>,
  val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?,
  val customizableProperties: RdCustomizableIntentionActionProperties?,
)

data class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val firstVisibleIndex: Int)

sealed class RdIntentionPreviewInfo

data class RdIntentionPreviewHtml(val html: String) : RdIntentionPreviewInfo()

class RdDefaultPopupWindowContext

/** A menu: the backend fills its items and runs the item the client executes. */
open class RdPopupSubmenuModel(val title: String?, val isSpeedSearchEnabled: Boolean, val isAutoSelectionEnabled: Boolean) {
  val items = Property<RdPopupMenuModelItems?>(null)
  val executeItem = RdCall<Int, Boolean>()
  val isPrepared = Property(false)
}

/** The client expanding an item: the backend answers its submenu. */
class RdPopupMenuExpandRequest(val expandedItem: Int) {
  val submenu = Property<RdPopupSubmenuModel?>(null)
}

class RdPopupMenuModel(
  val adTexts: List<String>,
  val context: RdDefaultPopupWindowContext,
  title: String?,
  isSpeedSearchEnabled: Boolean,
  isAutoSelectionEnabled: Boolean,
) : RdPopupSubmenuModel(title, isSpeedSearchEnabled, isAutoSelectionEnabled) {
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = Property<RdPopupMenuExpandRequest?>(null)
}

/** The client's Alt+Enter in its editor of a file (the path relative to the project's folder) at its caret offset. */
data class RdAltEnterRequest(val filePath: String, val caretOffset: Int)

class RdAltEnterModel {
  /** The client asks for the menu of the intentions at its caret; none when it has no editor of that file. */
  val showIntentions = RdCall<RdAltEnterRequest, RdPopupMenuModel?>()
}

val Solution.altEnterModel: RdAltEnterModel get() = getOrCreateExtension("altEnterModel") { RdAltEnterModel() }
