// Stand-in for the host IDE's mod command executor: it applies composites, errors, setting changes and nothing; the stand-in host has no other.
package com.intellij.lang.impl.modcommand

import com.intellij.codeInsight.hint.HintManager
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry

open class ModCommandExecutorImpl : ModCommandExecutor {
  /** Applies the command; an error is shown in the editor. */
  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    val error = apply(command) ?: return
    if (editor != null) HintManager.getInstance().showErrorHint(editor, error)
  }

  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult =
    apply(command)?.let { ModCommandExecutor.ErrorResult(it) } ?: ModCommandExecutor.Result.SUCCESS

  /** Applies the command, up to the first error, which it answers. */
  private fun apply(command: ModCommand): String? = when (command) {
    is ModCompositeCommand -> command.commands().firstNotNullOfOrNull { apply(it) }
    is ModDisplayMessage -> command.messageText
    is ModUpdateSystemOptions -> null.also { command.options.forEach { Registry.get(it.bindId).setValue(it.newValue.toString()) } }
    is ModNothing -> null
    else -> throw UnsupportedOperationException("The stand-in host does not apply ${command.javaClass.simpleName}")
  }
}
