/*
 * Collects diagnostics logs. collectLogsBackend can first fetch every other remote client's log
 * concurrently, then zips the IDE's log folder together with those logs into a temporary archive.
 * getLogsFromBackend answers a client's request: it asks the host's user for consent (owner
 * sessions skip this), builds that archive and sends it through the file transmission host.
 * getLogsFromClient and archiveUserLogs handle fetching one client's log and copying the fetched
 * logs into the archive. Fixed texts come from two string tables read through decodeString, each
 * filled once and cached entry by entry.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.SplitBackendBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

// Encoded string table of this file, decoded lazily by decodeString
private val encryptedStrings: Array<String?> = unpackStrings()
/**
 * There is one cache slot per table entry; decodeString fills a slot the first time it reads that
 * entry and reuses it after that.
 */
private val decodedStrings = arrayOfNulls<String>(24)

/**
 * Errors and progress messages in this file go to the logger named after BackendDiagnosticsHost.
 */
private val logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

/**
 * Collects and archives the log files of the project and, if requested, of the connected clients.
 * Returns the archive file.
 */
suspend fun collectLogsBackend(
  project: Project?,
  collectClientLogs: Boolean
): File {
  // toInt keeps only the low 32 bits of the Long; the result is the third argument of every
  // decodeString call in this function.
  val stringKey = 48288769912394L.toInt()
  val userLogs = when {
    collectClientLogs -> {
      val progressTitle = IdeBundle.message(decodeString(-452620883, -452608325, stringKey))
      // This step can be cancelled. Cancelling stops the client log collection, and nothing is
      // archived because the exception leaves the function.
      withProgress(project, progressTitle, cancellable = true) {
        collectClientLogs()
      }
    }
    else -> emptyList() // No client logs, so nothing to report
  }

  // The archive's name prefix depends on whether the IDE runs as a remote development host.
  val prefix = when {
    AppMode.isRemoteDevHost() -> decodeString(-452620881, -452593767, stringKey)
    else -> decodeString(-452620882, 452619703, stringKey)
  }
  val dateString = SimpleDateFormat(decodeString(-452620887, -452605851, stringKey)).format(Date())
  // The file name is the prefix, a second fixed text and the formatted date; the last argument
  // asks for the file to be deleted when the JVM exits.
  val tempLogArchive = FileUtil.createTempFile(prefix + decodeString(-452620888, 452591736, stringKey) + dateString,
                                               decodeString(-452620885, 452597510, stringKey), true)

  val progressTitle = IdeBundle.message(decodeString(-452620891, -452604876, stringKey))
  // The user cannot cancel the archiving step through its progress, and the zip work itself runs
  // on the IO dispatcher.
  withProgress(project, progressTitle, cancellable = false) {
    withContext(Dispatchers.IO) {
      archiveLogs(project, tempLogArchive, userLogs)
    }
  }
  return tempLogArchive
}

/**
 * Without a project there is nothing to attach a background progress to, so the action runs in a
 * plain child scope; no progress is shown and the title goes unused.
 */
private suspend fun <T : Any> withProgress(
  project: Project?,
  title: String,
  cancellable: Boolean,
  action: suspend CoroutineScope.() -> T
): T {
  if (project == null) {
    return coroutineScope(action)
  } else {
    return withBackgroundProgress(project, title, cancellable, action)
  }
}

/**
 * Adds each collected log directory from [userLogs] to [compressor] under a unique prefix made by [prefixGenerator],
 * deletes the directory afterwards and logs the reported errors.
 */
