/*
 * Selects forwarded ports from a list by direction and by port number, as extension functions on
 * List<ForwardedPort>. Each filter tests the port's configuration with the global, per-client
 * direct or per-client reversed predicates, and the number-based ones also compare
 * targetPortNumber or counterpartPortNumber. Public entry points switch on PortDirectionType and
 * delegate to private loops. Flags from PortForwardingManagerImpl decide whether a filter returns
 * the list untouched, every match, or only the first match.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

object ForwardedPortsFilter {
  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)

  fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
    // When errors are suppressed the list comes back unchanged, with no direction filtering at
    // all.
    if (PortForwardingManagerImpl.suppressErrors()) return this

    return when (direction) {
      PortDirectionType.DIRECT -> filterDirectForwardedPorts()
      PortDirectionType.REVERSED -> filterReverseForwardedPorts()
    }
  }

  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
    val shouldReportErrors = PortForwardingManagerImpl.shouldReportErrors()
    val directPorts = mutableListOf<ForwardedPort>()
    for (port in this) {
      val configuration = port.configuration
      // With error reporting on, every global or per-client direct port is kept; with it off only
      // global ports qualify and the loop stops at the first, so [per-client P, global G1, global
      // G2] gives [P, G1, G2] or just [G1].
      val appendPort = if (shouldReportErrors) {
        configuration.isGlobalForwardedPort() || configuration.isPerClientDirectForwardedPort()
      } else {
        configuration.isGlobalForwardedPort()
      }
      if (appendPort) {
        directPorts += port
        if (shouldReportErrors.not()) break
      }
    }
    return directPorts
  }

  /**
   * Keeps per-client reversed ports in list order; without error reporting it returns only the
   * first one, or an empty list if none exist.
   */
  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
    val shouldReportErrors = PortForwardingManagerImpl.shouldReportErrors()
    val reversedPorts = mutableListOf<ForwardedPort>()
    for (port in this) {
      val isReversedPort = port.configuration.isPerClientReversedForwardedPort()
      if (isReversedPort) {
        reversedPorts += port
        if (!shouldReportErrors) break
      }
    }
    return reversedPorts
  }

  fun List<ForwardedPort>.filterForwardedPortsByTargetPortNumber(
    portDirectionType: PortDirectionType,
    targetPortNumber: Int,
  ): List<ForwardedPort> {
    // This gate reads shouldReportErrors rather than suppressErrors, so a caller not reporting
    // errors gets every port back whatever its target number.
    if (!PortForwardingManagerImpl.shouldReportErrors()) return this
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByTargetPortNumber(targetPortNumber)
    }
  }

  fun List<ForwardedPort>.filterForwardedPortsByCounterpartPortNumber(
    portDirectionType: PortDirectionType,
    counterpartPortNumber: Int,
  ): List<ForwardedPort> {
    if (PortForwardingManagerImpl.suppressErrors()) return this
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }
  }

  /**
   * Backend side: direct ports match on their target number, reversed ports on their counterpart
   * number, and the two results are concatenated with direct ports first.
   */
  fun List<ForwardedPort>.filterBackendForwardedPorts(portNumber: Int): List<ForwardedPort> =
    filterDirectPortsByTargetPortNumber(portNumber) +
            filterReversePortsByCounterpartPortNumber(portNumber)

  /**
   * Frontend side mirrors the backend rule: counterpart number for direct ports, target number for
   * reversed ones.
   */
  fun List<ForwardedPort>.filterFrontendForwardedPorts(portNumber: Int): List<ForwardedPort> =
    filterDirectPortsByCounterpartPortNumber(portNumber) +
            filterReversePortsByTargetPortNumber(portNumber)

  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val suppressErrors = PortForwardingManagerImpl.suppressErrors()
    val directPorts = mutableListOf<ForwardedPort>()
    for (port in this) {
      val configuration = port.configuration
      // This loop keys on suppressErrors; in that mode it takes the first global port without
      // comparing numbers. For [global 8080, per-client direct 3000, global 3000] and 3000, normal
      // mode yields the last two, suppressed mode only the first.
      val isDirectPort = if (suppressErrors) {
        configuration.isGlobalForwardedPort()
      } else {
        (configuration.isGlobalForwardedPort() && port.targetPortNumber == targetPortNumber) ||
          (configuration.isPerClientDirectForwardedPort() && port.targetPortNumber == targetPortNumber)
      }
      if (isDirectPort) {
        directPorts += port
        if (suppressErrors) break
      }
    }
    return directPorts
  }

  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val shouldReportErrors = PortForwardingManagerImpl.shouldReportErrors()
    val directPorts = mutableListOf<ForwardedPort>()
    for (port in this) {
      val configuration = port.configuration
      // Without error reporting the counterpart number is ignored and only the first global port
      // is returned.
      val isDirectPort = if (shouldReportErrors.not()) {
        configuration.isGlobalForwardedPort()
      } else {
        (configuration.isGlobalForwardedPort() && port.counterpartPortNumber == counterpartPortNumber) ||
          (configuration.isPerClientDirectForwardedPort() && port.counterpartPortNumber == counterpartPortNumber)
      }
      if (isDirectPort) {
        directPorts += port
        if (shouldReportErrors.not()) break
      }
    }
    return directPorts
  }

  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val shouldReportErrors = PortForwardingManagerImpl.shouldReportErrors()
    val reversedPorts = mutableListOf<ForwardedPort>()
    for (port in this) {
      // Without error reporting the target number is ignored, so the first reversed port is taken
      // whatever its target.
      val isReversedPort = if (shouldReportErrors.not()) {
        port.configuration.isPerClientReversedForwardedPort()
      } else {
        port.configuration.isPerClientReversedForwardedPort() && port.targetPortNumber == targetPortNumber
      }
      if (isReversedPort) {
        reversedPorts += port
        if (shouldReportErrors.not()) break
      }
    }
    return reversedPorts
  }

  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val shouldReportErrors = PortForwardingManagerImpl.shouldReportErrors()
    val reversedPorts = mutableListOf<ForwardedPort>()
    for (port in this) {
      // Without error reporting the counterpart number is ignored, so the first reversed port is
      // taken whatever its counterpart.
      val isReversedPort = if (shouldReportErrors.not()) {
        port.configuration.isPerClientReversedForwardedPort()
      } else {
        port.configuration.isPerClientReversedForwardedPort() && port.counterpartPortNumber == counterpartPortNumber
      }
      if (isReversedPort) {
        reversedPorts += port
        if (shouldReportErrors.not()) break
      }
    }
    return reversedPorts
  }
}
