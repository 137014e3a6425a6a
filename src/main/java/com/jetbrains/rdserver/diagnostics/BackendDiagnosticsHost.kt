package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FileTransmission
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CompletableFuture

/** A client's diagnostics: answers its requests for the backend's logs and fingerprints, and asks it for its own log. */
class BackendDiagnosticsHost(private val session: ClientAppSession) : LifetimedService() {
  private val model = session.protocol.diagnosticsModel

  init {
    model.getBackendLogs.set { _, projectId ->
      RdTask<LogFileData?>().also { task ->
        serviceLifetime.coroutineScope.launch(session.clientId.asContextElement()) {
          runCatching { getLogsFromBackend(projectId, session) }.fold(task::set, task::setError)
        }
      }
    }
    model.getFingerprints.set { _: Unit -> getFingerprints() }
  }

  /** The log file the client offers, or null when it has none. */
  suspend fun getLog(): LogFileData? = model.getLog.startSuspending(Unit)

  companion object {
    fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = session.service()
  }
}

/** A client's file transmission: sends files to the client and fetches the files it offers. */
class BackendFileTransmissionHost(private val session: ClientAppSession) : LifetimedService() {
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    serviceLifetime.coroutineScope.future(Dispatchers.IO) {
      session.protocol.fileTransmissionModel.sendFile.startSuspending(FileTransmission(request, file.readBytes()))
    }

  suspend fun receiveFile(request: FileTransmissionRequest): ByteArray =
    session.protocol.fileTransmissionModel.receiveFile.startSuspending(request)
}

fun transmissionHost(session: ClientAppSession): BackendFileTransmissionHost = session.service()

/** Fetches the log file the client offered under [request] into a temporary file. */
internal suspend fun transmitLog(request: LogFileData, description: String, session: ClientAppSession): File {
  val content = transmissionHost(session).receiveFile(FileTransmissionRequest(request.name, request.uuid))
  return withContext(Dispatchers.IO) {
    FileUtil.createTempFile(FileUtil.sanitizeFileName(description), ".zip", true).apply { writeBytes(content) }
  }
}

/** The client's log file, or the error that kept it, with the client's name. */
internal suspend fun collectSessionLogs(reporter: ProgressReporter, session: ClientAppSession): Triple<File?, String, String?> =
  reporter.itemStep(session.name) {
    runCatching { getLogsFromClient(session) }.fold({ Triple(it, session.name, null) }, { Triple(null, session.name, it.toString()) })
  }

/** Writes the IDE's log folder and the clients' logs into [archive]. */
internal fun archiveLogs(@Suppress("UNUSED_PARAMETER") project: Project?, archive: File, userLogs: List<Triple<File?, String, String?>>) {
  Compressor.Zip(archive).use { zip ->
    zip.addDirectory(File(PathManager.getLogPath()))
    archiveUserLogs(userLogs, UniqueNameGenerator(), zip)
  }
}