internal fun archiveUserLogs(
  userLogs: List<Triple<File?, String, String?>>, prefixGenerator: UniqueNameGenerator, compressor: Compressor.Zip
) {
  // The Long is cut to 32 bits in the same way as in collectLogsBackend; this key serves the two
  // error texts below.
  val stringKey = 72966853199729L.toInt()
  for ((logDirectory, debugName, errorMessage) in userLogs) {
    // generateUniqueName remembers the names it has already given, so two clients with the same
    // name end up under different prefixes in the archive.
    val logArchivePathPrefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(debugName))
    if (logDirectory != null) {
      val logDirectoryPath = logDirectory.toPath()
      // The fetched log is itself a zip, so its entries are copied into the outer archive under
      // the client's prefix rather than added as one file.
      compressor.addAllFromZip(logDirectoryPath, logArchivePathPrefix)
      logDirectoryPath.deleteTempDirectory()
    }
    // A file and an error are handled independently, although collectSessionLogs gives each client
    // either one or the other.
    if (errorMessage != null) {
      logger.error(decodeString(346170520, 346162900, stringKey) + debugName +
                   decodeString(346170521, 346184037, stringKey) + errorMessage)
    }
  }
}

/**
 * Reads the fingerprints stored at FingerprintJsonManager's project fingerprint path and sends the
 * client only their fingerprint values.
 */
fun getFingerprints(): FingerprintsData {
  val machineFingerprintsHandler = FingerprintJsonManager()
  val filePath = machineFingerprintsHandler.projectFingerprintFilePath
  val fingerprints = machineFingerprintsHandler.getFingerprints(filePath, true)
  return FingerprintsData(fingerprints.map { it.fingerprint })
}

/**
 * Answers a client's request for the backend's logs. Null means the host's user declined or
 * collection failed; otherwise the result names the file being sent to the client.
 */
suspend fun getLogsFromBackend(
  projectId: RdProjectId?,
  session: ClientAppSession,
): LogFileData? {
  val stringKey = 23989468077243L.toInt()
  logger.info(decodeString(-2075738292, 2075730644, stringKey))
  val description = session.name
  // Consent is checked first, so nothing is collected or sent without it.
  val shouldCollectLogs = askForLogCollection(projectId, session, description)
  if (!shouldCollectLogs) {
    return null
  }

  return runCatching {
    // A null project id gives a null project, and collectLogsBackend then shows no progress while
    // it works.
    val rdProject = projectId?.let { toProject(it) }
    val localLogs = collectLogsBackend(rdProject, true)
    val transmissionService = withContext(Dispatchers.EDT) {
      transmissionHost(session)
    }

    val fileTransmissionRequest = FileTransmissionRequest(decodeString(-2075738291, 2075740194, stringKey), UUID.randomUUID())
    // The send is not awaited: the data is returned at once, and the temporary archive is deleted
    // when the send finishes, whether it succeeded or failed.
    transmissionService.sendFileAsync(localLogs, fileTransmissionRequest).handleAsync { _, _ ->
      localLogs.toPath().deleteTempDirectory()
    }
    return@runCatching LogFileData(fileTransmissionRequest.name, fileTransmissionRequest.uuid)
  }.onFailure { e ->
    if (e is CancellationException) throw e
    // Other failures are only logged and the client receives null; cancellation is rethrown above
    // so that it still cancels the caller.
    logger.warn(decodeString(-2075738289, 2075722206, stringKey), e)
  }.getOrNull()
}

private suspend fun askForLogCollection(
  projectId: RdProjectId?,
  session: ClientAppSession,
  clientDescription: String
): Boolean {
  // An owner session counts as consent without a dialog; any other client needs the host's user to
  // press OK.
  if (session.isOwner) {
    return true
  } else {
    // The dialog runs on the EDT under the local client's id rather than the requesting client's
    // id, and writeIntentReadAction is held while the dialog is open.
    return withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
      writeIntentReadAction {
        val stringKey = 120916384332761L.toInt()
        val project = projectId?.let { toProject(it) }
        val result = Messages.showOkCancelDialog(project,
          SplitBackendBundle.message(AskForLogCollectionStrings.decodeString(-170050423, 170039069, stringKey), clientDescription, PathManager.getLogPath()),
          PlatformSplitBundle.message(AskForLogCollectionStrings.decodeString(-170050421, 170060388, stringKey)),
          SplitBackendBundle.message(AskForLogCollectionStrings.decodeString(-170050420, -170034809, stringKey)), CommonBundle.getCancelButtonText(), Messages.getWarningIcon())
        // Any answer other than OK, including closing the dialog, counts as a refusal.
        result == Messages.OK
      }
    }
  }
}

