// Stand-in for the host IDE's project view nodes of files and folders.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile

/**
 * The IDE's PsiFileNode and PsiDirectoryNode constructors also take view settings; these take
 * none.
 */
class PsiFileNode(project: Project?, value: PsiFile) : ProjectViewNode<PsiFile>(project, value) {
  override val virtualFile: VirtualFile get() = value.virtualFile
}

class PsiDirectoryNode(project: Project?, value: PsiDirectory) : ProjectViewNode<PsiDirectory>(project, value) {
  override val virtualFile: VirtualFile get() = value.virtualFile
}
