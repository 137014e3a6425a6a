/*
 * Runs a client's alt-enter popup end to end. A test IntentionMenuContributor feeds three lists of
 * actions into the cached intentions, BackendAltEnterHost answers showIntentions over the
 * session's protocol model, and executeItem runs the chosen action on the client's editor.
 * RemoteModCommandExecutor is registered as the application's ModCommandExecutor, and a registry
 * option set to false in init shows whether a system-options command took effect, which the tests
 * expect for controllers and not for guests. Tests fill the lists before connecting.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.IntentionMenuContributor
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilBase
import com.intellij.util.application
import com.jetbrains.ide.model.popups.RdAltEnterRequest
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.altEnterModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.core.protocolModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class IntentionsTest {
  private val host = TestHost()
  private val project = host.openProject()
  /**
   * Backing file with the same text as the editors' documents; the popup request names it as
   * a.txt.
   */
  private val path = Files.writeString(Path.of(project.basePath!!).resolve("a.txt"), "text")
  /**
   * Filled by each test before altEnter; the contributor reads them on every request.
   */
  private val errorFixes = ArrayList<IntentionAction>()
  private val inspectionFixes = ArrayList<IntentionAction>()
  private val intentions = ArrayList<IntentionAction>()

  init {
    application.registerService(ModCommandExecutor::class.java, RemoteModCommandExecutor::class.java)
    // Each listed action is wrapped with the request's offset and added to its matching group;
    // project is the parent disposable, so the contributor ends with the project.
    IntentionMenuContributor.EP_NAME.registerExtension({ _, _, cached, offset ->
      errorFixes.forEach { cached.errorFixes += IntentionActionWithTextCaching(it, fixOffset = offset) }
      inspectionFixes.forEach { cached.inspectionFixes += IntentionActionWithTextCaching(it, fixOffset = offset) }
      intentions.forEach { cached.intentions += IntentionActionWithTextCaching(it, fixOffset = offset) }
    }, project)
    // Every test starts from false, so a run that applies the command shows up as true.
    Registry.get(OPTION).setValue("false")
  }

  @AfterEach
  fun close() = host.close()

  private class Insert(override val text: String) : IntentionAction {
    // Inserts its own text at offset 0, so "fix " on the document text gives "fix text".
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = editor!!.document.insertString(0, text)
  }

  private class RunCommand(private val command: ModCommand) : IntentionAction {
    override val text: String get() = "Run $command"
    /**
     * Runs the command through the registered executor in interactive mode, with the editor where
     * a refused command shows its error hint.
     */
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) =
      ModCommandExecutor.getInstance().executeInteractively(ActionContext(project, file!!), command, editor)
  }

  private fun connect(type: ClientType): Pair<RemoteProjectSessionImpl, Editor> {
    val session = host.connect(type, project)
    // Obtains the session's BackendAltEnterHost before any request is sent.
    session.service<BackendAltEnterHost>()
    // Each client gets its own editor on a fresh document holding text, tied to the written file.
    return session to ClientEditorManager.getInstance(session.appSession).createEditor(DocumentImpl("text"), VirtualFile(path))
  }

  /**
   * Requests the popup for a.txt and blocks on the call's result.
   */
  private fun RemoteProjectSessionImpl.altEnter(): RdPopupMenuModel =
    protocolModel.altEnterModel.showIntentions.start(Lifetime.eternal, RdAltEnterRequest("a.txt", 2)).get()!!

  private val RdPopupMenuModel.itemList get() = items.value!!.items

  /**
   * Blocks on executeItem for an item id; the tests assert that it returns true.
   */
  private fun RdPopupMenuModel.execute(id: Int): Boolean = executeItem.start(Lifetime.eternal, id).get()

  /**
   * Changes OPTION from false to true when applied.
   */
  private val systemOptions = ModUpdateSystemOptions(listOf(ModUpdateSystemOptions.ModifiedOption(OPTION, false, true)))

  @Test
  fun `two intentions give two items of their kinds and executing the first changes the document`() {
    errorFixes += Insert("fix ")
    intentions += Insert("intention ")
    val (session, editor) = connect(ClientType.CONTROLLER)
    val menu = session.altEnter()
    // Items come out in group order, error fix before intention, each titled by its action's text.
    assertEquals(listOf(RdPopupMenuItemKind.ErrorFix, RdPopupMenuItemKind.Intention), menu.itemList.map { it.kind })
    assertEquals(listOf(listOf("fix "), listOf("intention ")), menu.itemList.map { it.text.parts })
    assertTrue(menu.isPrepared.value)
    assertTrue(menu.execute(menu.itemList[0].id))
    assertEquals("fix text", editor.document.text)
  }

  @Test
  fun `a guest gets no inspection item, a controller does`() {
    inspectionFixes += RunInspectionIntention("Spelling")
    intentions += Insert("intention ")
    // A run-inspection fix is left out for a guest but offered to a controller.
    assertEquals(listOf(RdPopupMenuItemKind.Intention), connect(ClientType.GUEST).first.altEnter().itemList.map { it.kind })
    assertEquals(listOf(RdPopupMenuItemKind.InspectionFix, RdPopupMenuItemKind.Intention),
                 connect(ClientType.CONTROLLER).first.altEnter().itemList.map { it.kind })
  }

  @Test
  fun `executing an unknown item does nothing`() {
    intentions += Insert("intention ")
    val (session, editor) = connect(ClientType.CONTROLLER)
    val menu = session.altEnter()
    // An id that matches no item still answers true, and the document keeps its text.
    assertTrue(menu.execute(menu.itemList.single().id + 1000))
    assertEquals("text", editor.document.text)
  }

  @Test
  fun `a guest's system options command becomes an error, a controller's runs`() {
    intentions += RunCommand(systemOptions)
    val (guest, guestEditor) = connect(ClientType.GUEST)
    val guestMenu = guest.altEnter()
    // For the guest the command is not applied: the option stays false and an error hint appears
    // on the guest's editor.
    assertTrue(guestMenu.execute(guestMenu.itemList.single().id))
    assertEquals(false, Registry.`is`(OPTION))
    assertEquals(listOf(guestEditor), HintManager.getInstance().errorHints.map { it.first })

    val controller = connect(ClientType.CONTROLLER).first
    val menu = controller.altEnter()
    // For the controller the same command flips the option and leaves no error hint.
    assertTrue(menu.execute(menu.itemList.single().id))
    assertEquals(true, Registry.`is`(OPTION))
    assertTrue(HintManager.getInstance().errorHints.isEmpty())
  }

  @Test
  fun `in batch a guest's composite with one unavailable part becomes an error, a controller's runs`() {
    val (guest, editor) = connect(ClientType.GUEST)
    val context = ActionContext(project, PsiUtilBase.getPsiFileInEditor(editor, project)!!)
    // ModNothing alone would be harmless, yet the guest's composite fails as a whole because of
    // the system-options part, and none of it is applied.
    val composite = ModCompositeCommand(listOf(ModNothing, systemOptions))
    val executor = ModCommandExecutor.getInstance()
    val guestResult = ClientId.withClientId(guest.clientId) { executor.executeInBatch(context, composite) }
    assertTrue(guestResult is ModCommandExecutor.ErrorResult)
    assertEquals(false, Registry.`is`(OPTION))
    val controller = connect(ClientType.CONTROLLER).first
    // Under the controller's client id the same composite succeeds and applies the option.
    assertEquals(ModCommandExecutor.Result.SUCCESS, ClientId.withClientId(controller.clientId) { executor.executeInBatch(context, composite) })
    assertEquals(true, Registry.`is`(OPTION))
  }

  companion object {
    /**
     * Registry key written by systemOptions and read by the assertions.
     */
    private const val OPTION = "test.intentions.system.option"
  }
}