private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
  val currentSession = ClientSessionsUtil.getCurrentSession(application)
  // When the current session is local, currentClientId is null and no remote session is left out;
  // when it is remote, that client's own session is excluded.
  val currentClientId = if (!currentSession.isRemote) null else currentSession.clientId
  // Only the projects of the current session are searched, and within them only remote sessions.
  val remoteSessions = currentSession.projectSessions
    .flatMap { ClientSessionsManager.getProjectSessions(it.project, ClientKind.REMOTE) }
    .filter { it.clientId != currentClientId }
    .map { it.appSession } // Multiple project sessions can have the same app session - filter
    .distinct()
  // The progress is sized by the number of distinct clients, and each client's log is fetched
  // concurrently as one reported item.
  return reportProgress(remoteSessions.size) { reporter ->
    remoteSessions.mapConcurrent { collectSessionLogs(reporter, it) }
  }.toList()
}

/**
 * Requests the log from the client and returns the transmitted file.
 * Throws [LogTransmissionException] if the client provides no log.
 */
internal suspend fun getLogsFromClient(session: ClientAppSession): File {
  // This key is cut to 32 bits like the others and serves the two texts below.
  val stringKey = 114224983635371L.toInt()
  val controllerHost = BackendDiagnosticsHost.getInstance(session)
  val description = session.name
  // A client that offers no log becomes an exception here, and collectSessionLogs records that
  // exception as the client's error message.
  val request = controllerHost.getLog() ?: throw LogTransmissionException(decodeString(-328378791, 328400070, stringKey))
  return indeterminateStep(IdeBundle.message(decodeString(-328378790, -328393407, stringKey))) {
    transmitLog(request, description, session)
  }
}

// Encoded string table of the log collection dialog
private object AskForLogCollectionStrings {
  /**
   * Filled once, when the object is first used, in the order unpackStrings produces the entries;
   * decodeString indexes it by its computed id.
   */
  private val encryptedStrings: Array<String?> = unpackStrings()
  private val decodedStrings = arrayOfNulls<String>(5)

