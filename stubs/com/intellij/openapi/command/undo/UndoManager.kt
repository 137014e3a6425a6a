// Stand-in for the host IDE's undo manager: the project's commands with their undoable actions, undone and redone as a whole, told to the undo spies.
package com.intellij.openapi.command.undo

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application

class DocumentReference(val document: Document)

open class UndoManager(protected val project: Project) {
  private val done = ArrayList<List<UndoableAction>>()
  private val undone = ArrayList<List<UndoableAction>>()
  private var command: MutableList<UndoableAction>? = null
  private var undoing = false
  private var redoing = false

  private val spy: UndoSpy get() = application.messageBus.syncPublisher(UndoSpy.TOPIC)

  fun isUndoInProgress(): Boolean = undoing

  fun isRedoInProgress(): Boolean = redoing

  fun undoableActionPerformed(action: UndoableAction) {
    command?.add(action)
    spy.undoableActionAdded(project, action, UndoableActionType.forAction(action))
  }

  internal fun commandStarted(policy: UndoConfirmationPolicy) {
    command = ArrayList()
    spy.commandStarted(project, policy)
  }

  /**
   * groupId and isTransparent only go to the spies in this stub; IntelliJ's undo manager merges
   * consecutive commands of one group into a single undo step.
   */
  internal fun commandFinished(name: String?, groupId: Any?, isTransparent: Boolean) {
    command?.takeIf { it.isNotEmpty() }?.let {
      done += it
      undone.clear()
    }
    command = null
    spy.commandFinished(project, name, groupId, isTransparent)
  }

  /**
   * The editor only goes to the spies: this stub undoes the project's last command whatever it
   * touched, while IntelliJ keeps separate undo stacks per document.
   */
  fun undo(editor: FileEditor?) {
    val actions = done.removeLastOrNull() ?: return
    undoing = true
    try {
      actions.asReversed().forEach { it.undo() }
    }
    finally {
      undoing = false
    }
    undone += actions
    spy.undoRedoPerformed(project, editor, true)
  }

  fun redo(editor: FileEditor?) {
    val actions = undone.removeLastOrNull() ?: return
    redoing = true
    try {
      actions.forEach { it.redo() }
    }
    finally {
      redoing = false
    }
    done += actions
    spy.undoRedoPerformed(project, editor, false)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = project.service()
  }
}
