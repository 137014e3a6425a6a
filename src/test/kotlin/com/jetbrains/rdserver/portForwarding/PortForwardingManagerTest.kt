/*
 * Tests how BackendPortForwardingManager creates, lists and removes ports, and when it refuses
 * them. A controller is connected whose askReverseForwardingConfirmation handler records each port
 * asked about and answers controllerAnswer, so reverse forwarding can be confirmed or declined.
 * create runs the suspending tryCreatePort with a presentation and a label set. perClient and
 * reversed build per-client configurations from a single port number.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.client.ClientType
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.onEdt
import com.jetbrains.rdserver.portForwarding.internal.BackendPortForwardingManager
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientForwardingAttributes
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingManagerTest {
  private val host = TestHost()
  private val asked = ArrayList<Int>()
  /**
   * Read by the handler at each request; one test sets it to false to decline.
   */
  private var controllerAnswer = true
  /**
   * Forwarding is enabled from the start; the last test turns it off.
   */
  private val manager = BackendPortForwardingManager().apply { portForwardingEnabled.set(true) }

  init {
    host.connect(ClientType.CONTROLLER).appSession.protocol.portForwardingModel.askReverseForwardingConfirmation.set { port: Int ->
      asked += port
      controllerAnswer
    }
  }

  @AfterEach
  fun close() = host.close()

  private fun create(port: Int, configuration: PortConfiguration, vararg labels: String) = runBlocking {
    // Labels are passed as a set, so duplicate labels collapse.
    manager.tryCreatePort(port, configuration, PortPresentation("port $port"), labels.toSet())
  }

  private fun perClient(preferred: Int) = PerClientTcpForwardingConfigurationImpl(PerClientForwardingAttributes(preferred))

  private fun reversed(backendPort: Int) = PerClientTcpReversedForwardingConfigurationImpl(PerClientForwardingAttributes(backendPort))

  @Test
  fun `ports are forwarded, reverse forwarded after confirmation, exposed, listed and removed`() {
    val global = create(8080, PortConfiguration.TcpForwarding(PortDirectionType.DIRECT), "web")
    val perClient = create(8081, perClient(9081))
    val exposed = create(8082, PortConfiguration.UrlExposure("http://localhost:8082"), "web")
    val reverse = create(5005, reversed(15005))

    listOf(global, perClient, exposed, reverse).forEach { assertInstanceOf(PortForwardingResult.Success::class.java, it) }
    // Only the reverse forwarding asks the controller: once, with the target port 5005.
    assertEquals(listOf(5005), asked)
    onEdt {
      // getPorts keeps creation order. The calls run on the EDT.
      assertEquals(listOf(8080, 8081, 8082, 5005), manager.getPorts().map { it.targetPortNumber })
      // Only the ports created with the label "web" are returned.
      assertEquals(listOf(8080, 8082), manager.getPorts("web").map { it.targetPortNumber })
      // Index 1 is port 8081, whose counterpart is the 9081 given to perClient.
      assertEquals(9081, manager.getPorts()[1].counterpartPortNumber)
      // removePort answers true for a listed port, and the port then leaves the listing.
      assertTrue(manager.removePort((global as PortForwardingResult.Success).port))
      assertEquals(listOf(8081, 8082, 5005), manager.getPorts().map { it.targetPortNumber })
    }
  }

  @Test
  fun `ports are refused out of range, when already forwarded, when declined and when forwarding is disabled`() {
    // 70000 is above 65535, the highest TCP port, so it is refused.
    assertInstanceOf(PortForwardingResult.PortOutOfValidRange::class.java, create(70000, perClient(9000)))
    create(8080, perClient(9080))
    // The same target port with a different configuration is refused.
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, create(8080, PortConfiguration.TcpForwarding(PortDirectionType.DIRECT)))
    // 9080 is not yet a target, only 8080's counterpart, and it is still refused as already
    // forwarded.
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, create(9080, reversed(3000)))

    controllerAnswer = false
    assertInstanceOf(PortForwardingResult.DeclinedByUsers::class.java, create(5005, reversed(15005)))
    // Neither refused port was added, so only 8080 remains.
    onEdt { assertEquals(listOf(8080), manager.getPorts().map { it.targetPortNumber }) }

    manager.portForwardingEnabled.set(false)
    // With forwarding disabled, create throws instead of returning a result.
    assertThrows(IllegalArgumentException::class.java) { create(8081, perClient(9081)) }
  }
}