  /**
   * Walks the packed text one segment at a time. Each character of a segment is XORed with the
   * part key XOR a mask chosen by its position modulo 7, and the character just after a segment
   * gives the next segment's length.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(5)
    var count = 0
    var packed = ""
    var packedLength = packed.length
    var segmentLength = 0x2f
    // offset starts at -1 because it is incremented before each read, and that same increment
    // steps over the length character between segments.
    var offset = -1
    var secondPart = false
    while (true) {
      val partKey = if (secondPart) 0x43 else 0x5a
      offset++
      if (offset + segmentLength > packed.length) return strings
      val chars = packed.substring(offset, offset + segmentLength).toCharArray()
      var i = 0
      do {
        val mask = when (i % 7) {
          0 -> 0x71
          1 -> 0x32
          2 -> 0x73
          3 -> 0x3c
          4 -> 0x59
          5 -> 0x7a
          else -> 0x37
        }
        // The mask repeats every 7 characters; for example, position 9 uses the same mask as
        // position 2, because 9 mod 7 is 2.
        chars[i] = (chars[i].code xor (partKey xor mask)).toChar()
        i++
      } while (i < chars.size)
      strings[count++] = String(chars).intern()
      offset += segmentLength
      // When the first packed text runs out, the loop switches once to a second text that has its
      // own part key and first length; running out of the second text ends the unpacking.
      if (offset < packedLength) {
        segmentLength = packed[offset].code
      } else if (secondPart) {
        return strings
      } else {
        packed = ""
        packedLength = packed.length
        segmentLength = 0x18
        offset = -1
        secondPart = true
      }
    }
  }

  /**
   * Decodes and caches the table entry chosen by id and key2; key1 and key2 together seed the two
   * running keys.
   */
  fun decodeString(id: Int, key1: Int, key2: Int): String {
    // Only the low 16 bits select the entry, so ids and keys that agree in those bits name the
    // same string.
    val stringId = (id xor key2 xor 0xffff8751.toInt()) and 0xffff
    if (decodedStrings[stringId] == null) {
      // A missing table entry returns an empty string without filling the cache, so the next call
      // looks it up again.
      val stringBuilder = encryptedStrings.getOrNull(stringId)?.toCharArray() ?: return ""
      // The low byte of the first character picks one value from the fixed table below, and both
      // running keys are offset by that value.
      val decodeBase = stringBuilder[0].toInt() and 0xff
      val decodeValue = when (decodeBase) {
        0 -> 0xd7
        1 -> 0x98
        2 -> 0xd4
        3 -> 0x66
        4 -> 0x8c
        5 -> 0xb9
        6 -> 0x76
        7 -> 0x72
        8 -> 0x87
        9 -> 0xf5
        10 -> 0x02
        11 -> 0x99
        12 -> 0xcf
        13 -> 0xb4
        14 -> 0xff
        15 -> 0x65
        16 -> 0x43
        17 -> 0x74
        18 -> 0x7b
        19 -> 0x9f
        20 -> 0x36
        21 -> 0x88
        22 -> 0xf8
        23 -> 0x64
        24 -> 0x56
        25 -> 0x4b
        26 -> 0x5a
        27 -> 0x2e
        28 -> 0xc6
        29 -> 0x73
        30 -> 0x30
        31 -> 0x0a
        32 -> 0x70
        33 -> 0x55
        34 -> 0x33
        35 -> 0x21
        36 -> 0xe8
        37 -> 0x97
        38 -> 0x68
        39 -> 0xf3
        40 -> 0xa2
        41 -> 0x14
        42 -> 0xf6
        43 -> 0xc4
        44 -> 0xf1
        45 -> 0x1e
        46 -> 0x25
        47 -> 0xd3
        48 -> 0x1c
        49 -> 0x83
        50 -> 0xdc
        51 -> 0x7e
        52 -> 0x9a
        53 -> 0xde
        54 -> 0xaf
        55 -> 0x16
        56 -> 0x44
        57 -> 0xfe
        58 -> 0x47
        59 -> 0x59
        60 -> 0x01
        61 -> 0x53
        62 -> 0x5f
        63 -> 0xb6
        64 -> 0x4a
        65 -> 0x08
        66 -> 0xc0
        67 -> 0x4f
        68 -> 0xbb
        69 -> 0x92
        70 -> 0x86
        71 -> 0xf7
        72 -> 0x2a
        73 -> 0x27
        74 -> 0xd8
        75 -> 0x0f
        76 -> 0x6c
        77 -> 0x7f
        78 -> 0xbc
        79 -> 0xb1
        80 -> 0xcc
        81 -> 0x91
        82 -> 0x93
        83 -> 0x63
        84 -> 0xf9
        85 -> 0xf0
        86 -> 0x85
        87 -> 0x3d
        88 -> 0xfa
        89 -> 0x45
        90 -> 0x80
        91 -> 0x4e
        92 -> 0x7a
        93 -> 0xc7
        94 -> 0x9e
        95 -> 0x57
        96 -> 0x13
        97 -> 0x6e
        98 -> 0x39
        99 -> 0x71
        100 -> 0x8f
        101 -> 0xfc
        102 -> 0x28
        103 -> 0xec
        104 -> 0xb7
        105 -> 0x8d
        106 -> 0xd2
        107 -> 0x6a
        108 -> 0x40
        109 -> 0x8e
        110 -> 0x32
        111 -> 0xc1
        112 -> 0x0d
        113 -> 0x12
        114 -> 0xc3
        115 -> 0xf4
        116 -> 0x3e
        117 -> 0xdf
        118 -> 0x19
        119 -> 0xb8
        120 -> 0x20
        121 -> 0xe0
        122 -> 0xd5
        123 -> 0xe2
        124 -> 0xa5
        125 -> 0xa3
        126 -> 0x31
        127 -> 0x09
        128 -> 0xe1
        129 -> 0x9d
        130 -> 0xab
        131 -> 0x61
        132 -> 0x62
        133 -> 0xef
        134 -> 0xe4
        135 -> 0x0e
        136 -> 0x06
        137 -> 0x42
        138 -> 0x35
        139 -> 0xdb
        140 -> 0xed
        141 -> 0x37
        142 -> 0xca
        143 -> 0x6f
        144 -> 0x2f
        145 -> 0xad
        146 -> 0x2c
        147 -> 0xa6
        148 -> 0x04
        149 -> 0x9c
        150 -> 0x18
        151 -> 0xa9
        152 -> 0xb0
        153 -> 0xb3
        154 -> 0xe9
        155 -> 0x48
        156 -> 0x8a
        157 -> 0x96
        158 -> 0x03
        159 -> 0x81
        160 -> 0xc2
        161 -> 0x38
        162 -> 0x67
        163 -> 0xfb
        164 -> 0x22
        165 -> 0xf2
        166 -> 0xbf
        167 -> 0x46
        168 -> 0x07
        169 -> 0xe5
        170 -> 0x3a
        171 -> 0x2d
        172 -> 0x3b
        173 -> 0x34
        174 -> 0x49
        175 -> 0x6b
        176 -> 0x05
        177 -> 0xea
        178 -> 0x7c
        179 -> 0x26
        180 -> 0x24
        181 -> 0x2b
        182 -> 0x3f
        183 -> 0xa0
        184 -> 0x5b
        185 -> 0x15
        186 -> 0x94
        187 -> 0xcb
        188 -> 0xc5
        189 -> 0xa7
        190 -> 0xdd
        191 -> 0x84
        192 -> 0xeb
        193 -> 0x11
        194 -> 0x5c
        195 -> 0x17
        196 -> 0x75
        197 -> 0xc9
        198 -> 0x29
        199 -> 0x51
        200 -> 0x54
        201 -> 0xda
        202 -> 0x1b
        203 -> 0xee
        204 -> 0xfd
        205 -> 0x8b
        206 -> 0xd1
        207 -> 0x23
        208 -> 0xa8
        209 -> 0x41
        210 -> 0xb5
        211 -> 0xba
        212 -> 0xbd
        213 -> 0x10
        214 -> 0xaa
        215 -> 0x78
        216 -> 0x1a
        217 -> 0x95
        218 -> 0x9b
        219 -> 0xd9
        220 -> 0x6d
        221 -> 0xc8
        222 -> 0xae
        223 -> 0x60
        224 -> 0x50
        225 -> 0x7d
        226 -> 0x89
        227 -> 0xcd
        228 -> 0x90
        229 -> 0x82
        230 -> 0xce
        231 -> 0x1d
        232 -> 0x3c
        233 -> 0x0c
        234 -> 0xb2
        235 -> 0x52
        236 -> 0x69
        237 -> 0x5d
        238 -> 0x58
        239 -> 0xe3
        240 -> 0x00
        241 -> 0x1f
        242 -> 0xd0
        243 -> 0xa1
        244 -> 0x5e
        245 -> 0xbe
        246 -> 0xd6
        247 -> 0xe7
        248 -> 0x79
        249 -> 0xac
        250 -> 0x4c
        251 -> 0xa4
        252 -> 0x77
        253 -> 0x4d
        254 -> 0x0b
        else -> 0xe6
      }

      val xorValue1 = decodeValue and 0xff
      val xorValue2 = key1 xor key2
      // Each running key is one byte of key1 XOR key2 minus the table value, wrapped into 0..255;
      // for example, a byte of 0x10 and a table value of 0x30 give -0x20, which becomes 0xE0.
      val xorVal1result = (xorValue2 and 0xff) - xorValue1
      var xorVal1 = if (xorVal1result < 0) xorVal1result + 256 else xorVal1result
      val xorVal2result = ((xorValue2 and 0xffff) ushr 8) - xorValue1
      var xorVal2 = if (xorVal2result < 0) xorVal2result + 256 else xorVal2result
      var i = 0
      while (i < stringBuilder.size) {
        // Even positions use the first running key and odd positions the second, so each key sees
        // every other character.
        if (i % 2 == 0) {
          stringBuilder[i] = (stringBuilder[i].toInt() xor xorVal1).toChar()
          val offsetStringChar = stringBuilder[i].toInt() and 0xff
          // After a character is decoded, its key becomes the decoded low byte XOR the key rotated
          // left by 5 within a byte. For example, a key of 0x81 gives 0x1020 or 0x10, and its low
          // byte 0x30 is all that survives the final mask.
          val rotatedVal = xorVal1 shl 5 or (xorVal1 ushr 3)
          xorVal1 = (offsetStringChar xor rotatedVal) and 0xff
        } else {
          stringBuilder[i] = (stringBuilder[i].toInt() xor xorVal2).toChar()
          val offsetStringChar = stringBuilder[i].toInt() and 0xff
          val rotatedVal = xorVal2 shl 5 or (xorVal2 ushr 3)
          xorVal2 = (offsetStringChar xor rotatedVal) and 0xff
        }
        i++
      }
      // The decoded text is interned and cached, so later calls for the same entry skip the
      // decoding.
      decodedStrings[stringId] = String(stringBuilder).intern()
    }
    return decodedStrings[stringId]!!
  }
}

