package com.jetbrains.rdserver.tracing

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.h.u.u.h
import com.intellij.platform.split.connection.h.w
import com.intellij.platform.split.connection.h.z
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.handshake.ConnectionHandshake
import com.jetbrains.rdserver.handshake.ConnectionState
import kotlinx.coroutines.async
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/** What a client tells about itself when it connects. */
class ClientInfo(private val name: String, private val id: String, val isGuest: Boolean) {
  fun remoteName(): String = name

  fun remoteId(): String = id
}

object ConnectionLog {
  private val logger = Logger.getInstance(ConnectionLog::class.java)

  fun logger(): Logger = logger
}

/** Connects over the transport [config]: waits for a client's wire for as long as [lifetime] lives and the caller waits. */
internal suspend fun ConnectionAttempt(config: h, lifetime: LifetimeDefinition): z {
  val receiving = lifetime.coroutineScope.async { config.accept() }
  try {
    return receiving.await()
  }
  finally {
    receiving.cancel()
  }
}

/** Lets clients into the project through their handshakes and starts their sessions; [confirm] asks the host's user about a guest. */
internal class SessionHost(private val project: Project, private val confirm: (ClientInfo) -> Boolean) {
  private val clients = ConcurrentHashMap<String, Pair<ConnectionHandshake, LifetimeDefinition>>()

  @Suppress("UNUSED_PARAMETER")
  fun askForConfirmationIfNeeded(remoteName: String, info: ClientInfo, wire: z, state: CompletableFuture<ConnectionState>) {
    state.complete(if (!info.isGuest || confirm(info)) ConnectionState.ACCEPTED else ConnectionState.USER_DECLINED)
  }

  /** The client's handshake has closed: the client has left, and its session ends. */
  fun onHandshakeClosed(handshake: ConnectionHandshake) {
    val client = clients[handshake.remoteId] ?: return
    if (client.first === handshake && clients.remove(handshake.remoteId, client)) client.second.terminate()
  }

  /** Lets the client on [wire] in through its handshake and, once accepted, starts its session; answers it, or null. */
  fun startSession(lifetime: Lifetime, wire: z, scheduler: EdtScheduler, isGuest: Boolean): CompletableFuture<RemoteProjectSessionImpl?> {
    val info = ClientInfo(wire.remoteName, wire.remoteId, isGuest)
    val (handshake, clientLifetime) =
      clients.computeIfAbsent(info.remoteId()) { ConnectionHandshake(this, info, isGuest) to lifetime.createNested() }
    return handshake.connect(wire, info).thenComposeAsync({ answer ->
      if (answer == w.ACCEPTED) start(clientLifetime, info, wire.u().protocol) else CompletableFuture.completedFuture(null)
    }, scheduler)
  }

  private fun start(lifetime: LifetimeDefinition, info: ClientInfo, protocol: IProtocol): CompletableFuture<RemoteProjectSessionImpl?> {
    val type = if (info.isGuest) ClientType.GUEST else ClientType.CONTROLLER
    val appSession = RemoteAppSessionImpl(ClientId(info.remoteId()), type, protocol)
    val session = RemoteProjectSessionImpl(appSession, project, Solution(project.name))
    val starter = ClientSessionStarter(appSession, application.service(), session, session.solution,
                                       application.messageBus.syncPublisher(RemoteClientSessionListener.TOPIC), lifetime)
    return lifetime.coroutineScope.future {
      with(starter) { start() }
      session
    }
  }
}
