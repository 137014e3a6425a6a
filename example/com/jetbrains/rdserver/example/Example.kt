// The start: does the host's part for this plug-in, opening a project folder, connecting one client session and creating the plug-in's services for it.
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.h.ClientCapabilities
import com.intellij.platform.split.connection.h.WireProtocol
import com.intellij.platform.split.connection.h.u.u.h
import com.intellij.platform.split.connection.h.z
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.RefusingJbaClient
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendActionsRegistrationHost
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.diagnostics.BackendDiagnosticsHost
import com.jetbrains.rdserver.filters.BackendConsoleFilterHost
import com.jetbrains.rdserver.jba.BackendJbaInfoModelHost
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.portForwarding.internal.BackendPortForwardingManager
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindowHost
import com.jetbrains.rdserver.tracing.SessionHost
import com.jetbrains.rdserver.tracing.SpanTracingAction
import com.jetbrains.rdserver.ui.intentions.BackendAltEnterHost
import com.jetbrains.rdserver.ui.intentions.RemoteModCommandExecutor
import com.jetbrains.rdserver.undo.BackendUndoManager
import com.jetbrains.rdserver.undo.BackendUndoSpy
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/**
 * Runs the whole host side in one process, in this order: register the plug-in's services, open
 * the project, connect one client, wait for its project session, query each plug-in service, then
 * end the client's lifetime and close the project.
 */
fun main(args: Array<String>) {
  // The first argument is used as the project folder only when it is present and not blank;
  // otherwise a new temporary directory is created and opened.
  val folder = args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: Files.createTempDirectory("rdserver-project")
  println("Application started: $application")

  // The plug-in's application services and extensions, as its descriptor declares them.
  application.registerService(PortForwardingManager::class.java, BackendPortForwardingManager::class.java)
  // These registrations happen before any project or session exists, so later lookups of
  // PortForwardingManager and ModCommandExecutor resolve to the backend classes.
  application.registerService(ModCommandExecutor::class.java, RemoteModCommandExecutor::class.java)
  BackendActionDataProvider.EP.registerExtension(BackendProjectViewDataProvider(), application)
  LuxBackendLocalBinder.EP.registerExtension(LuxBackendLocalBeControlBinder(), application)
  // The classes are added before the client connects, so they are already in the list when a
  // project session's preloadServices reads it.
  RemoteProjectSessionImpl.preloadedServices += listOf(BackendConsoleFilterHost::class.java, BackendToolWindowHost::class.java,
                                                       BackendAltEnterHost::class.java)

  val project = ProjectManager.openProject(folder)
  (project as ComponentManagerImpl).registerService(ToolWindowManager::class.java, BackendServerToolWindowManager::class.java)
  project.registerService(UndoManager::class.java, BackendUndoManager::class.java)
  // The connection is tied to the project, so the undo spy's subscription ends when the project is
  // disposed.
  application.messageBus.connect(project).subscribe(UndoSpy.TOPIC, BackendUndoSpy(project))
  println("Project opened: ${project.name} at ${project.basePath}")

  val clientId = ClientId("client-1")
  val wire = z(clientId.value, clientId.value, WireProtocol(Protocol(clientId.value), ClientCapabilities(true)))
  RefusingJbaClient(wire.u().protocol.jbaInfoModel)
  // The listener is subscribed before the connect attempt runs, so a clientAttached event raised
  // during the handshake cannot be missed.
  val attached = CompletableFuture<RemoteProjectSessionImpl>()
  application.messageBus.connect(project).subscribe(RemoteClientSessionListener.TOPIC, object : RemoteClientSessionListener {
    override fun sessionInitialized(session: ClientProjectSession) {}
    // Only clientAttached completes the future. The cast requires the attached session to be a
    // RemoteProjectSessionImpl, which the protocol accessors in RemoteSessions.kt also require.
    override fun clientAttached(session: ClientProjectSession) { attached.complete(session as RemoteProjectSessionImpl) }
  })
  val transport = h()
  transport.offer(wire)
  val clientLifetime = LifetimeDefinition()
  // runBlocking holds the main thread until run returns. The lifetime defined just before is
  // handed in, and it is the one terminated at the end.
  runBlocking { SpanTracingAction(clientLifetime, TransportType.IN_PROCESS, project.name, SessionHost(project) { true }, false, transport).run() }
  // Blocks until the listener completes the future; if the client never attaches, main waits here
  // indefinitely.
  val projectSession = attached.get()
  val appSession = projectSession.appSession
  println("Client connected through the connect attempt and the handshake, its session started: $appSession, $projectSession")

  // The cast holds only because BackendPortForwardingManager was registered for this interface at
  // the start.
  val portForwardingManager = application.service<PortForwardingManager>() as BackendPortForwardingManager
  portForwardingManager.portForwardingEnabled.set(true)
  println("Port forwarding: $portForwardingManager, enabled: ${portForwardingManager.isPortForwardingEnabled()}")
  println("Console filters: ${projectSession.service<BackendConsoleFilterHost>()}")
  println("Tool windows: ${ToolWindowManager.getInstance(project)} with ${projectSession.service<BackendToolWindowHost>()}")
  println("Alt+Enter menus: ${projectSession.service<BackendAltEnterHost>()}, mod commands: ${ModCommandExecutor.getInstance()}")
  println("Undo spy: ${UndoManager.getInstance(project)} tells the client's patch engine")
  println("Project view data: ${BackendActionDataProvider.EP.extensionList}, Lux binders: ${LuxBackendLocalBinder.EP.extensionList}")
  println("Action registry: ${appSession.service<BackendActionsRegistrationHost>()}")
  println("Diagnostics: ${BackendDiagnosticsHost.getInstance(appSession)}, logs in ${PathManager.getLogPath()}")
  val jba = BackendJbaInfoModelHost.getInstance(appSession)
  // runBlocking waits on the main thread for the suspending licence query, and the printed result
  // is whatever the other side returns.
  println("Account calls: $jba, the client answers licences ${runBlocking { jba.getAvailableLicenses("XX") }}")
  // The settings host gets a lifetime nested in the app session's lifetime. join makes main wait
  // for bind's job to finish before the session count below is read.
  runBlocking { BackendRemoteSettingsHost(appSession.defineNestedLifetime(), project, appSession).bind().join() }
  println("Remote settings: ${appSession.protocol.remoteSettingsModel.remoteSettingsSessions.size} session for the client's dialog")

  // The client lifetime is terminated before the project is closed, so work bound to that lifetime
  // stops while the project still exists.
  clientLifetime.terminate()
  ProjectManager.closeProject(project)
  println("Stopped")
}
