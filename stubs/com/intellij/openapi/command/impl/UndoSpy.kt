// Stand-in for the host IDE's undo spy: listens to the undo manager's commands and undoable actions on the application's message bus.
package com.intellij.openapi.command.impl

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class UndoableActionType {
  LOCAL, GLOBAL;

  companion object {
    fun forAction(action: UndoableAction): UndoableActionType = if (action.isGlobal) GLOBAL else LOCAL
  }
}

interface UndoSpy {
  fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy)
  fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType)
  fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean)
  fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean)
  fun commandMergerFlushed(project: Project?)

  companion object {
    @JvmField
    val TOPIC: Topic<UndoSpy> = Topic.create(UndoSpy::class.java)
  }
}
