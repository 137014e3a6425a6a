// Stand-in for the host IDE's mod commands: what an action asks the IDE to do, and the executor that does it.
package com.intellij.modcommand

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.application

sealed interface ModCommand {
  companion object {
    @JvmStatic
    fun error(message: String): ModCommand = ModDisplayMessage(message)
  }
}

class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
  fun commands(): List<ModCommand> = commands
}

/** An error shown to the user. */
class ModDisplayMessage(val messageText: String) : ModCommand

/** Changes of the IDE's own settings (the registry's values in the stand-in host), each by its id. */
class ModUpdateSystemOptions(val options: List<ModifiedOption>) : ModCommand {
  data class ModifiedOption(val bindId: String, val oldValue: Any?, val newValue: Any?)
}

object ModNothing : ModCommand

class ModChooseAction : ModCommand
class ModCopyToClipboard : ModCommand
class ModOpenUrl : ModCommand
class ModCreateFile : ModCommand
class ModDeleteFile : ModCommand
class ModMoveFile : ModCommand
class ModHighlight : ModCommand
class ModNavigate : ModCommand
class ModStartRename : ModCommand
class ModStartTemplate : ModCommand
class ModUpdateFileText : ModCommand
class ModUpdateReferences : ModCommand
class ModShowConflicts : ModCommand
class ModEditOptions : ModCommand

/** Where an action runs. */
class ActionContext(val project: Project, val file: PsiFile)

interface ModCommandExecutor {
  fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?)

  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

  interface BatchExecutionResult

  enum class Result : BatchExecutionResult { SUCCESS }

  class ErrorResult(val message: String) : BatchExecutionResult

  companion object {
    @JvmStatic
    fun getInstance(): ModCommandExecutor = application.service()
  }
}