// Unpacks the encoded string table used by decodeString
private fun unpackStrings(): Array<String?> {
  // Uses the same unpacking scheme as the dialog's table, with its own part keys, masks and first
  // lengths and room for 24 entries.
  val strings = arrayOfNulls<String>(24)
  var count = 0
  var packed = ""
  var packedLength = packed.length
  var segmentLength = 0x22
  var offset = -1
  var secondPart = false
  while (true) {
    val partKey = if (secondPart) 0x43 else 0x69
    offset++
    if (offset + segmentLength > packed.length) return strings
    val chars = packed.substring(offset, offset + segmentLength).toCharArray()
    var i = 0
    do {
      val mask = when (i % 7) {
        0 -> 0x5a
        1 -> 0x5c
        2 -> 0x29
        3 -> 0x6f
        4 -> 0x3b
        5 -> 0x7a
        else -> 0x71
      }
      chars[i] = (chars[i].code xor (partKey xor mask)).toChar()
      i++
    } while (i < chars.size)
    strings[count++] = String(chars).intern()
    offset += segmentLength
    // A segment length is a single character, so a segment can hold at most 65535 characters.
    if (offset < packedLength) {
      segmentLength = packed[offset].code
    } else if (secondPart) {
      return strings
    } else {
      packed = ""
      packedLength = packed.length
      segmentLength = 0x20
      offset = -1
      secondPart = true
    }
  }
}

