// Stand-in for the split-connection transport's kinds of transport.
package com.intellij.platform.split.connection

enum class TransportType { IN_PROCESS }
