/*
 * Holds the range of valid TCP port numbers, 1 through 65535.
 */
package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  val validPortsRange: IntRange = 1..65535
}