/**
 * Works like the dialog table's decodeString, but with its own constant in the index, its own byte
 * table and this file's 24-entry cache.
 */
private fun decodeString(id: Int, key1: Int, key2: Int): String {
  // Every caller in this file passes a stringKey as key2, so the entry is fixed by id XOR that key
  // together with the constant.
  val stringId = (id xor key2 xor 0xffffa3e7.toInt()) and 0xffff
  if (decodedStrings[stringId] == null) {
    val stringBuilder = encryptedStrings.getOrNull(stringId)?.toCharArray() ?: return ""
    val decodeBase = stringBuilder[0].toInt() and 0xff
    // The first character's low byte is 0..255, so every possible byte has a value, and the else
    // branch is the value for 255.
    val decodeValue = when (decodeBase) {
      0 -> 0xcd
      1 -> 0x16
      2 -> 0x35
      3 -> 0x71
      4 -> 0xfa
      5 -> 0x41
      6 -> 0x55
      7 -> 0xcc
      8 -> 0x37
      9 -> 0x7d
      10 -> 0x06
      11 -> 0x9e
      12 -> 0x8f
      13 -> 0xc5
      14 -> 0xa4
      15 -> 0x86
      16 -> 0x25
      17 -> 0x2a
      18 -> 0x54
      19 -> 0x3d
      20 -> 0x9a
      21 -> 0xeb
      22 -> 0xa6
      23 -> 0xa7
      24 -> 0x59
      25 -> 0xf0
      26 -> 0x0b
      27 -> 0x7a
      28 -> 0x19
      29 -> 0x7c
      30 -> 0x27
      31 -> 0x26
      32 -> 0x87
      33 -> 0x3a
      34 -> 0x62
      35 -> 0xe7
      36 -> 0x1f
      37 -> 0xe4
      38 -> 0xf4
      39 -> 0x72
      40 -> 0x53
      41 -> 0x6f
      42 -> 0x08
      43 -> 0x97
      44 -> 0x6d
      45 -> 0xe8
      46 -> 0x0e
      47 -> 0x74
      48 -> 0x17
      49 -> 0xb8
      50 -> 0x85
      51 -> 0xdc
      52 -> 0xc6
      53 -> 0x8e
      54 -> 0x4f
      55 -> 0xd9
      56 -> 0xc4
      57 -> 0x09
      58 -> 0x18
      59 -> 0x28
      60 -> 0x0c
      61 -> 0xea
      62 -> 0xab
      63 -> 0xca
      64 -> 0x2d
      65 -> 0xf3
      66 -> 0x00
      67 -> 0xb3
      68 -> 0xf7
      69 -> 0x1c
      70 -> 0x92
      71 -> 0x52
      72 -> 0x14
      73 -> 0xee
      74 -> 0xbf
      75 -> 0x98
      76 -> 0x5f
      77 -> 0x67
      78 -> 0x0f
      79 -> 0x21
      80 -> 0xb7
      81 -> 0x77
      82 -> 0x9c
      83 -> 0xff
      84 -> 0xaf
      85 -> 0xd2
      86 -> 0xe5
      87 -> 0xe9
      88 -> 0x3b
      89 -> 0x90
      90 -> 0x47
      91 -> 0xfb
      92 -> 0x57
      93 -> 0x42
      94 -> 0x20
      95 -> 0x3e
      96 -> 0xbb
      97 -> 0x8c
      98 -> 0x63
      99 -> 0x1d
      100 -> 0xd1
      101 -> 0x51
      102 -> 0x5d
      103 -> 0xdf
      104 -> 0x50
      105 -> 0xc3
      106 -> 0x45
      107 -> 0xa5
      108 -> 0xad
      109 -> 0xb9
      110 -> 0x96
      111 -> 0x60
      112 -> 0x7b
      113 -> 0x1b
      114 -> 0x1a
      115 -> 0xae
      116 -> 0x5c
      117 -> 0x49
      118 -> 0x80
      119 -> 0xe2
      120 -> 0x66
      121 -> 0xba
      122 -> 0xe0
      123 -> 0x23
      124 -> 0x39
      125 -> 0xa9
      126 -> 0xf9
      127 -> 0x6a
      128 -> 0x46
      129 -> 0x73
      130 -> 0xd4
      131 -> 0x4b
      132 -> 0x33
      133 -> 0x6b
      134 -> 0x81
      135 -> 0x88
      136 -> 0x07
      137 -> 0x84
      138 -> 0xd7
      139 -> 0xb0
      140 -> 0x3f
      141 -> 0x40
      142 -> 0x15
      143 -> 0x38
      144 -> 0x13
      145 -> 0x7e
      146 -> 0xc7
      147 -> 0x12
      148 -> 0xb2
      149 -> 0x93
      150 -> 0xa0
      151 -> 0x95
      152 -> 0x65
      153 -> 0x6c
      154 -> 0x48
      155 -> 0x4d
      156 -> 0x70
      157 -> 0x4e
      158 -> 0xed
      159 -> 0xf2
      160 -> 0x8a
      161 -> 0xd3
      162 -> 0x82
      163 -> 0x68
      164 -> 0x5e
      165 -> 0xe1
      166 -> 0x31
      167 -> 0x69
      168 -> 0x34
      169 -> 0xec
      170 -> 0xa2
      171 -> 0xbe
      172 -> 0xe3
      173 -> 0xb1
      174 -> 0xfc
      175 -> 0x24
      176 -> 0xbc
      177 -> 0x91
      178 -> 0x8d
      179 -> 0xfe
      180 -> 0x43
      181 -> 0x01
      182 -> 0xa3
      183 -> 0x2c
      184 -> 0x94
      185 -> 0x58
      186 -> 0x2f
      187 -> 0xcb
      188 -> 0x7f
      189 -> 0xf5
      190 -> 0x76
      191 -> 0xb4
      192 -> 0xd0
      193 -> 0xde
      194 -> 0x9b
      195 -> 0x4a
      196 -> 0xb5
      197 -> 0xef
      198 -> 0x8b
      199 -> 0xd8
      200 -> 0xc9
      201 -> 0x3c
      202 -> 0x22
      203 -> 0x4c
      204 -> 0xb6
      205 -> 0x78
      206 -> 0x9d
      207 -> 0xf6
      208 -> 0x6e
      209 -> 0xa8
      210 -> 0xaa
      211 -> 0x0d
      212 -> 0xa1
      213 -> 0x2b
      214 -> 0x61
      215 -> 0x30
      216 -> 0x79
      217 -> 0xe6
      218 -> 0x9f
      219 -> 0x44
      220 -> 0x32
      221 -> 0xbd
      222 -> 0xac
      223 -> 0xce
      224 -> 0x56
      225 -> 0xcf
      226 -> 0xc2
      227 -> 0x04
      228 -> 0xc8
      229 -> 0xda
      230 -> 0xf8
      231 -> 0xf1
      232 -> 0x05
      233 -> 0x99
      234 -> 0x5b
      235 -> 0x29
      236 -> 0x83
      237 -> 0x89
      238 -> 0x1e
      239 -> 0xdb
      240 -> 0x2e
      241 -> 0x02
      242 -> 0x11
      243 -> 0xd6
      244 -> 0xdd
      245 -> 0x5a
      246 -> 0xc1
      247 -> 0x0a
      248 -> 0x64
      249 -> 0x75
      250 -> 0xFD
      251 -> 0xD5
      252 -> 0x10
      253 -> 0x36
      254 -> 0x03
      else -> 0xc0
    }

    val xorValue1 = decodeValue and 0xff
    val xorValue2 = key1 xor key2
    val xorVal1result = (xorValue2 and 0xff) - xorValue1
    // For example, a byte of 0x05 and a table value of 0xC0 give 0x05 - 0xC0 = -0xBB, which wraps
    // to 0x45.
    var xorVal1 = if (xorVal1result < 0) xorVal1result + 256 else xorVal1result
    val xorVal2result = ((xorValue2 and 0xffff) ushr 8) - xorValue1
    var xorVal2 = if (xorVal2result < 0) xorVal2result + 256 else xorVal2result
    var i = 0
    while (i < stringBuilder.size) {
      if (i % 2 == 0) {
        stringBuilder[i] = (stringBuilder[i].toInt() xor xorVal1).toChar()
        val offsetStringChar = stringBuilder[i].toInt() and 0xff
        val rotatedVal = xorVal1 shl 5 or (xorVal1 ushr 3)
        xorVal1 = (offsetStringChar xor rotatedVal) and 0xff
      } else {
        stringBuilder[i] = (stringBuilder[i].toInt() xor xorVal2).toChar()
        val offsetStringChar = stringBuilder[i].toInt() and 0xff
        val rotatedVal = xorVal2 shl 5 or (xorVal2 ushr 3)
        // Each key carries forward from the character before it, so a character decodes correctly
        // only if everything before it in the same string does.
        xorVal2 = (offsetStringChar xor rotatedVal) and 0xff
      }
      i++
    }
    // A later call for the same entry returns this stored string instead of decoding again.
    decodedStrings[stringId] = String(stringBuilder).intern()
  }
  return decodedStrings[stringId]!!
}
