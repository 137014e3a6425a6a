package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.framework.IProtocol
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.Solution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/** The session of a remote client: its id, its kind and its protocol. */
class RemoteAppSessionImpl(
  override val clientId: ClientId,
  override val type: ClientType,
  val protocol: IProtocol,
) : ComponentManagerImpl(), ClientAppSession {
  override val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()

  override fun toString(): String = "RemoteAppSession(${clientId.value}, $type)"
}

/** A remote client's session in one project, with the project's protocol model for that client. */
class RemoteProjectSessionImpl(
  override val appSession: RemoteAppSessionImpl,
  override val project: Project,
  val solution: Solution,
) : ComponentManagerImpl(), ClientProjectSession {
  override val clientId: ClientId get() = appSession.clientId
  override val type: ClientType get() = appSession.type

  override fun toString(): String = "RemoteProjectSession(${clientId.value}, ${project.name})"

  /** Starts creating, in [scope], the services that every client's project session has from its start. */
  fun preloadServices(scope: CoroutineScope) {
    for (service in preloadedServices) scope.launch { getServiceAsync(service) }
  }

  companion object {
    /** The project session services that the plug-in declares to be created as a session starts. */
    val preloadedServices: MutableList<Class<*>> = CopyOnWriteArrayList()
  }
}

/** Learns of each remote client's project session as it starts: initialised, then attached. */
interface RemoteClientSessionListener {
  fun sessionInitialized(session: ClientProjectSession)

  fun clientAttached(session: ClientProjectSession)

  companion object {
    @JvmField
    val TOPIC: Topic<RemoteClientSessionListener> = Topic.create(RemoteClientSessionListener::class.java)
  }
}

val ClientAppSession.protocol: IProtocol
  get() = (this as RemoteAppSessionImpl).protocol

val ClientProjectSession.protocolModel: Solution
  get() = (this as RemoteProjectSessionImpl).solution
