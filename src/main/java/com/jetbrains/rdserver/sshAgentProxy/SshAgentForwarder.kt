/*
 * Runs a local SSH agent endpoint, a Unix domain socket or a Windows named pipe, on a daemon
 * thread and answers agent protocol requests by relaying them to a remote agent connection.
 * start() launches the thread and suspends until the endpoint is open or opening has failed. The
 * thread serves one client at a time: it reads length-prefixed messages and writes one
 * length-prefixed reply per message. Identity listing and signing are passed to
 * SshAgentConnection, while extension requests get a failure byte. Terminating the lifetime closes
 * the endpoint, and when the loop ends the thread closes and cleans it up.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread

class SshAgentForwarder(
  private val lifetime: Lifetime,
  private val sshRemoteAgentProxy: SshAgentConnection,
  private val ipcKeyToReuse: String?
) {
  companion object {
    private val logger = logger<SshAgentForwarder>()

    /**
     * Chosen once, when the class is initialised; on an OS that is neither Unix nor Windows,
     * error() makes class initialisation fail with IllegalStateException.
     */
    val ipcFactory: SshAgentIpcFactory = when {
      SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
      SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
      else -> error("Unsupported OS for SshAgentForwarder")
    }
  }

  init {
    // Closing errors are logged rather than thrown, so lifetime termination is not interrupted by
    // a failing close.
    lifetime.onTermination {
      runCatching {
        close()
      }.getOrLogException(logger)
    }
  }

  /**
   * A requested key is reused only when no endpoint with that key exists yet; a null key or one
   * already in use gets a freshly generated key.
   */
  val ipcKey: String by lazy {
    when {
      ipcKeyToReuse != null && !ipcFactory.exists(ipcKeyToReuse) -> ipcKeyToReuse
      else -> ipcFactory.generateKey()
    }
  }

  private val agentIpc: SshAgentIpc by lazy { ipcFactory.create(ipcKey) }

  /**
   * Created unstarted; start() starts it, and any throwable escaping the forwarding loop is logged
   * instead of killing the process.
   */
  private val forwardingThread = thread(start = false, isDaemon = true, name = "Offload ssh-agent forwarder") {
    try {
      startForwarding()
    }
    catch (t: Throwable) {
      logger.error("Throwable in SSH Agent Forwarder thread", t)
    }
  }

  /**
   * Completed normally once the endpoint is open, or exceptionally if startForwarding fails;
   * start() awaits it, so opening errors reach the caller.
   */
  private val agentStarted = CompletableDeferred<Unit>()

  private fun startForwarding() {
    try {
      agentIpc.open()
      agentStarted.complete(Unit)
      logger.info("SSH Agent forwarder listening")

      // Connections are served one at a time; the next accept happens only after the previous
      // client is fully processed.
      while (lifetime.isAlive) {
        if (!agentIpc.isOpen) break

        try {
          val incomingIPC = agentIpc.accept()
          incomingIPC.use {
            logger.info("Received an incoming IPC connection, processing it")
            try {
              processAcceptedIPC(it)
            }
            catch (e: ClosedChannelException) {
              // Rethrown so the outer handler ends the whole loop, whereas any other failure only
              // ends this connection.
              throw e
            }
            catch (t: Throwable) {
              logger.error("Failed to process an accepted IPC connection", t)
            }
          }
        }
        catch (e: ClosedChannelException) {
          logger.info("Oh no, the channel was closed, looks like we can quit for ${agentIpc.key}! ${e.message}")
          break
        }
      }
    }
    catch (e: IOException) {
      logger.error("SSH Agent Forwarder failed", e)
      agentStarted.completeExceptionally(e)
    }
    catch (t: Throwable) {
      logger.error("Unexpected exception/throwable in startForwarding", t)
      agentStarted.completeExceptionally(t)
    }
    finally {
      // Runs however the loop ended; each step logs its own failure so cleanup still runs after a
      // failed close.
      try {
        agentIpc.close()
      }
      catch (e: IOException) {
        logger.error("Failed to close SshAgentIpc", e)
      }

      logger.trace("Cleaning up the agentIpc ${agentIpc.key}")
      try {
        agentIpc.cleanup()
      }
      catch (t: Throwable) {
        logger.warn("Failed to clean up the agentIpc: ${t.message}")
      }
    }
  }

  /**
   * Each frame is a 4-byte big-endian length followed by that many payload bytes; a frame of 00 00
   * 00 05 is followed by a 5-byte payload that is parsed on its own. If the stream ends early,
   * readNBytes returns fewer bytes and parsing the short buffer raises EOFException, which ends
   * the connection.
   */
  private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
    DataInputStream(streams.inputStream).use { incomingMessageStream ->
      DataOutputStream(streams.outputStream).use { outgoingMessageStream ->
        while (true) {
          try {
            // Throws EOFException when the client closes the connection between frames, which is
            // the normal way a session ends.
            val msgLength = incomingMessageStream.readInt()
            if (logger.isTraceEnabled) {
              logger.trace("Forwarder received msgLength: $msgLength")
            }
            val msgBytes = incomingMessageStream.readNBytes(msgLength)
            DataInputStream(ByteArrayInputStream(msgBytes)).use { msgStream ->
              processIncomingMessage(msgStream, outgoingMessageStream)
            }
          }
          catch (_: EOFException) {
            logger.info("We are at EOFException, looks like the client has closed the connection")
            break
          }
          catch (e: ClosedChannelException) {
            logger.info("The channel is closed, looks like we can quit")
            throw e
          }
          catch (t: Throwable) {
            logger.error("Failed to process incoming message", t)
            break
          }
        }
      }
    }
  }

  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val commandType = incomingMessageStream.readByte()

    // The reply is built in memory first so that its total length can be written before its bytes.
    ByteArrayOutputStream().let { responseBufferStream ->
      DataOutputStream(responseBufferStream).let { responseStream ->
        when (commandType) {
          SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
            if (logger.isTraceEnabled) {
              logger.trace("Processing SSH_AGENTC_EXTENSION")
            }
            val extensionName = incomingMessageStream.readUTF()
            if (logger.isTraceEnabled) {
              logger.trace("Received SSH_AGENTC_EXTENSION: $extensionName")
            }
            // The extension name is consumed (a 2-byte length, then modified UTF-8), and every
            // extension is answered with a failure byte.
            responseStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
          }

          SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
            if (logger.isTraceEnabled) {
              logger.trace("Processing SSH_AGENTC_REQUEST_IDENTITIES")
            }
            // A failed remote call becomes an empty list, so the client gets an identities answer
            // with a count of 0 instead of a failure.
            val identities = try {
              sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
            }
            catch (t: Throwable) {
              logger.warn("Failed to get identities from ssh agent", t)
              emptyList()
            }

            if (logger.isTraceEnabled) {
              logger.trace("Obtained identities from SSH Agent")
            }

            // The layout is the type byte, the identity count, and then a length-prefixed key blob
            // and comment per identity. One identity with a 51-byte key and a 4-byte comment gives
            // 1+4+4+51+4+4 = 68 bytes, sent as the length 68 followed by those bytes.
            responseStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
            responseStream.writeInt(identities.size)
            for ((keyBlob, comment) in identities) {
              responseStream.writeInt(keyBlob.size)
              responseStream.write(keyBlob)
              responseStream.writeInt(comment.size)
              responseStream.write(comment)
            }
          }

          SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
            if (logger.isTraceEnabled) {
              logger.trace("Processing SSH_AGENTC_SIGN_REQUEST")
            }
            // The key blob and the data are each prefixed by an int length, followed by the flags
            // read as an unsigned int.
            val keyBlobLength = incomingMessageStream.readInt()
            val keyBlob = incomingMessageStream.readNBytes(keyBlobLength)
            val data = incomingMessageStream.readNBytes(incomingMessageStream.readInt())
            @OptIn(ExperimentalUnsignedTypes::class)
            val flags = incomingMessageStream.readInt().toUInt()

            val request = SignRequestArg(keyBlob, data, flags, agentIpc.requesterProcessInfo, null)

            // Exceptions from sign are not caught here; they reach processAcceptedIPC, which logs
            // them and drops the connection without a reply.
            val result = sshRemoteAgentProxy.sign(request)
            if (logger.isTraceEnabled) {
              logger.trace("Received a result from the ssh agent")
            }

            // If the result is of neither type, nothing is written, and the client receives a
            // frame of length 0.
            if (result is SuccessSignRequestResult) {
              if (logger.isTraceEnabled) {
                logger.trace("Processing SuccessSignRequestResult")
              }
              responseStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
              responseStream.writeInt(result.signature.size)
              responseStream.write(result.signature)
            }
            else if (result is FailureSignRequestResult) {
              if (logger.isTraceEnabled) {
                logger.trace("Processing FailureSignRequestResult")
              }
              responseStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
            }
          }
          else -> {
            if (logger.isTraceEnabled) {
              logger.trace("Unrecognised command type: $commandType")
            }
          }
        }
      }

      val responseBuffer = responseBufferStream.toByteArray()
      // Send the entire buffer
      dataOutputStream.writeInt(responseBuffer.size)
      dataOutputStream.write(responseBuffer)
    }
  }

  suspend fun start() {
    // Refuses to start while the thread is running; a thread that has already finished cannot be
    // started again, because Thread.start then throws IllegalThreadStateException.
    require(!forwardingThread.isAlive) { "SSH Agent forwarding thread was not started" }
    forwardingThread.start()
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    // Returns after the timeout even if the thread is still running; callers check isAlive to tell
    // the two cases apart.
    forwardingThread.join(timeoutMs)
  }

  fun isAlive() = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    // Only closes the endpoint; the forwarding thread exits by itself once its loop sees the
    // closed channel, and it then runs the cleanup.
    agentIpc.close()
  }

  fun getLifetime(): Lifetime {
    return lifetime
  }

  @TestOnly
  fun getSshAgentIpc(): SshAgentIpc {
    return agentIpc
  }
}
