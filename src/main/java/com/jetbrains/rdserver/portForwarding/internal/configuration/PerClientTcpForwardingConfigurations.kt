package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** The port that the other side of a per-client forwarding should listen on. */
class PerClientForwardingAttributes(val preferredPortNumber: Int)

/** A backend port forwarded to each client on its own. */
class PerClientTcpForwardingConfigurationImpl(val attributes: PerClientForwardingAttributes) :
  PortConfiguration.TcpForwarding(PortDirectionType.DIRECT), PortConfiguration.PerClient

/** A client port forwarded back to the backend. */
class PerClientTcpReversedForwardingConfigurationImpl(val attributes: PerClientForwardingAttributes) :
  PortConfiguration.TcpForwarding(PortDirectionType.REVERSED), PortConfiguration.PerClient
