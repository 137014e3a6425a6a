/*
 * Covers how guest connections become sessions on the backend and how that start is traced. The
 * SessionHost tests use a counting confirmation callback and wires whose capabilities differ only
 * in a confirm flag. The ClientSessionStarter and SpanTracingAction tests replace the global
 * OpenTelemetry with proxies that write each span call into calls, so the expected list records
 * the order of steps between span start and end. close ends the lifetime, closes the host and
 * resets the global telemetry, so a proxy installed by one test isn't seen by the next.
 */
package com.jetbrains.rdserver.tracing

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.util.Disposer
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.h.ClientCapabilities
import com.intellij.platform.split.connection.h.WireProtocol
import com.intellij.platform.split.connection.h.n
import com.intellij.platform.split.connection.h.u.u.h
import com.intellij.platform.split.connection.h.z
import com.intellij.platform.split.connection.u.h.k
import com.intellij.util.application
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.TracerProvider
import io.opentelemetry.context.Scope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds

class ClientConnectionTest {
  private val host = TestHost()
  private val project = host.openProject()
  private val lifetime = LifetimeDefinition()
  /**
   * Written by span proxies and listeners; assertions compare it as an ordered list of names.
   */
  private val calls = CopyOnWriteArrayList<String>()
  /**
   * Counts how often a SessionHost called its confirmation callback.
   */
  private var asked = 0

  @AfterEach
  fun close() {
    lifetime.terminate()
    host.close()
    GlobalOpenTelemetry.resetForTest()
  }

  /**
   * Both wires carry the name Guest, the id guest-1 and a Protocol of that id; only the
   * ClientCapabilities flag differs.
   */
  private fun wire(canConfirm: Boolean) = z("Guest", "guest-1", WireProtocol(Protocol("guest-1"), ClientCapabilities(canConfirm)))

