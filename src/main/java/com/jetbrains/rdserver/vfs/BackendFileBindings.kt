package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId

/** The ids under which one client's session knows the host's files, each given when the file is first bound. */
class BackendFileBindings {
  private val ids = HashMap<VirtualFile, RdFileId>()

  fun bind(file: VirtualFile): RdFileId = synchronized(ids) { ids.getOrPut(file) { RdFileId(ids.size + 1) } }
}

fun VirtualFile.bind(session: ClientAppSession): RdFileId = session.service<BackendFileBindings>().bind(this)
