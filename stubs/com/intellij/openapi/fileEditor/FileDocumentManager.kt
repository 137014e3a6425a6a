// Stand-in for the host IDE's file documents and file editors: one document per file, loaded from disk once.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

interface FileEditor

interface TextEditor : FileEditor {
  val editor: Editor
}

class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  /**
   * Never null here: a file that can't be read throws. IntelliJ returns null for directories and
   * binary files.
   */
  fun getDocument(file: VirtualFile): Document =
    documents.computeIfAbsent(file) { DocumentImpl(Files.readString(it.toNioPath())).apply { putUserData(FILE_KEY, it) } }

  fun getFile(document: Document): VirtualFile? = document.getUserData(FILE_KEY)

  companion object {
    private val FILE_KEY = Key.create<VirtualFile>("FileDocumentManager.file")
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
