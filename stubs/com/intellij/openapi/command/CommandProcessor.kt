// Stand-in for the host IDE's command processor: runs commands (and undo-transparent actions) and tells the project's undo manager.
package com.intellij.openapi.command

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project

enum class UndoConfirmationPolicy { DEFAULT }

class CommandProcessor {
  var currentCommand: Runnable? = null
    private set
  var currentCommandName: String? = null
    private set
  var isUndoTransparentActionInProgress: Boolean = false
    private set

  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?,
                     policy: UndoConfirmationPolicy = UndoConfirmationPolicy.DEFAULT) {
    val undoManager = project?.let { UndoManager.getInstance(it) }
    // A nested call here starts its own undo command and clears these fields on return, whereas
    // the IDE just runs it inside the outer command.
    currentCommand = command
    currentCommandName = name
    try {
      undoManager?.commandStarted(policy)
      command.run()
    }
    finally {
      undoManager?.commandFinished(name, groupId, isUndoTransparentActionInProgress)
      currentCommand = null
      currentCommandName = null
    }
  }

  fun runUndoTransparentAction(action: Runnable) {
    val previous = isUndoTransparentActionInProgress
    isUndoTransparentActionInProgress = true
    try {
      action.run()
    }
    finally {
      isUndoTransparentActionInProgress = previous
    }
  }

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic
    fun getInstance(): CommandProcessor = instance
  }
}
