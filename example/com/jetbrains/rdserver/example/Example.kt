// The start: does the host's part for this plug-in, opening a project folder and connecting one client session.
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComboBox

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

  val uiLifetime = LifetimeDefinition()
  val comboBox = toBeModel(JComboBox(arrayOf("first", "second")), TrackOptions(appSession), uiLifetime)
  println("Combo box converted for the client: ${comboBox.javaClass.simpleName}")
  uiLifetime.terminate()

  Disposer.dispose(projectSession)
  Disposer.dispose(appSession)
  ProjectManager.closeProject(project)
  println("Stopped")
}
