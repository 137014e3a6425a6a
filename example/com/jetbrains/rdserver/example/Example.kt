// The start: does the host's part for this plug-in, opening a project folder and connecting one client session.
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.platform.split.connection.h.ClientCapabilities
import com.intellij.platform.split.connection.h.WireProtocol
import com.intellij.platform.split.connection.h.z
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.application
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.tracing.SessionHost
import com.jetbrains.rdserver.undo.BackendUndoManager
import com.jetbrains.rdserver.undo.BackendUndoSpy
import java.nio.file.Files
import java.nio.file.Path

fun main(args: Array<String>) {
  val folder = args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: Files.createTempDirectory("rdserver-project")
  println("Application started: $application")
  val project = ProjectManager.openProject(folder)
  println("Project opened: ${project.name} at ${project.basePath}")

  val clientId = ClientId("client-1")
  val wire = z(clientId.value, clientId.value, WireProtocol(Protocol(clientId.value), ClientCapabilities(true)))
  val projectSession = SessionHost(project) { true }.startSession(Lifetime.eternal, wire, EdtScheduler, false).get()!!
  val appSession = projectSession.appSession
  println("Client connected: $appSession, $projectSession")

  (project as ComponentManagerImpl).registerService(UndoManager::class.java, BackendUndoManager::class.java)
  application.messageBus.connect(project).subscribe(UndoSpy.TOPIC, BackendUndoSpy(project))
  println("Undo spy registered: ${UndoManager.getInstance(project)}")

  Disposer.dispose(projectSession)
  Disposer.dispose(appSession)
  ProjectManager.closeProject(project)
  println("Stopped")
}