  /** Spans of the tracers record their calls, by method name, into [calls]. */
  private fun recordSpans() {
    // Span methods returning Scope, such as makeCurrent, get a no-op scope; every other call
    // returns the proxy itself, so chained calls keep recording on it.
    val span = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Span::class.java)) { proxy, method, _ ->
      calls += method.name
      if (method.returnType == Scope::class.java) Scope.noop() else proxy
    }
    // One proxy serves as OpenTelemetry, TracerProvider, Tracer and SpanBuilder, so each call in
    // the chain from the global instance to a span builder lands on it; only a call whose return
    // type is Span hands out the span proxy and records start.
    val interfaces = arrayOf(OpenTelemetry::class.java, TracerProvider::class.java, Tracer::class.java, SpanBuilder::class.java)
    val telemetry = Proxy.newProxyInstance(javaClass.classLoader, interfaces) { proxy, method, _ ->
      if (method.returnType == Span::class.java) span.also { calls += "start" } else proxy
    }
    // Reset first, because GlobalOpenTelemetry.set rejects a second set on an already-set
    // instance.
    GlobalOpenTelemetry.resetForTest()
    GlobalOpenTelemetry.set(telemetry as OpenTelemetry)
  }

  @Test
  fun `of two wires the one that can confirm is accepted, the other declined, and the session ends with its flow`() {
    val sessionHost = SessionHost(project) { asked++; true }
    val (first, second) = wire(false) to wire(true)
    // Both starts are issued before either result is read.
    val declined = sessionHost.startSession(lifetime, first, EdtScheduler, true)
    val session = sessionHost.startSession(lifetime, second, EdtScheduler, true).get()!!

    // The wire that can't confirm gets null, and asked counts a single prompt, the one for the
    // confirming wire.
    assertNull(declined.get())
    assertEquals(1, asked)
    // The session adopts the accepted wire's protocol and is the only guest app session.
    assertSame(second.u().protocol, session.appSession.protocol)
    assertEquals(listOf(session.appSession), ClientSessionsManager.getAppSessions(ClientKind.GUEST))

    // Setting the accepted wire's flow to a new value must dispose the session.
    second.u().flow.value = n()
    assertTrue(Disposer.isDisposed(session))
  }

  @Test
  fun `a guest the user declines gets no session and a new handshake next time`() {
    val sessionHost = SessionHost(project) { asked++; false }
    // A decline is not remembered: the same guest is asked again on the next attempt, and no guest
    // app session is left behind.
    assertNull(sessionHost.startSession(lifetime, wire(true), EdtScheduler, true).get())
    assertNull(sessionHost.startSession(lifetime, wire(true), EdtScheduler, true).get())
    assertEquals(2, asked)
    assertEquals(emptyList<Any>(), ClientSessionsManager.getAppSessions(ClientKind.GUEST))
  }

  @Test
  fun `a session starts in order within its span`() {
    recordSpans()
    val appSession = RemoteAppSessionImpl(ClientId("guest-1"), ClientType.GUEST, Protocol("guest-1"))
    val session = RemoteProjectSessionImpl(appSession, project, Solution(project.name))
    val manager = PerClientProtocolExtListenerManager()
    // Add and remove events on delivering record messages; change fires only when isLoaded
    // changes, so solution marks the moment the solution is loaded.
    manager.delivering.adviseAddRemove(Lifetime.eternal) { _, _, _ -> calls += "messages" }
    session.solution.isLoaded.change.advise(Lifetime.eternal) { calls += "solution" }
    val listener = object : RemoteClientSessionListener {
      override fun sessionInitialized(session: ClientProjectSession) { calls += "initialised" }
      override fun clientAttached(session: ClientProjectSession) { calls += "attached" }
    }

    // Runs the whole start synchronously, so calls is complete when the assertion reads it.
    runBlocking { with(ClientSessionStarter(appSession, manager, session, session.solution, listener, lifetime)) { start() } }

    // Expected trace: the span starts and is made current, the session is initialised, an event is
    // added, messages are delivered, the solution loads, a second event is added, the client
    // attaches, and the span ends last.
    assertEquals(listOf("start", "makeCurrent", "initialised", "addEvent", "messages", "solution", "addEvent", "attached", "end"), calls)
  }

  @Test
  fun `a connect attempt that times out starts nothing`() {
    recordSpans()
    // The settings object is shared, so the previous connect timeout is kept here and restored in
    // finally.
    val settings = k.Y.h()
    val timeout = settings.connectTimeout
    // 100 ms keeps the first attempt, which has no wire to take, short.
    settings.connectTimeout = 100.milliseconds
    val attached = CompletableFuture<ClientProjectSession>()
    // The subscription is tied to project, so it goes away when the project is closed.
    application.messageBus.connect(project).subscribe(RemoteClientSessionListener.TOPIC, object : RemoteClientSessionListener {
      override fun sessionInitialized(session: ClientProjectSession) {}
      override fun clientAttached(session: ClientProjectSession) { attached.complete(session) }
    })
    try {
      val sessionHost = SessionHost(project) { asked++; true }
      val transport = h()
      // With nothing offered the attempt times out: two spans start and end, the second is made
      // current, and no remote app session exists.
      runBlocking { SpanTracingAction(lifetime, TransportType.IN_PROCESS, "session", sessionHost, true, transport).run() }
      assertEquals(listOf("start", "end", "start", "makeCurrent", "end"), calls)
      assertEquals(emptyList<Any>(), ClientSessionsManager.getAppSessions(ClientKind.REMOTE))

      // Once a confirming wire is offered, the same action attaches guest-1; the future waits up
      // to five seconds for clientAttached.
      transport.offer(wire(true))
      runBlocking { SpanTracingAction(lifetime, TransportType.IN_PROCESS, "session", sessionHost, true, transport).run() }
      assertEquals("guest-1", attached.get(5, TimeUnit.SECONDS).clientId.value)
    }
    finally {
      settings.connectTimeout = timeout
    }
  }
}
