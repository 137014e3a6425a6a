/*
 * Adds a suspending entry point that can be called from any coroutine. It moves the work to the
 * EDT, picks a reverse or a direct port from the configuration, and returns the chosen create
 * call's result to the caller.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The application's port forwarding manager. */
class BackendPortForwardingManager : PortForwardingManagerImpl() {
  /** Forwards a port as its [configuration] says: a reverse one once the controller confirms it. */
  suspend fun tryCreatePort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet(),
  ): PortForwardingResult = withContext(Dispatchers.EDT) {
    // A per-client reversed configuration is sent to createReversePort. Every other configuration
    // goes to createDirectPort.
    if (configuration.isPerClientReversedForwardedPort()) createReversePort(portNumber, configuration, presentation, labels)
    else createDirectPort(portNumber, configuration, presentation, labels)
  }
}
