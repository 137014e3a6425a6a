/*
 * Deletes each selected file or folder on disk, with all its contents, by going through the local
 * path of its virtual file.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.psi.PsiFileSystemItem

/**
 * Deletes the files and folders selected in a client's project view.
 */
internal object BackendProjectViewDeleteElementProvider : DeleteProvider {
  override fun deleteElement(dataContext: DataContext) {
    // A missing array deletes nothing, and items that are not files or folders, or have no virtual
    // file, are skipped.
    for (item in dataContext.getData(LangDataKeys.PSI_ELEMENT_ARRAY).orEmpty()) {
      (item as? PsiFileSystemItem)?.virtualFile?.toNioPath()?.toFile()?.deleteRecursively()
    }
  }
}
