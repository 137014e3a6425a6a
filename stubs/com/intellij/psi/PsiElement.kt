// Stand-in for the host IDE's PSI: plain elements for the files and folders of a project's folder.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
}

interface PsiFileSystemItem : PsiElement {
  val virtualFile: VirtualFile
}

interface PsiFile : PsiFileSystemItem {
  val containingDirectory: PsiDirectory?
}

interface PsiDirectory : PsiFileSystemItem

/**
 * Each lookup builds a fresh element, equal to another only by project and file; the platform
 * reuses one cached PSI file.
 */
internal data class PsiFileImpl(override val project: Project, override val virtualFile: VirtualFile) : PsiFile {
  override val containingFile: PsiFile get() = this
  override val containingDirectory: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectoryImpl(project, it) }
}

internal data class PsiDirectoryImpl(override val project: Project, override val virtualFile: VirtualFile) : PsiDirectory {
  override val containingFile: PsiFile? get() = null
}
