/*
 * Checks that BackendUndoSpy, listening on UndoSpy.TOPIC for the project with BackendUndoManager
 * registered as its undo manager, turns each command into one patch session of the client's patch
 * engine. Every closed session is stored in patches as its list of descriptors. A command yields a
 * start, an update and a finish, plus an action update carrying file ids when the action touches a
 * document bound to the client. The edit() helper runs one "Type" command that inserts "x" and
 * reports a matching undoable action, so tests vary only the document, the group id and the
 * project.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientType
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.application
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.onEdt
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class BackendUndoSpyTest {
  private val host = TestHost()
  private val project = host.openProject()
  private val session = host.connect(ClientType.GUEST, project).appSession
  /**
   * The file holds "text" on disk under the project's base path, and its document is what most
   * tests edit.
   */
  private val file = VirtualFile(Files.writeString(Path.of(project.basePath!!, "a.txt"), "text"))
  private val document = FileDocumentManager.getInstance().getDocument(file)
  private val patches = ArrayList<List<RdPatchCmdDescriptor>>()

  init {
    (project as ComponentManagerImpl).registerService(UndoManager::class.java, BackendUndoManager::class.java)
    application.messageBus.connect(project).subscribe(UndoSpy.TOPIC, BackendUndoSpy(project))
    // One entry is added per closed patch session, so patches.size counts the commands that
    // reached the engine.
    getEngine(session).closedSessions.advise(Lifetime.eternal) { patch -> patches += patch.items.map { (it as RdCmdItem).descriptor } }
  }

  @AfterEach
  fun close() = host.close()

  /**
   * Passing a different project runs the command outside the project whose spy is subscribed.
   */
  private fun edit(document: Document, groupId: Any?, project: Project = this.project) = onEdt {
    CommandProcessor.getInstance().executeCommand(project, {
      document.insertString(0, "x")
      UndoManager.getInstance(project).undoableActionPerformed(object : UndoableAction {
        override fun undo() = document.deleteString(0, 1)
        override fun redo() = document.insertString(0, "x")
        override fun getAffectedDocuments() = arrayOf(DocumentReference(document))
        override fun isGlobal() = false
      })
    }, "Type", groupId)
  }

  @Test
  fun `a command on a bound document reaches the client's patch engine`() {
    // Binding before the edit is what makes the action update carry this file id.
    val fileId = file.bind(session)
    edit(document, EditorActionUtil.EDIT_COMMAND_GROUP)

    val (start, action, update, finish) = patches.single()
    // The editing command group gives no group id at start but an RdEdtGroupId in the update.
    assertNull((start as RdPatchCmdDescriptorStart).groupId)
    assertEquals(listOf(fileId), (action as RdPatchUndoableActionUpdate).fileIds)
    assertTrue((update as RdPatchCmdDescriptorUpdate).groupId is RdEdtGroupId)
    assertTrue(finish is RdPatchCmdDescriptorFinish)
    // No session is left open after the finish descriptor.
    assertNull(getEngine(session).currentSession)
  }

  @Test
  fun `another project's command and an undo push nothing`() {
    edit(document, null, host.openProject())
    assertEquals(emptyList<Any>(), patches)

    edit(document, null)
    // The undo adds no patch, so the count stays at the single one from the edit just before.
    onEdt { UndoManager.getInstance(project).undo(null) }
    assertEquals(1, patches.size)
  }

  @Test
  fun `an action on no bound document pushes no update`() {
    edit(DocumentImpl("text"), "typing")

    // The document is not bound, so there is no action update, and the string group "typing" maps
    // to RdStringGroupId("typing").
    val (start, update, finish) = patches.single()
    assertTrue(start is RdPatchCmdDescriptorStart)
    assertEquals(RdStringGroupId("typing"), (update as RdPatchCmdDescriptorUpdate).groupId)
    assertTrue(finish is RdPatchCmdDescriptorFinish)
  }

  @Test
  fun `group ids of transparent, document and editing commands`() {
    onEdt { CommandProcessor.getInstance().runUndoTransparentAction { edit(document, null) } }
    edit(document, document)
    edit(document, DocCommandGroupId(document))

    val transparent = patches[0]
    // An undo-transparent action marks both the start and the update with RdTrnspGroupId.
    assertTrue((transparent.first() as RdPatchCmdDescriptorStart).groupId is RdTrnspGroupId)
    assertTrue((transparent[2] as RdPatchCmdDescriptorUpdate).groupId is RdTrnspGroupId)
    // Using the document itself as the group id gives RdDocGroupId of its bound file id, while a
    // DocCommandGroupId gives no group id.
    assertEquals(RdDocGroupId(file.bind(session)), (patches[1][2] as RdPatchCmdDescriptorUpdate).groupId)
    assertNull((patches[2][2] as RdPatchCmdDescriptorUpdate).groupId)
  }
}
