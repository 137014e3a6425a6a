// The start: does the host's part for this plug-in, opening a project folder and connecting one client session.
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.application
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.portForwarding.internal.BackendPortForwardingManager
import com.jetbrains.rdserver.projectView.BackendProjectViewSelection
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import com.jetbrains.rdserver.diagnostics.BackendDiagnosticsHost
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BackendActionsRegistrationHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.filters.BackendConsoleFilterHost
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindowHost
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.platform.split.connection.h.ClientCapabilities
import com.intellij.platform.split.connection.h.WireProtocol
import com.intellij.platform.split.connection.h.z
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rdserver.tracing.SessionHost
import com.jetbrains.rdserver.undo.BackendUndoManager
import com.jetbrains.rdserver.undo.BackendUndoSpy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComboBox
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.IntentionMenuContributor
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.ide.model.popups.RdAltEnterRequest
import com.jetbrains.ide.model.popups.altEnterModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.ui.intentions.BackendAltEnterHost
import com.jetbrains.rdserver.ui.intentions.RemoteModCommandExecutor
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import com.jetbrains.rd.ide.model.uiPopupModel
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JPanel
import com.intellij.openapi.rd.defineNestedLifetime
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val folder = args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: Files.createTempDirectory("rdserver-project")
  println("Application started: $application")
  val project = ProjectManager.openProject(folder)
  (project as ComponentManagerImpl).registerService(ToolWindowManager::class.java, BackendServerToolWindowManager::class.java)
  println("Project opened: ${project.name} at ${project.basePath}")

  val clientId = ClientId("client-1")
  val wire = z(clientId.value, clientId.value, WireProtocol(Protocol(clientId.value), ClientCapabilities(true)))
  val projectSession = SessionHost(project) { true }.startSession(Lifetime.eternal, wire, EdtScheduler, false).get()!!
  val appSession = projectSession.appSession
  println("Client connected: $appSession, $projectSession")
  println("Diagnostics served: ${BackendDiagnosticsHost.getInstance(appSession)}, logs in ${PathManager.getLogPath()}")

  application.registerService(PortForwardingManager::class.java, BackendPortForwardingManager::class.java)
  val portForwardingManager = application.service<PortForwardingManager>() as BackendPortForwardingManager
  portForwardingManager.portForwardingEnabled.set(true)
  println("Port forwarding manager: $portForwardingManager, enabled: ${portForwardingManager.isPortForwardingEnabled()}")
  BackendActionDataProvider.EP.registerExtension(BackendProjectViewDataProvider(), application)
  val actionData = BackendActionDataProvider.createDataContext(mapOf(
    BackendDataKeys.PROJECT_SESSION to projectSession, BackendDataKeys.PROJECT_VIEW_SELECTION to BackendProjectViewSelection(listOf(""))))
  println("Project view data for the client's action: files ${actionData.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY)?.toList()}")

  val actionRegistry = CompletableFuture<List<ActionRegistrationModel>>()
  appSession.protocol.asyncActionsModel.registerActions.advise(Lifetime.eternal) { actionRegistry.complete(it) }
  appSession.service<BackendActionsRegistrationHost>()
  println("Action registry sent to the client: ${actionRegistry.get(10, TimeUnit.SECONDS).size} actions")

  val consoleFilters = projectSession.service<BackendConsoleFilterHost>()
  println("Console filters started: $consoleFilters")

  application.registerService(ModCommandExecutor::class.java, RemoteModCommandExecutor::class.java)
  println("Mod command executor: ${ModCommandExecutor.getInstance()}")
  IntentionMenuContributor.EP_NAME.registerExtension({ _, _, intentions, offset ->
    intentions.inspectionFixes += IntentionActionWithTextCaching(RunInspectionIntention("Spelling"), fixOffset = offset) }, project)
  projectSession.service<BackendAltEnterHost>()
  val file = VirtualFile(Files.writeString(folder.resolve("hello.txt"), "hello"))
  ClientEditorManager.getInstance(appSession).createEditor(DocumentImpl("hello"), file)
  val menu = projectSession.protocolModel.altEnterModel.showIntentions.start(Lifetime.eternal, RdAltEnterRequest("hello.txt", 0)).get()
  println("Alt+Enter menu for the client's editor: ${menu?.items?.value?.items?.map { it.text.parts.joinToString("") }}")

  val uiLifetime = LifetimeDefinition()
  val comboBox = toBeModel(JComboBox(arrayOf("first", "second")), TrackOptions(appSession), uiLifetime)
  println("Combo box converted for the client: ${comboBox.javaClass.simpleName}")
  uiLifetime.terminate()
  projectSession.service<BackendToolWindowHost>()
  println("Tool windows: ${ToolWindowManager.getInstance(project).javaClass.simpleName} makes the client's tool windows")

  (project as ComponentManagerImpl).registerService(UndoManager::class.java, BackendUndoManager::class.java)
  application.messageBus.connect(project).subscribe(UndoSpy.TOPIC, BackendUndoSpy(project))
  println("Undo spy registered: ${UndoManager.getInstance(project)}")

  val balloon = RdBalloon(appSession, RdBalloonSettings(JLabel("Hello")))
  balloon.show(RelativePoint(JPanel(), Point(10, 20)), Balloon.Position.above)
  println("Balloon shown on the client at ${appSession.protocol.uiPopupModel.beBalloons.values.single().context.value}")
  balloon.hide()

  runBlocking { BackendRemoteSettingsHost(appSession.defineNestedLifetime(), project, appSession).bind().join() }
  println("Settings for the client's dialog: ${appSession.protocol.remoteSettingsModel.remoteSettingsSessions.values.single().configurablesInfos.size} pages")

  Disposer.dispose(projectSession)
  Disposer.dispose(appSession)
  ProjectManager.closeProject(project)
  println("Stopped")
}
