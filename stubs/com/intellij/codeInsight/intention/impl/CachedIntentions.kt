// Stand-in for the host IDE's Alt+Enter intentions: those available at an editor's caret by kind, collected from contributors, and invoking one.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import javax.swing.Icon

/** An intention as the menu shows it: with its option actions (its submenu) and the offset it fixes. */
class IntentionActionWithTextCaching(val action: IntentionAction, val optionActions: List<IntentionAction> = emptyList(), val fixOffset: Int = -1) {
  companion object {
    @JvmStatic
    fun getShortcutSet(action: IntentionAction): ShortcutSet? = (IntentionActionDelegate.unwrap(action) as? ShortcutProvider)?.shortcut
  }
}

class CachedIntentions {
  val errorFixes = LinkedHashSet<IntentionActionWithTextCaching>()
  val inspectionFixes = LinkedHashSet<IntentionActionWithTextCaching>()
  val intentions = LinkedHashSet<IntentionActionWithTextCaching>()
  val gutters = LinkedHashSet<IntentionActionWithTextCaching>()
  val notifications = LinkedHashSet<IntentionActionWithTextCaching>()

  val allActions: List<IntentionActionWithTextCaching> get() = (errorFixes + inspectionFixes + intentions + gutters + notifications).toList()

  fun getIcon(action: IntentionActionWithTextCaching): Icon? = (IntentionActionDelegate.unwrap(action.action) as? Iconable)?.getIcon(0)
}

/** Adds what it offers at an offset of an editor to the cached intentions, as the host's highlighting and intention manager do. */
fun interface IntentionMenuContributor {
  fun collectActions(editor: Editor, file: PsiFile, intentions: CachedIntentions, offset: Int)

  companion object {
    val EP_NAME = ExtensionPointName<IntentionMenuContributor>("com.intellij.intentionMenuContributor")
  }
}

object ShowIntentionActionsHandler {
  @JvmStatic
  fun calcCachedIntentions(editor: Editor, file: PsiFile, offset: Int): CachedIntentions =
    CachedIntentions().also { intentions -> IntentionMenuContributor.EP_NAME.extensionList.forEach { it.collectActions(editor, file, intentions, offset) } }

  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun chooseActionAndInvoke(file: PsiFile, editor: Editor?, action: IntentionAction, text: String): Boolean {
    action.invoke(file.project, editor, file)
    return true
  }
}
