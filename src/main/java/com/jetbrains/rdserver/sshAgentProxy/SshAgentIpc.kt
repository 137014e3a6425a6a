package com.jetbrains.rdserver.sshAgentProxy

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

/** The local end that SSH clients connect to as their agent; its [key] is the path they are given. */
interface SshAgentIpc : Closeable {
  val key: String
  val isOpen: Boolean
  val requesterProcessInfo: String?

  fun open()

  /** Waits for the next SSH client; throws ClosedChannelException once closed. */
  fun accept(): Streams

  /** Removes what [open] left behind. */
  fun cleanup()

  class Streams(val inputStream: InputStream, val outputStream: OutputStream, private val closeable: Closeable) : Closeable {
    override fun close() = closeable.close()
  }
}

interface SshAgentIpcFactory {
  fun exists(key: String): Boolean
  fun generateKey(): String
  fun create(key: String): SshAgentIpc
}

class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  override fun generateKey(): String = Files.createTempDirectory("ssh-agent").resolve("agent.sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  private var channel: ServerSocketChannel? = null

  override val isOpen: Boolean get() = channel?.isOpen == true

  override val requesterProcessInfo: String? get() = null

  override fun open() {
    channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply { bind(UnixDomainSocketAddress.of(key)) }
  }

  override fun accept(): SshAgentIpc.Streams {
    val client: SocketChannel = (channel ?: throw IOException("The agent socket $key is not open")).accept()
    return SshAgentIpc.Streams(Channels.newInputStream(client), Channels.newOutputStream(client), client)
  }

  override fun close() {
    channel?.close()
  }

  override fun cleanup() {
    Files.deleteIfExists(Path.of(key))
  }
}

/** Windows named pipes need native code that this JVM build does not have; the agent can't be opened there. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = false

  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-" + System.nanoTime()

  override fun create(key: String): SshAgentIpc = throw UnsupportedOperationException("Named pipes are not supported: $key")
}
