/*
 * Builds the remote popup menu model for one client editor's intention list and serves the
 * client's execute, preview and submenu requests against it. Each converted action gets a fresh
 * numeric id, and the action is recorded in the instance maps under that id. The handlers
 * installed by createModel later resolve the ids that the client sends back through those same
 * maps. As a result, ids are only meaningful after the conversion that produced them. Submenus are
 * built only when the client asks to expand an item, and each expansion adds new ids to the maps.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Icon

internal class AltEnterMenu(private val session: ClientProjectSession, private val editor: Editor) {
  /**
   * Only top-level items from CachedIntentions land here, so lookups for fix offsets and submenu
   * option actions find nothing for nested children or submenu entries.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Every converted item is registered here, including eagerly converted children and lazily built
   * submenu entries, so any of them can be executed or previewed.
   */
  private val actionsById = mutableMapOf<Int, IntentionAction>()

  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    // The model starts with no items; the converted list is set afterwards, and isPrepared is
    // flipped only once items and handlers are in place.
    val model = RdPopupMenuModel(listOf(), RdDefaultPopupWindowContext(), null, true, true)
    val items = convertItems(cachedIntentions, session)
    model.items.set(RdPopupMenuModelItems(items, 0, 0))
    model.executeItem.setSuspendPreserveClientId { requestLifetime, itemId -> executeItem(requestLifetime, itemId) }
    model.previewItem.setSuspendPreserveClientId { requestLifetime, itemId -> previewItem(requestLifetime, itemId) }
    // An id missing from itemsById is only logged, and the request's submenu is never set. Known
    // items get a submenu whose entries are converted from their option actions, which allocates
    // new ids on each expansion.
    model.expandSubmenu.viewNotNull(lifetime) { _, expandRequest ->
      val action = itemsById[expandRequest.expandedItem]
      if (action == null) {
        LOG.debug("Could not find action for id ${expandRequest.expandedItem}")
        return@viewNotNull
      }
      LOG.debug("Expand item request allowed on backend: ${expandRequest.expandedItem}")
      val submenu = RdPopupSubmenuModel(null, true, true)
      val submenuItems = convertItems(action.optionActions, session)
      submenu.items.set(RdPopupMenuModelItems(submenuItems, 0, 0))
      submenu.executeItem.setSuspendPreserveClientId { requestLifetime, itemId -> executeItem(requestLifetime, itemId) }
      submenu.isPrepared.set(true)
      expandRequest.submenu.set(submenu)
    }
    model.isPrepared.set(true)
    return model
  }

  /**
   * Returns true, doing nothing, when the id is unknown, the request lifetime has ended, or the
   * project or editor is disposed. Returns false when the action cannot run during indexing or no
   * PSI file is found. Otherwise it returns whatever the interaction helper reports.
   */
  private suspend fun executeItem(lifetime: Lifetime, itemId: Int): Boolean {
    val intention = actionsById[itemId] ?: return true
    // Hints are hidden before any of the bail-out checks, so they disappear even when nothing
    // runs.
    HintManager.getInstance().hideAllHints()
    if (lifetime.isNotAlive) return true
    if (session.project.isDisposed || editor.isDisposed) return true

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(intention))
      return false

    // Waiting for committed documents keeps the PSI file in step with the editor text before the
    // action is invoked.
    val file = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false

    val marker = IntentionActionFeelLuckyUiMarker.createToken(intention)
    return BackendFeelLuckyUiHelper.getInstance(session.appSession).executeWithUiInteractionMarker(marker) {
      // Once chosen, the action runs in a non-cancelable section so cancellation cannot stop it
      // halfway through an edit.
      Cancellation.withNonCancelableSection().use {
        ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, intention, intention.text)
      }
    }
  }

  /**
   * Applies the same lookup and guards as executeItem, but every early exit yields null instead of
   * a boolean.
   */
  private suspend fun previewItem(lifetime: Lifetime, itemId: Int): RdIntentionPreviewInfo? {
    val intention = actionsById[itemId] ?: return null
    HintManager.getInstance().hideAllHints()
    if (lifetime.isNotAlive) return null
    if (session.project.isDisposed || editor.isDisposed) return null

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(intention))
      return null

    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val file = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
      // Items not kept in itemsById, such as children or submenu entries, are previewed with
      // offset -1.
      val offset = itemsById[itemId]?.fixOffset ?: -1
      val customInfo = IntentionPreviewComputable(session.project, intention, file, editor, offset).call()
      // The computed preview may have no remote form; a null result is passed through, and its
      // type is traced for diagnosis.
      val result = customInfo.toRd()
      if (result == null && LOG.isTraceEnabled) {
        LOG.trace("Could not convert ${customInfo.javaClass.simpleName} to RdIntentionPreviewInfo: $customInfo")
      }
      result
    }
  }

  /**
   * Converts nested lists (children and option actions) with kind Other and no further children,
   * so nesting stops at one level below the caller.
   */
  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return intentions
      .filter { intention -> isSupported(intention, session) }
      .map { intention -> convertItem(intention, listOf(), session) }
  }

  /**
   * Converts the top-level cached actions, keeping each action's icon and its category kind.
   */
  private fun convertItems(
    cachedIntentions: CachedIntentions,
    session: ClientProjectSession
  ): List<RdPopupMenuModelItem> {
    return cachedIntentions.allActions
      .filter { intention -> isSupported(intention.action, session) }
      .map { intention -> convertItem(intention, cachedIntentions.getIcon(intention), cachedIntentions.getKind(intention), session) }
  }

  // Controllers get every action; other sessions cannot run inspections
  private fun isSupported(intention: IntentionAction, session: ClientProjectSession): Boolean =
    when {
      session.isController -> true
      else -> intention !is RunInspectionIntention
    }

  private fun convertItem(
    item: IntentionActionWithTextCaching,
    icon: Icon?,
    kind: RdPopupMenuItemKind,
    session: ClientProjectSession,
  ): RdPopupMenuModelItem {
    // The counter lives in the companion object, so ids never repeat across menus: if the first
    // menu takes ids 1 to 3, the next starts at 4.
    val itemId = idCounter.incrementAndGet()
    itemsById[itemId] = item
    actionsById[itemId] = item.action

    return doConvertItem(item.action, itemId, icon, item.optionActions, kind, session)
  }

  private fun convertItem(intention: IntentionAction, children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    // Only Iconable actions supply an icon, requested with flags 0; other actions show none.
    val icon = if (intention is Iconable) intention.getIcon(0) else null
    val itemId = idCounter.incrementAndGet()
    actionsById[itemId] = intention

    return doConvertItem(intention, itemId, icon, children, RdPopupMenuItemKind.Other, session)
  }

  private fun doConvertItem(
    intention: IntentionAction,
    itemId: Int,
    icon: Icon?,
    children: List<IntentionAction>,
    kind: RdPopupMenuItemKind,
    session: ClientProjectSession
  ): RdPopupMenuModelItem {
    // Display properties are sent only for actions that customize their own presentation; for all
    // others the field is null.
    val customizableIntentionActionProperties = when (intention) {
      is CustomizableIntentionAction -> {
        RdCustomizableIntentionActionProperties(
          intention.isShowIcon,
          intention.isSelectable,
          intention.isShowSubmenu,
          intention.tooltipText
        )
      }
      else -> null
    }
    val iconModel = icon?.toModel()
    val text = intention.text.toRichAttributedText()
    // Only the first textual form of the action's shortcut set is shown, or none if it has no
    // shortcuts.
    val shortcut = IntentionActionWithTextCaching.getShortcutSet(intention)?.getStringPresentation()?.firstOrNull()?.toRichAttributedText()
    val actionId = tryGetActionId(intention)
    // Children are converted eagerly into the item here, and the expand handler converts the same
    // option actions again under new ids.
    val canExpand = children.isNotEmpty()
    val childItems = convertItems(children, session)
    val priority = intention.getPriority()
    return RdPopupMenuModelItem(
      itemId,
      iconModel,
      null,
      text,
      shortcut,
      actionId,
      null,
      null,
      false,
      true,
      canExpand,
      false,
      childItems,
      kind,
      priority,
      customizableIntentionActionProperties
    )
  }

  /**
   * Only intentions that are also platform actions can have a registered action id; the lookup may
   * still return null.
   */
  private fun tryGetActionId(intention: IntentionAction): String? {
    return when (intention) {
      is AnAction -> ActionManager.getInstance().getId(intention)
      else -> null
    }
  }

  /**
   * Categories are tested in a fixed order, so an action present in several lists gets the first
   * matching kind, for example ErrorFix over Intention.
   */
  private fun CachedIntentions.getKind(action: IntentionActionWithTextCaching): RdPopupMenuItemKind =
    when (action) {
      in errorFixes -> RdPopupMenuItemKind.ErrorFix
      in inspectionFixes -> RdPopupMenuItemKind.InspectionFix
      in intentions -> RdPopupMenuItemKind.Intention
      in gutters -> RdPopupMenuItemKind.Gutter
      in notifications -> RdPopupMenuItemKind.Notification
      else -> RdPopupMenuItemKind.Other
    }

  /**
   * Delegating wrappers are unwrapped first so that a wrapped action's own priority is reported;
   * actions without a priority yield null.
   */
  private fun IntentionAction.getPriority(): RdPopupMenuItemPriority? =
    when (val action = IntentionActionDelegate.unwrap(this)) {
      is PriorityAction ->
        when (action.priority) {
          PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
          PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
          PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
          PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
          PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
        }
      else -> null
    }

  companion object {
    private val LOG = logger<AltEnterMenu>()
    private val idCounter = AtomicInteger()

    /**
     * Both flags are constants, so callers checking them always see the menu as enabled.
     */
    fun isEnabled(): Boolean = true

    fun isDisabled(): Boolean = false
  }
}
