/*
 * Checks whether a proposed forwarded port can join an existing list of ports. It returns null
 * when the port is accepted, or a PortForwardingResult that describes why it was rejected.
 * validatePort picks a path by the kind of configuration: global and per-client direct ports, and
 * per-client reversed ports, go through a range check, then a duplicate check through
 * ForwardedPortsFilter, then a cycle check. Exposed ports get only the range check. Error and
 * debug message texts come from a string table that the init block unpacks once; decryptString
 * then decodes each entry on first use and caches it by index.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

object ForwardedPortValidator {
  /**
   * Holds the masked segments built by the init block, in the order they were read;
   * decryptedStrings has the same eight slots and caches the decoded text for each index.
   */
  private val encryptedStrings: Array<String?>
  private val decryptedStrings: Array<String?>

  // Unpacks the string table: each segment is preceded by its length and masked per character.
  init {
    val strings = arrayOfNulls<String>(8)
    var count = 0
    var data = ""
    var dataLength = data.length
    // The first segment always has length 5; the length of each later segment is read from the
    // character that follows the previous segment.
    var segmentLength = 5
    // Starts at -1 because the loop increments position before reading, so the first segment
    // begins at index 0 and later increments step over each length character.
    var position = -1
    var mask = 32
    var lastPart = false
    while (true) {
      position++
      if (position + segmentLength > dataLength) break
      val segment = data.substring(position, position + segmentLength).toCharArray()
      for (index in segment.indices) {
        // Each character is XORed with the current mask combined with a shift that depends on its
        // index modulo 7, so the pattern repeats every seven characters; for index 0 with mask 32
        // the character is XORed with 32 xor 101, which is 69.
        val shift = when (index % 7) {
          0 -> 101
          1 -> 95
          2 -> 37
          3 -> 93
          4 -> 61
          5 -> 32
          else -> 97
        }
        segment[index] = (segment[index].code xor (mask xor shift)).toChar()
      }
      strings[count++] = String(segment).intern()
      position += segmentLength
      // If data remains, the character at position gives the next segment's length, and the next
      // pass skips that character through the increment at the top of the loop.
      if (position < dataLength) {
        segmentLength = data[position].code
        continue
      }
      // After the first data block is used up, the loop moves once to a second block with length
      // 'C'.code (67) and mask 56; lastPart makes the end of that block end the loop.
      if (lastPart) break
      data = ""
      dataLength = data.length
      segmentLength = 'C'.code
      position = -1
      mask = 56
      lastPart = true
    }
    // Publishes the unpacked segments and an empty cache of the same size, so decryptString can
    // index both arrays the same way.
    encryptedStrings = strings
    decryptedStrings = arrayOfNulls(8)
  }

  private val logger: Logger = Logger.getInstance(ForwardedPortValidator::class.java)

  fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
    // Only the low 32 bits of the literal are kept; decryptString combines this key with each
    // call's two constants to pick the table index and the masks.
    val stringKey = 13248675945132L.toInt()
    val configuration = port.configuration

    // The configuration checks run in order, and the first match decides which validator runs; a
    // configuration that matches none of them throws IllegalStateException through error.
    val result = when {
      isGlobalForwardedPort(configuration) || isPerClientDirectForwardedPort(configuration) -> validateDirectPort(ports, port)
      isPerClientReversedForwardedPort(configuration) -> validateReversePort(ports, port)
      isExposedPort(configuration) -> validateExposedPort(port)
      else -> error(decryptString(1298152911, -1298169742, stringKey) + configuration::class.simpleName)
    }

    // The guard keeps the debug message from being decoded and concatenated when debug logging is
    // off.
    if (logger.isDebugEnabled) {
      logger.debug(decryptString(1298152910, -1298145254, stringKey) + result, null)
    }

    return result
  }

  /**
   * Returns null when portNumber lies in the configured valid range, counting both ends, and
   * otherwise a PortOutOfValidRange result that carries the number and the range.
   */
  fun validatePortInRange(portNumber: Int): PortForwardingResult? {
    val allowedRange = PortForwardingConfiguration.validPortsRange
    val isValid = portNumber in allowedRange.first..allowedRange.last

    return when {
      isValid -> null
      else -> PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
    }
  }

  /**
   * Runs three checks in order: range, already-forwarded backend port, then backend cycle. The
   * first failure is returned, so a port that is out of range is never checked for duplicates.
   */
  private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    val stringKey = 123014114011029L.toInt()

    val isDirectForwardedPort = isGlobalForwardedPort(forwardedPort.configuration) ||
                                isPerClientDirectForwardedPort(forwardedPort.configuration)

    // require throws IllegalArgumentException for any other kind of configuration; validatePort
    // only calls this method after the same test has passed.
    require(isDirectForwardedPort) { decryptString(-1955675920, 1955660702, stringKey) + forwardedPort.configuration.javaClass.simpleName }

    // For direct ports the target number is treated as the backend port, and both the duplicate
    // and cycle checks key on it.
    val backendPortNumber = forwardedPort.targetPortNumber

    val portInRangeError = validatePortInRange(backendPortNumber)
    if (portInRangeError != null) return portInRangeError

    // Any match from the backend filter rejects the port as already forwarded, before the cycle
    // check runs.
    val portAlreadyForwarded = with(ForwardedPortsFilter) { ports.filterBackendForwardedPorts(backendPortNumber) }
    if (!portAlreadyForwarded.isEmpty()) return PortForwardingResult.PortAlreadyForwarded(backendPortNumber)

    if (isBackendCyclicForwarding(ports, backendPortNumber)) return PortForwardingResult.CyclicForwardingError(backendPortNumber)

    return null
  }

  /**
   * Mirrors validateDirectPort for per-client reversed ports: the target number is treated as the
   * frontend port and checked for range, then against the frontend filter, then for a frontend
   * cycle.
   */
  private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    val stringKey = 89966919632030L.toInt()
    val isPerClientReversed = isPerClientReversedForwardedPort(forwardedPort.configuration)

    require(isPerClientReversed) { decryptString(-239672326, 239677961, stringKey) + forwardedPort.configuration.javaClass.simpleName }

    val frontendPortNumber = forwardedPort.targetPortNumber
    val portInRangeError = validatePortInRange(frontendPortNumber)
    if (portInRangeError != null) return portInRangeError

    val portAlreadyForwarded = with(ForwardedPortsFilter) { ports.filterFrontendForwardedPorts(frontendPortNumber) }
    if (!portAlreadyForwarded.isEmpty()) return PortForwardingResult.PortAlreadyForwarded(frontendPortNumber)

    if (isFrontendCyclicForwarding(ports, frontendPortNumber)) return PortForwardingResult.CyclicForwardingError(frontendPortNumber)

    return null
  }

  /**
   * Exposed ports get only the range check on their target number; no duplicate or cycle test
   * applies.
   */
  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    val stringKey = 36423503662158L.toInt()
    val isExposedPort = isExposedPort(forwardedPort.configuration)

    require(isExposedPort) { decryptString(2113989417, -2113969081, stringKey) + forwardedPort.configuration::class.simpleName }

    val frontendPortNumber = forwardedPort.targetPortNumber
    return validatePortInRange(frontendPortNumber)
  }

  /**
   * True when either the backend or the frontend cycle check finds a cycle; the backend check runs
   * first and short-circuits.
   */
  private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    return when {
      isBackendCyclicForwarding(ports, portNumber) -> true
      isFrontendCyclicForwarding(ports, portNumber) -> true
      else -> false
    }
  }

  /**
   *    Checks if there are two existing forwarded ports which will cause cycle forwarding if we add port with [portNumber]
   */
  private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    // Collects direct ports whose target is portNumber and, further down, reversed ports whose
    // counterpart is portNumber; if either list is empty no cycle is possible and the method
    // returns early.
    val directPortsWithTargetPort = with(ForwardedPortsFilter) { ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, portNumber) }
    if (directPortsWithTargetPort.isEmpty()) return false
    val reversePortsWithTargetPortEqualToDirectPortCounterpart =
      with(ForwardedPortsFilter) { ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, portNumber) }
    if (reversePortsWithTargetPortEqualToDirectPortCounterpart.isEmpty()) return false

    // Tests every direct and reversed pair; for example, a direct port with target 8080 and
    // counterpart 3000 and a reversed port with target 3000 and counterpart 8080 form a cycle.
    return directPortsWithTargetPort.any { directPort ->
      reversePortsWithTargetPortEqualToDirectPortCounterpart.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * The frontend version swaps the roles: it takes direct ports whose counterpart is portNumber
   * and reversed ports whose target is portNumber, then runs the same pairwise test.
   */
  private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directPortsWithCounterpartPort = with(ForwardedPortsFilter) { ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, portNumber) }
    if (directPortsWithCounterpartPort.isEmpty()) return false
    val reversePortsWithCounterpartEqualToDirectPortTarget =
      with(ForwardedPortsFilter) { ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, portNumber) }
    if (reversePortsWithCounterpartEqualToDirectPortTarget.isEmpty()) return false

    return directPortsWithCounterpartPort.any { directPort ->
      reversePortsWithCounterpartEqualToDirectPortTarget.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * Two ports form a cycle when each one's target equals the other's counterpart, so traffic
   * forwarded one way would come straight back the other way.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
    return directPort.targetPortNumber == reversePort.counterpartPortNumber && directPort.counterpartPortNumber == reversePort.targetPortNumber
  }

  // Decodes and caches an entry of the string table; the index and masks are derived from the arguments.
  private fun decryptString(first: Int, second: Int, key: Int): String {
    // The table index is the low 16 bits of first xor key xor the fixed constant, so each call
    // site picks its string through its own first argument and key.
    val index = (first xor key xor 0xffffa761.toInt()) and 0xffff
    // Returns an empty string instead of throwing when the index lies past the table or the slot
    // holds null.
    if (encryptedStrings.getOrNull(index) == null) return ""
    // Each entry is decoded only on first request; later calls return the cached, interned string.
    if (decryptedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first masked character selects an offset from a fixed 256-entry table,
      // and that offset is subtracted from both starting masks.
      val offset = when (chars[0].code and 0xff) {
        0 -> 122
        1 -> 216
        2 -> 195
        3 -> 191
        4 -> 134
        5 -> 231
        6 -> 201
        7 -> 7
        8 -> 6
        9 -> 34
        10 -> 44
        11 -> 72
        12 -> 24
        13 -> 109
        14 -> 188
        15 -> 96
        16 -> 194
        17 -> 241
        18 -> 79
        19 -> 93
        20 -> 85
        21 -> 131
        22 -> 41
        23 -> 87
        24 -> 91
        25 -> 19
        26 -> 140
        27 -> 78
        28 -> 62
        29 -> 27
        30 -> 94
        31 -> 168
        32 -> 67
        33 -> 190
        34 -> 108
        35 -> 130
        36 -> 1
        37 -> 61
        38 -> 126
        39 -> 213
        40 -> 75
        41 -> 66
        42 -> 77
        43 -> 198
        44 -> 232
        45 -> 36
        46 -> 249
        47 -> 63
        48 -> 125
        49 -> 196
        50 -> 178
        51 -> 70
        52 -> 183
        53 -> 239
        54 -> 123
        55 -> 151
        56 -> 193
        57 -> 247
        58 -> 18
        59 -> 135
        60 -> 51
        61 -> 177
        62 -> 69
        63 -> 165
        64 -> 214
        65 -> 164
        66 -> 218
        67 -> 12
        68 -> 237
        69 -> 173
        70 -> 118
        71 -> 254
        72 -> 45
        73 -> 189
        74 -> 167
        75 -> 180
        76 -> 80
        77 -> 235
        78 -> 170
        79 -> 88
        80 -> 166
        81 -> 64
        82 -> 234
        83 -> 185
        84 -> 104
        85 -> 210
        86 -> 152
        87 -> 233
        88 -> 255
        89 -> 52
        90 -> 138
        91 -> 192
        92 -> 102
        93 -> 81
        94 -> 98
        95 -> 217
        96 -> 149
        97 -> 153
        98 -> 39
        99 -> 236
        100 -> 215
        101 -> 176
        102 -> 246
        103 -> 205
        104 -> 33
        105 -> 32
        106 -> 28
        107 -> 137
        108 -> 127
        109 -> 30
        110 -> 100
        111 -> 95
        112 -> 222
        113 -> 65
        114 -> 90
        115 -> 26
        116 -> 54
        117 -> 147
        118 -> 141
        119 -> 128
        120 -> 158
        121 -> 120
        122 -> 212
        123 -> 169
        124 -> 4
        125 -> 76
        126 -> 20
        127 -> 53
        128 -> 144
        129 -> 48
        130 -> 86
        131 -> 103
        132 -> 154
        133 -> 182
        134 -> 31
        135 -> 199
        136 -> 243
        137 -> 248
        138 -> 208
        139 -> 197
        140 -> 113
        141 -> 186
        142 -> 224
        143 -> 46
        144 -> 84
        145 -> 163
        146 -> 47
        147 -> 143
        148 -> 129
        149 -> 42
        150 -> 146
        151 -> 200
        152 -> 220
        153 -> 204
        154 -> 59
        155 -> 184
        156 -> 124
        157 -> 43
        158 -> 181
        159 -> 111
        160 -> 56
        161 -> 226
        162 -> 145
        163 -> 8
        164 -> 115
        165 -> 211
        166 -> 252
        167 -> 0
        168 -> 83
        169 -> 101
        170 -> 136
        171 -> 203
        172 -> 251
        173 -> 228
        174 -> 227
        175 -> 37
        176 -> 17
        177 -> 99
        178 -> 57
        179 -> 171
        180 -> 16
        181 -> 10
        182 -> 230
        183 -> 112
        184 -> 175
        185 -> 89
        186 -> 155
        187 -> 107
        188 -> 105
        189 -> 202
        190 -> 172
        191 -> 209
        192 -> 225
        193 -> 119
        194 -> 21
        195 -> 253
        196 -> 223
        197 -> 92
        198 -> 9
        199 -> 245
        200 -> 11
        201 -> 35
        202 -> 250
        203 -> 187
        204 -> 156
        205 -> 242
        206 -> 148
        207 -> 15
        208 -> 3
        209 -> 244
        210 -> 5
        211 -> 219
        212 -> 139
        213 -> 82
        214 -> 229
        215 -> 221
        216 -> 106
        217 -> 238
        218 -> 29
        219 -> 179
        220 -> 14
        221 -> 23
        222 -> 159
        223 -> 74
        224 -> 49
        225 -> 58
        226 -> 114
        227 -> 133
        228 -> 240
        229 -> 206
        230 -> 117
        231 -> 13
        232 -> 207
        233 -> 162
        234 -> 2
        235 -> 55
        236 -> 71
        237 -> 160
        238 -> 73
        239 -> 25
        240 -> 142
        241 -> 60
        242 -> 68
        243 -> 97
        244 -> 116
        245 -> 174
        246 -> 50
        247 -> 157
        248 -> 110
        249 -> 161
        250 -> 40
        251 -> 121
        252 -> 38
        253 -> 22
        254 -> 150
        else -> 132
      }
      // The low byte of second xor key seeds the mask for even positions, and the next byte seeds
      // the mask for odd positions; for example, a low byte of 10 with an offset of 20 gives -10,
      // which wraps to 246.
      val mixed = second xor key
      var evenMask = (mixed and 0xff) - offset
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - offset
      if (oddMask < 0) {
        oddMask += 256
      }
      // After each character is unmasked, its stream's mask is rotated right by 3 within 8 bits
      // and XORed with the decoded character, so each character depends on the earlier ones at the
      // same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenMask).toChar()
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interning stores one shared instance, and the cache means later lookups skip decoding.
      decryptedStrings[index] = String(chars).intern()
    }
    return decryptedStrings[index]!!
  }
}
