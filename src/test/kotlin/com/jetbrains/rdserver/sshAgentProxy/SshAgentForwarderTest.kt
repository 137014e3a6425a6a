/*
 * Runs a real SshAgentForwarder over a fake client agent connection and talks to its Unix socket,
 * once through the system's ssh-add and otherwise with hand-built agent protocol frames. Each test
 * finds a forwarder already started on the field lifetime, and close terminates that lifetime
 * afterwards. The fake connection offers one RSA identity and records every sign request, so tests
 * can check both the bytes that come back and what reached the client side.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey

class SshAgentForwarderTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Filled by the fake connection's sign, one entry per forwarded request, in arrival order.
   */
  private val signRequests = ArrayList<SignRequestArg>()
  private val keyBlob = rsaKeyBlob()

  private val connection = object : SshAgentConnection {
    // One identity: the generated key blob with the comment test@client, which is what ssh-add -l
    // is expected to print.
    override fun requestIdentities(arg: RequestIdentitiesArg) = listOf(keyBlob to "test@client".toByteArray())

    override fun sign(request: SignRequestArg): SignRequestResult {
      signRequests += request
      // Empty data fails so the failure path can be reached; otherwise the signature is the data
      // reversed, e.g. 1,2,3 signs as 3,2,1.
      return if (request.data.isEmpty()) FailureSignRequestResult("nothing to sign") else SuccessSignRequestResult(request.data.reversedArray())
    }
  }

  /**
   * Started eagerly in the initializer, so every test finds the socket at ipcKey already
   * listening; null takes the place of the agent socket path that the broken case sets to a
   * missing file.
   */
  private val forwarder = SshAgentForwarder(lifetime, connection, null).also { runBlocking { it.start() } }

  @AfterEach
  fun close() {
    lifetime.terminate()
  }

  @Test
  fun `ssh-add lists the identities of the client's agent`() {
    // Needs ssh-add installed; stderr is merged so a failing run shows its message in the
    // assertion text, and SSH_AUTH_SOCK points ssh-add at the forwarder.
    val process = ProcessBuilder("ssh-add", "-l").redirectErrorStream(true)
      .apply { environment()["SSH_AUTH_SOCK"] = forwarder.ipcKey }.start()
    // Reading to the end of the stream before waitFor keeps the child from blocking on a full
    // output pipe.
    val output = process.inputStream.bufferedReader().readText()

    assertEquals(0, process.waitFor(), output)
    assertTrue(output.contains("test@client"), output)
  }

  @Test
  fun `sign requests are forwarded, failures and extensions answer failure, and the socket goes with the lifetime`() {
    // Agent protocol sign request (type 13): key blob string, data string 1,2,3 and flags 8.
    val signature = request(13) { writeString(keyBlob); writeString(byteArrayOf(1, 2, 3)); writeInt(8) }
    // The reply is type 14 (sign response) followed by a string of length 3 holding the reversed
    // data 3,2,1.
    assertArrayEquals(byteArrayOf(14, 0, 0, 0, 3, 3, 2, 1), signature)
    assertArrayEquals(keyBlob, signRequests.single().keyBlob)
    assertEquals(8u, signRequests.single().flags)

    // Empty data makes the fake connection fail, which reaches the socket as the one-byte failure
    // message 5; an extension request (type 27) gets the same answer.
    assertArrayEquals(byteArrayOf(5), request(13) { writeString(keyBlob); writeString(byteArrayOf()); writeInt(0) })
    assertArrayEquals(byteArrayOf(5), request(27) { writeUTF("query") })

    // After the lifetime ends the forwarder must stop within the wait and delete its socket file.
    lifetime.terminate()
    forwarder.waitFor(5000)
    assertFalse(forwarder.isAlive())
    assertFalse(Files.exists(Path.of(forwarder.ipcKey)))
  }

  @Test
  fun `start fails when the agent socket can't be opened`() {
    val broken = SshAgentForwarder(lifetime, connection, "/nonexistent/agent.sock")
    // withTimeout makes the test fail rather than hang if start never returns.
    assertThrows(IOException::class.java) { runBlocking { withTimeout(5000) { broken.start() } } }
  }

  /**
   * Sends one framed agent message on a fresh connection, as a four-byte big-endian length
   * followed by the type byte and body, and returns the reply payload without its length prefix.
   */
  private fun request(type: Int, body: DataOutputStream.() -> Unit): ByteArray {
    val message = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(type); body() } }.toByteArray()
    SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
      channel.connect(UnixDomainSocketAddress.of(forwarder.ipcKey))
      DataOutputStream(Channels.newOutputStream(channel)).apply { writeInt(message.size); write(message); flush() }
      val input = DataInputStream(Channels.newInputStream(channel))
      return input.readNBytes(input.readInt())
    }
  }

  /**
   * Agent protocol string: a four-byte big-endian length, then the bytes.
   */
  private fun DataOutputStream.writeString(bytes: ByteArray) {
    writeInt(bytes.size)
    write(bytes)
  }

  /**
   * Builds an RSA public key in SSH wire form: the name ssh-rsa, then exponent and modulus as
   * strings. BigInteger.toByteArray already gives the big-endian two's-complement bytes that SSH
   * mpints use, with a leading zero when the top bit is set.
   */
  private fun rsaKeyBlob(): ByteArray {
    val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public as RSAPublicKey
    return ByteArrayOutputStream().also {
      DataOutputStream(it).apply { writeString("ssh-rsa".toByteArray()); writeString(key.publicExponent.toByteArray()); writeString(key.modulus.toByteArray()) }
    }.toByteArray()
  }
}
