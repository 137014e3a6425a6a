/*
 * Tests the backend's diagnostics: collecting log archives from the host and its clients, fetching
 * one client's log, handing the backend's own logs to a client that asks for them, and reporting
 * fingerprints. Each test starts from a temporary system folder whose log folder holds only
 * backend.log with text "backend", so every expected archive has that entry. Clients are played by
 * TestHost sessions: offersLog sets handlers on their protocol models, and askBackendLogs captures
 * the file the backend sends back. zip and unzip turn name-to-text maps into archive bytes and
 * back, so results are compared as maps.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientType
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmission
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class BackendDiagnosticsTest {
  /**
   * JUnit fills this with a fresh temporary directory before each test, and setUp points
   * host.system.path at it.
   */
  @TempDir
  lateinit var folder: Path
  /**
   * A new TestHost for each test instance; tearDown closes it, ending every session connected
   * during the test.
   */
  private val host = TestHost()

  @BeforeEach
  fun setUp() {
    // Set before any collection, so the code under test finds the log folder and fingerprints.json
    // inside the temporary folder.
    System.setProperty("host.system.path", folder.toString())
    // Creates log/backend.log with text "backend"; every expected archive below contains exactly
    // this entry at its root.
    folder.resolve("log").toFile().apply { mkdirs() }.resolve("backend.log").writeText("backend")
  }

  @AfterEach
  fun tearDown() = host.close()

  /**
   * Writes one entry per map pair, in map order. use closes the zip stream before toByteArray
   * runs, so the archive is complete when its bytes are taken.
   */
  private fun zip(entries: Map<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
  }.toByteArray()

  /**
   * The sequence ends when nextEntry returns null. Each entry's bytes are read as soon as the
   * entry is reached, because ZipInputStream only reads the current entry. A duplicate name would
   * keep the last text.
   */
  private fun unzip(bytes: ByteArray): Map<String, String> = ZipInputStream(bytes.inputStream()).use { zip ->
    generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
  }

  /** Plays a client that offers [log] (none when null) through its diagnostics and file transmission models. */
  private fun RemoteProjectSessionImpl.offersLog(log: ByteArray?): RemoteProjectSessionImpl = apply {
    // A null log gives a null LogFileData, so getLog answers nothing. Otherwise a fresh uuid names
    // the offer.
    val offered = log?.let { LogFileData("client.zip", UUID.randomUUID()) }
    appSession.protocol.diagnosticsModel.getLog.set { _: Unit -> offered }
    // The check throws for any requested uuid other than the offered one. So log!! is only reached
    // after an offer, when log is not null.
    appSession.protocol.fileTransmissionModel.receiveFile.set { request -> check(request.uuid == offered?.uuid); log!! }
  }

  @Test
  fun `collects the log folder and each other client's logs under its prefix, going on past failing clients`() = runBlocking {
    val project = host.openProject()
    // client-1 offers an archive with a nested entry. The expected result below shows its entries
    // under a client-1/ prefix, with sub/ kept.
    host.connect(ClientType.CONTROLLER, project, "client-1").offersLog(zip(mapOf("client.log" to "one", "sub/idea.log" to "two")))
    host.connect(ClientType.GUEST, project, "client-2").offersLog(null)
    // With no handler set, the getLog call to client-3 fails. The expected archive shows that this
    // neither adds an entry nor stops collection.
    host.connect(ClientType.GUEST, project, "client-3") // answers nothing: its call fails
    // With a null project, only the backend's own log folder is collected and no client appears.
    assertEquals(mapOf("backend.log" to "backend"), unzip(collectLogsBackend(null, false).readBytes()))

    val archive = collectLogsBackend(project, true)
    // There are three entries: backend.log at the root plus client-1's two entries. client-2
    // offers nothing and client-3 fails, and neither makes the whole call fail.
    assertEquals(mapOf("backend.log" to "backend", "client-1/client.log" to "one", "client-1/sub/idea.log" to "two"), unzip(archive.readBytes()))
  }

  @Test
  fun `fetches a client's log and refuses a client that gives none`() = runBlocking {
    val log = zip(mapOf("client.log" to "one"))
    val good = host.connect(ClientType.GUEST).offersLog(log)
    // The fetched bytes must equal the offered archive byte for byte. Both sides are compared as
    // lists because ByteArray equality checks identity.
    assertEquals(log.toList(), getLogsFromClient(good.appSession).readBytes().toList())
    val empty = host.connect(ClientType.GUEST).offersLog(null)
    // A client whose getLog answers null makes getLogsFromClient throw. The inner runBlocking is
    // needed because assertThrows takes a non-suspending lambda.
    assertThrows<LogTransmissionException> { runBlocking { getLogsFromClient(empty.appSession) } }
    // Makes runBlocking, and so the test function, return Unit instead of the value of
    // assertThrows.
    Unit
  }

  /** Plays the client asking for the backend's logs; answers what it got and the file sent to it. */
  private fun askBackendLogs(type: ClientType, dialogAnswer: Int): Pair<LogFileData?, FileTransmission?> {
    // Sets the answer the next Messages dialog will get; for a guest, this decides whether the
    // logs are handed over.
    Messages.setAnswer(dialogAnswer)
    val session = host.connect(type)
    val received = CompletableFuture<FileTransmission>()
    val protocol = session.appSession.protocol
    // Completes received with whatever the backend sends through sendFile.
    protocol.fileTransmissionModel.sendFile.set { file: FileTransmission -> received.complete(file); Unit }
    // Called only for its effect, since the returned instance is unused; the getBackendLogs call
    // below goes to this session's protocol.
    BackendDiagnosticsHost.getInstance(session.appSession)
    val answer = protocol.diagnosticsModel.getBackendLogs.start(Lifetime.eternal, session.project.getOrCreateRdProjectId()).get()
    // If the answer is null, no file may have been sent. Otherwise the helper waits up to 10
    // seconds for the file.
    return answer to answer?.let { received.get(10, TimeUnit.SECONDS) }.also { if (answer == null) assertFalse(received.isDone) }
  }

  @Test
  fun `hands the backend's logs to the owner at once and to a guest only when the dialog is accepted`() {
    // The owner gets the logs even though the dialog answer is CANCEL.
    val (ownerData, ownerFile) = askBackendLogs(ClientType.CONTROLLER, Messages.CANCEL)
    // The answered LogFileData must carry the name and uuid of the file actually sent.
    assertEquals(ownerData, ownerFile!!.request.let { LogFileData(it.name, it.uuid) })
    assertEquals(mapOf("backend.log" to "backend"), unzip(ownerFile.content))

    val (guestData, guestFile) = askBackendLogs(ClientType.GUEST, Messages.OK)
    assertEquals(mapOf("backend.log" to "backend"), unzip(guestFile!!.content))
    assertEquals(guestData!!.uuid, guestFile.request.uuid)

    // A guest who cancels gets null, and askBackendLogs also checks that no file was sent.
    assertNull(askBackendLogs(ClientType.GUEST, Messages.CANCEL).first)
  }

  @Test
  fun `answers this machine's fingerprints`() {
    // The answer keeps the order of the two entries and only their fingerprint values.
    File(folder.toFile(), "fingerprints.json").writeText("""[{"fingerprint": "a1"}, {"fingerprint": "b2"}]""")
    val session = host.connect(ClientType.CONTROLLER).appSession
    BackendDiagnosticsHost.getInstance(session)
    assertEquals(FingerprintsData(listOf("a1", "b2")), session.protocol.diagnosticsModel.getFingerprints.start(Lifetime.eternal, Unit).get())
  }
}
