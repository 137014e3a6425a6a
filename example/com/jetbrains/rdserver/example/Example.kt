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
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComboBox
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import com.jetbrains.rd.ide.model.uiPopupModel
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JPanel

fun main(args: Array<String>) {
  val folder = args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: Files.createTempDirectory("rdserver-project")
  println("Application started: $application")
  val project = ProjectManager.openProject(folder)
  println("Project opened: ${project.name} at ${project.basePath}")

  val clientId = ClientId("client-1")
  val appSession = RemoteAppSessionImpl(clientId, ClientType.CONTROLLER, Protocol(clientId.value))
  val projectSession = RemoteProjectSessionImpl(appSession, project, Solution(project.name))
  appSession.projectSessions += projectSession
  ClientSessionsManager.registerAppSession(appSession)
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

  val uiLifetime = LifetimeDefinition()
  val comboBox = toBeModel(JComboBox(arrayOf("first", "second")), TrackOptions(appSession), uiLifetime)
  println("Combo box converted for the client: ${comboBox.javaClass.simpleName}")
  uiLifetime.terminate()

  val balloon = RdBalloon(appSession, RdBalloonSettings(JLabel("Hello")))
  balloon.show(RelativePoint(JPanel(), Point(10, 20)), Balloon.Position.above)
  println("Balloon shown on the client at ${appSession.protocol.uiPopupModel.beBalloons.values.single().context.value}")
  balloon.hide()

  Disposer.dispose(projectSession)
  Disposer.dispose(appSession)
  ProjectManager.closeProject(project)
  println("Stopped")
}
