// Stand-in for the host IDE's PSI utilities: the PSI of a file or folder.
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectoryImpl
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileImpl
import com.intellij.psi.PsiFileSystemItem
import java.nio.file.Files

object PsiUtilCore {
  @JvmStatic
  fun findFileSystemItem(project: Project?, file: VirtualFile?): PsiFileSystemItem? = when {
    project == null || file == null || !Files.exists(file.toNioPath()) -> null
    file.isDirectory -> PsiDirectoryImpl(project, file)
    else -> PsiFileImpl(project, file)
  }
}

object PsiUtilBase {
  /** The PSI file of the file the editor shows. */
  @JvmStatic
  fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? = PsiUtilCore.findFileSystemItem(project, editor.virtualFile) as? PsiFile
}
