package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import java.nio.file.Path

/**
 * The client's selection in its project view: the paths of the selected items, relative to the project folder.
 */
class BackendProjectViewSelection(val paths: List<String>) {
  /** The backend's project view nodes of the selected items that exist. */
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> {
    val project = session.project
    val folder = Path.of(project.basePath ?: return emptyList())
    return paths.mapNotNull { path ->
      when (val item = PsiUtilCore.findFileSystemItem(project, VirtualFile(folder.resolve(path)))) {
        is PsiDirectory -> PsiDirectoryNode(project, item)
        is PsiFile -> PsiFileNode(project, item)
        else -> null
      }
    }
  }
}
