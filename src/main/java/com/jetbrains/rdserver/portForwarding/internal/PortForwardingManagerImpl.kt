/*
 * Keeps the host's list of forwarded ports and adds or removes entries on request. Direct and
 * reverse ports are both built with ForwardedPortImpl.create, checked against a snapshot of the
 * current list by ForwardedPortValidator, and then appended to one ViewableList that observers of
 * forwardedPorts see. A reverse port also needs a yes answer sent back through the controller
 * session's protocol model before it is added. Both creation paths assert the EDT and require
 * portForwardingEnabled to be true first. Log and error texts come from a cached string table in
 * the companion, looked up by decryptString from three integer arguments.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

/**
 * Subclasses reach creation through the protected createPort, createDirectPort and
 * createReversePort. The public interface methods here only read or remove entries.
 */
abstract class PortForwardingManagerImpl :
  LifetimedService(),
  PortForwardingManager {

  companion object {
    /**
     * Seven values cycled by index % 7 in init. Each one is xor-ed with the section's chunkKey and
     * applied to one character of a chunk.
     */
    private val CHUNK_KEYS = intArrayOf(100, 48, 112, 82, 97, 73, 52)

    /**
     * 256 entries, indexed by the low byte of a stored string's first character. The entry found
     * is subtracted from both rolling keys in decryptString.
     */
    private val DECRYPTION_TABLE = intArrayOf(
      227, 48, 211, 16, 100, 255, 14, 158, 108, 222,
      69, 203, 121, 236, 4, 117, 190, 153, 247, 19,
      30, 142, 32, 174, 225, 96, 20, 243, 109, 215,
      149, 65, 10, 119, 80, 28, 208, 39, 112, 94,
      41, 45, 84, 67, 7, 223, 12, 104, 213, 229,
      131, 73, 198, 114, 172, 63, 53, 11, 181, 248,
      47, 170, 228, 115, 253, 148, 130, 97, 239, 124,
      0, 111, 140, 164, 122, 156, 214, 155, 58, 25,
      127, 138, 51, 95, 56, 175, 101, 132, 3, 177,
      92, 241, 230, 83, 191, 62, 136, 147, 238, 110,
      141, 75, 107, 210, 74, 150, 17, 249, 61, 116,
      133, 38, 27, 182, 98, 24, 37, 125, 209, 126,
      103, 151, 8, 233, 205, 220, 99, 246, 26, 2,
      87, 118, 145, 166, 251, 36, 44, 81, 42, 200,
      231, 88, 46, 123, 55, 154, 250, 171, 234, 106,
      66, 199, 237, 217, 178, 13, 254, 218, 129, 134,
      34, 161, 23, 240, 186, 1, 187, 245, 29, 68,
      82, 183, 173, 52, 202, 35, 120, 18, 169, 143,
      57, 85, 192, 252, 188, 70, 113, 137, 189, 165,
      71, 79, 235, 22, 168, 195, 102, 60, 135, 180,
      89, 216, 221, 64, 196, 77, 5, 43, 105, 232,
      9, 76, 91, 163, 224, 193, 50, 160, 6, 179,
      185, 167, 40, 244, 54, 206, 21, 176, 226, 152,
      144, 33, 59, 242, 157, 78, 93, 49, 159, 15,
      197, 207, 162, 31, 86, 139, 204, 212, 72, 219,
      194, 184, 201, 90, 128, 146
    )

    /**
     * Assigned once by init. An entry stays null where no chunk was unpacked into that slot.
     */
    private val encryptedStrings: Array<String?>

    /**
     * Per-index cache of results, sized to match the 36-slot table, so each slot is transformed at
     * most once.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(36)

    // Unpacks the length-prefixed string chunks of both packed sections into the encrypted string table.
    init {
      val strings = arrayOfNulls<String>(36)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 6
      var chunkKey = 109
      var isLastSection = false
      var offset = -1
      // offset starts at -1 and is incremented first, so the first chunk begins at 0 and each
      // later chunk begins one past its length character.
      while (true) {
        offset++
        if (offset + chunkLength > packedLength) break
        // A section whose remaining text is shorter than the current chunk length ends unpacking
        // at once.
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (chunkKey xor CHUNK_KEYS[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // The character right after a chunk holds the next chunk's length as its code.
        if (offset < packedLength) {
          chunkLength = packed[offset].code
          continue
        }
        // After the first section is used up, the loop switches to the second section with a
        // starting chunk length of 47 and key 62. After that second section it stops.
        if (isLastSection) break
        packed = ""
        packedLength = packed.length
        chunkLength = 47
        chunkKey = 62
        isLastSection = true
        offset = -1
      }
      encryptedStrings = strings
    }

    private val LOG = Logger.getInstance(PortForwardingManagerImpl::class.java)

    fun shouldReportErrors(): Boolean = true

    fun suppressErrors(): Boolean = false

    /**
     * Computes the slot as (selector xor key xor 0xffffc244) masked to 16 bits. It returns an
     * empty string, without throwing, when that slot is out of range or was never filled.
     * Otherwise it transforms the slot once and serves later calls from decryptedStrings.
     */
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      val index = (selector xor key xor 0xffffc244.toInt()) and 0xffff
      if (encryptedStrings.getOrNull(index) == null) return ""
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val tableKey = DECRYPTION_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Both keys wrap into 0..255. For example, a low byte of 10 with a tableKey of 30 gives
        // -20, which becomes 236.
        var evenKey = (mixed and 0xff) - tableKey
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key uses the second byte of seed xor key in place of the low byte.
        var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and is then mixed with the character just
            // produced. Each output character therefore depends on all earlier ones at the same
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Starts false. assertPortForwardingEnabled rejects every creation call until it is set to true.
   */
  val portForwardingEnabled: Property<Boolean> = Property(false)

  /**
   * The only mutable store. It is changed by += in the two creation methods and by remove in
   * removePort.
   */
  private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()

  internal val forwardedPorts: IViewableList<ForwardedPortImpl>
    get() = mutableForwardedPortsList

  /**
   * Creates a new direct port.
   *
   * In case of failure this method can throw 'IllegalStateException' or 'PortAlreadyForwardedException' instances.
   *
   * This method expects to be invoked on the EDT (Event Dispatch Thread).
   *
   * @param portNumber the port number to be forwarded.
   * @param labels labels that can be used to filter the forwarded ports.
   * @param configuration the exact port configuration specification.
   * @param presentation the presentation of the port.
   *
   * @return the newly forwarded port.
   */
  @Deprecated("Please use tryCreatePort() method instead.")
  protected fun createPort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation
  ): ForwardedPort {
    // On a generic error, error() throws IllegalStateException with the result's message. Only
    // PortAlreadyForwarded goes on to find the clashing port.
    val result = createDirectPort(portNumber, configuration, presentation, labels)
    if (result is PortForwardingResult.Success) return result.port
    result as PortForwardingResult.Error

    if (result !is PortForwardingResult.PortAlreadyForwarded) error(result.message)
    // Per-client reversed ports clash on the frontend side, all others on the backend side, so the
    // filter is chosen to match.
    val shouldUseFrontendPorts = configuration.isPerClientReversedForwardedPort()

    val filteredForwardedPorts = if (shouldUseFrontendPorts) {
      with(ForwardedPortsFilter) { forwardedPorts.filterFrontendForwardedPorts(portNumber) }
    }
    else {
      with(ForwardedPortsFilter) { forwardedPorts.filterBackendForwardedPorts(portNumber) }
    }

    // single() throws if the filter finds zero or several matches, rather than picking one.
    throw PortAlreadyForwardedException(result.message, filteredForwardedPorts.single())
  }

  protected fun createDirectPort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet()
  ): PortForwardingResult {
    // The Long literal is truncated to its low 32 bits and passed as the key to every lookup in
    // this method.
    val stringKey = 47412287918582L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    assertPortForwardingEnabled()

    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    // The validator returns an error result or null. On an error the method returns at once and
    // the list is left untouched.
    ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)?.let { return it }

    // getMoniker throws for configurations other than UrlExposure or TcpForwarding. Such a port
    // fails here, before it is added.
    LOG.info(decryptString(-143914860 - 29919, -143914860 - 8529, stringKey) + portNumber +
             decryptString(-143914860 - 29914, 143914860 + 2975, stringKey) + port.configuration.javaClass.simpleName +
             decryptString(-143914860 - 29913, -143914860 - 32246, stringKey) + getMoniker(configuration) +
             decryptString(-143914860 - 29916, -143914860 - 32650, stringKey) + labels)

    // Adding to the ViewableList notifies subscribers of forwardedPorts.
    mutableForwardedPortsList += port

    LOG.info(decryptString(-143914860 - 29915, 143914860 + 34103, stringKey) + portNumber)
    return PortForwardingResult.Success(port)
  }

  protected suspend fun createReversePort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet()
  ): PortForwardingResult {
    val stringKey = 79486121531903L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    assertPortForwardingEnabled()

    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)?.let { return it }

    // Confirmation comes after validation and before insertion. A declined port is never added,
    // and the method returns DeclinedByUsers.
    if (!isForwardingConfirmed(portNumber)) return PortForwardingResult.DeclinedByUsers(portNumber)

    mutableForwardedPortsList += port

    LOG.info(decryptString(838192650 + 19884, 838192650 + 41612, stringKey) + portNumber)
    return PortForwardingResult.Success(port)
  }

  override fun isPortForwardingEnabled(): Boolean = portForwardingEnabled.value

  @RequiresEdt
  override fun removePort(port: ForwardedPort): Boolean {
    val stringKey = 34232721030713L.toInt()
    LOG.info(decryptString(-1831703250 + 36670, 1831703250 - 36626, stringKey) + port.targetPortNumber)
    // The cast holds because the list contains only ForwardedPortImpl entries. Marking the port
    // invalid before removal lets anyone still holding it see that it is no longer active.
    return if (mutableForwardedPortsList.contains(port)) {
      val impl = port as ForwardedPortImpl
      impl.isValid = false
      mutableForwardedPortsList.remove(port)
    }
    else {
      // The lambda is evaluated only when debug logging is enabled, so the texts are not built
      // otherwise.
      LOG.debug {
        decryptString(-1831703250 + 36673, -1831703250 + 25711, stringKey) + port.targetPortNumber +
        decryptString(-1831703250 + 36672, -1831703250 + 34819, stringKey)
      }
      false
    }
  }

  /**
   * Returns a new list of the ports whose label set contains label.
   */
  @RequiresEdt
  override fun getPorts(label: String): List<ForwardedPort> = mutableForwardedPortsList.filter { label in it.labels }

  /**
   * A snapshot copy, so later additions or removals do not show up in the caller's list.
   */
  @RequiresEdt
  override fun getPorts(): List<ForwardedPort> = mutableForwardedPortsList.toList()

  @Deprecated("Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: " +
              "[GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
  @RequiresEdt
  fun getPorts(hostPortNumber: Int): List<ForwardedPort> = with(ForwardedPortsFilter) {
    // Only DIRECT ports whose target number equals hostPortNumber are returned.
    forwardedPorts.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, hostPortNumber)
  }

  private fun assertPortForwardingEnabled() {
    // require throws IllegalArgumentException when forwarding is disabled.
    require(isPortForwardingEnabled()) {
      decryptString(253620450 + 49271, -253620450 - 62700, 75196033757960L.toInt())
    }
  }

  private fun getMoniker(configuration: PortConfiguration) = when (configuration) {
    is PortConfiguration.UrlExposure -> configuration.exposedUrl
    is PortConfiguration.TcpForwarding -> configuration.type.toString()
    else -> error(decryptString(-1860407580 + 3570, -1860407580 - 9525, 139154505842308L.toInt()) + configuration.javaClass)
  }

  /**
   * Throws [IllegalStateException] if the port is not valid.
   */
  private fun checkPort(port: ForwardedPort, isPerClient: Boolean) {
    // Checks the target port range first, then branches on the configuration kind.
    val stringKey = 80274431516004L.toInt()
    val targetPortNumber = port.targetPortNumber
    if (targetPortNumber !in PortForwardingConfiguration.validPortsRange) {
      error(decryptString(-1492756230 + 1597, -1492756230 - 10734, stringKey) + targetPortNumber +
            decryptString(-1492756230 + 1598, 1492756230 + 16774, stringKey))
    }

    val configuration = port.configuration
    // Global configurations are accepted only when isPerClient is false, and the two per-client
    // classes only when it is true. A mismatch falls through to the final error unless the port is
    // exposed. Per-client ports also need their preferred port number in range.
    if (configuration.isGlobalForwardedPort && !isPerClient) assertPortNotForwarded(port.targetPortNumber)
    else if (configuration is PerClientTcpForwardingConfigurationImpl && isPerClient) {
      assertPortNumber(configuration.attributes.preferredPortNumber)
      assertPortNotForwarded(port.targetPortNumber)
    }
    else if (configuration is PerClientTcpReversedForwardingConfigurationImpl && isPerClient) {
      assertPortNumber(configuration.attributes.preferredPortNumber)
      assertPortNotForwarded(port.targetPortNumber)
    }
    else if (configuration.isExposedPort) {
      // Exposed ports need no further checks.
    }
    else error(decryptString(-1492756230 + 1599, -1492756230 - 11143, stringKey) + configuration.javaClass.name)
  }

  /**
   * Same range test as assertPortNumberInRange, but the message carries only the port number.
   */
  private fun assertPortNumber(portNumber: Int) {
    if (portNumber !in PortForwardingConfiguration.validPortsRange) {
      error(decryptString(725865660 - 39222, 725865660 - 32239, 8447474858456L.toInt()) + portNumber)
    }
  }

  private fun assertPortNumberInRange(portNumber: Int) {
    val stringKey = 97497455767710L.toInt()
    if (portNumber !in PortForwardingConfiguration.validPortsRange) {
      // The message includes the allowed range as well as the rejected number.
      error(decryptString(-1698142920 + 3465, 1698142920 - 2529, stringKey) + PortForwardingConfiguration.validPortsRange +
            decryptString(-1698142920 + 3470, -1698142920 - 3145, stringKey) + portNumber)
    }
  }

  private fun assertPortNotForwarded(portNumber: Int) {
    val stringKey = 2671987945046L.toInt()
    // Inside the initializer, forwardedPorts still means the class property, because the local of
    // the same name is not yet in scope. The exception reports the first clashing backend port.
    val forwardedPorts = with(ForwardedPortsFilter) { forwardedPorts.filterBackendForwardedPorts(portNumber) }
    if (forwardedPorts.isNotEmpty()) {
      throw PortAlreadyForwardedException(
        decryptString(-518250780 - 29397, -518250780 - 18440, stringKey) + portNumber +
        decryptString(-518250780 - 29400, -518250780 - 39162, stringKey),
        forwardedPorts.first()
      )
    }
  }

  private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
    val stringKey = 78337414574781L.toInt()
    // Throws IllegalStateException when no controller session exists, so a reverse port cannot be
    // created without a connected controller.
    val session = getControllerSessionOrNull(application)
                  ?: error(decryptString(-1505994300 - 59614, -1506125370 + 58133, stringKey) + portNumber)
    // Sends the port number to the client and suspends until it answers with a Boolean.
    val isConfirmed = session.protocol.portForwardingModel.askReverseForwardingConfirmation.startSuspending(portNumber)
    LOG.info(decryptString(-1505994300 - 59627, 1506125370 - 63725, stringKey) + portNumber +
             decryptString(-1505994300 - 59628, 1505994300 + 63586, stringKey) + isConfirmed)

    return isConfirmed
  }

}
