// Stand-in for the shared library's port forwarding API: ports, their configurations, the manager and its results.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType { DIRECT, REVERSED }

class PortPresentation(val name: String)

interface PortConfiguration {
  /** A backend port shown to the clients as a URL. */
  class UrlExposure(val exposedUrl: String) : PortConfiguration

  /** A TCP forwarding; a global one serves every client, a [PerClient] one each client on its own. */
  open class TcpForwarding(val type: PortDirectionType) : PortConfiguration

  interface PerClient : PortConfiguration
}

interface ForwardedPort {
  val targetPortNumber: Int
  val counterpartPortNumber: Int
  val labels: Set<String>
  val configuration: PortConfiguration
  val presentation: PortPresentation
}

interface PortForwardingManager {
  fun isPortForwardingEnabled(): Boolean
  fun removePort(port: ForwardedPort): Boolean
  fun getPorts(label: String): List<ForwardedPort>
  fun getPorts(): List<ForwardedPort>
}

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult()

  abstract class Error(val message: String) : PortForwardingResult()

  class PortAlreadyForwarded(val portNumber: Int) : Error("Port $portNumber is already forwarded")

  class PortOutOfValidRange(val portNumber: Int, val validRange: IntRange) : Error("Port $portNumber is out of the valid range $validRange")

  class CyclicForwardingError(val portNumber: Int) : Error("Forwarding port $portNumber would make a cycle")

  class DeclinedByUsers(val portNumber: Int) : Error("Forwarding port $portNumber was declined")
}

class PortAlreadyForwardedException(message: String, val port: ForwardedPort) : Exception(message)

fun PortConfiguration.isGlobalForwardedPort(): Boolean = this is PortConfiguration.TcpForwarding && this !is PortConfiguration.PerClient

fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && this is PortConfiguration.PerClient && type == PortDirectionType.DIRECT

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && this is PortConfiguration.PerClient && type == PortDirectionType.REVERSED

fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure

@get:JvmName("isGlobalTcpForwarding")
val PortConfiguration.isGlobalForwardedPort: Boolean get() = isGlobalForwardedPort()

@get:JvmName("isUrlExposure")
val PortConfiguration.isExposedPort: Boolean get() = isExposedPort()

@JvmName("isGlobal")
fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = configuration.isGlobalForwardedPort()

@JvmName("isPerClientDirect")
fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean = configuration.isPerClientDirectForwardedPort()

@JvmName("isPerClientReversed")
fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration.isPerClientReversedForwardedPort()

@JvmName("isExposed")
fun isExposedPort(configuration: PortConfiguration): Boolean = configuration.isExposedPort()
