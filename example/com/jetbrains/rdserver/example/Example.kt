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
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.RefusingJbaClient
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.jba.BackendJbaInfoModelHost
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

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

  RefusingJbaClient(appSession.protocol.jbaInfoModel)
  val jba = BackendJbaInfoModelHost.getInstance(appSession)
  println("Account through the client: user ${jba.userData.value}, licences ${runBlocking { jba.getAvailableLicenses("XX") }}")

  Disposer.dispose(projectSession)
  Disposer.dispose(appSession)
  ProjectManager.closeProject(project)
  println("Stopped")
}
