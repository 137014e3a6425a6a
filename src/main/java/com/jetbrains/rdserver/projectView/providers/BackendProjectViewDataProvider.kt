/*
 * Publishes action data for a remote client's project-view selection on the backend. It reads the
 * client session and selected nodes from the snapshot, keeps only project-view nodes, and fills
 * the sink with selection, PSI, virtual-file and module values plus clipboard and delete
 * providers. Most values are registered lazily and rebuild file-system items from the shared node
 * list on each request. Clipboard and delete providers are only built when the session has file
 * write access; otherwise those keys receive null.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.ProjectRootsUtil
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleGrouper
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

/**
 * Forwards partial client's selection to backend-side AWT based providers, e.g. [CopyPasteDelegator]
 */
internal class BackendProjectViewDataProvider : BackendActionDataProvider {

  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {

    // Without a session or a selection nothing is put into the sink, so actions see none of these
    // keys.
    val session = snapshot.get(BackendDataKeys.PROJECT_SESSION) ?: return
    val selection = snapshot.get(BackendDataKeys.PROJECT_VIEW_SELECTION) ?: return

    // An empty result becomes null, so every later lookup uses one null check for an empty
    // selection.
    val list = selection.getNodes(session).mapNotNull { node ->
      if (node is ProjectViewNode<*>) node else null
    }.takeIf { it.isNotEmpty() }

    val project = session.project

    // A local function rather than a value, so PSI is resolved again on each call and only when a
    // lazy entry is asked for; null when no node maps to a file-system item.
    fun psiItems(): List<PsiFileSystemItem>? = list?.mapNotNull { node ->
      findPsiFileSystemItem(node)
    }?.takeIf { it.isNotEmpty() }

    // The delegator needs a Swing component, so a new panel is passed, but the selection it acts
    // on comes only from the overridden getSelectedElements.
    val delegator = object : CopyPasteDelegator(project, JPanel()) {
      override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> {
        return psiItems()?.toTypedArray() ?: emptyArray<PsiFileSystemItem>()
      }
    }

    sink[LangDataKeys.IDE_VIEW] = BackendIdeView { psiItems() }

    sink[PlatformDataKeys.COPY_PROVIDER] = withCheckingPermissions(session) { delegator.copyProvider }
    sink[PlatformDataKeys.CUT_PROVIDER] = withCheckingPermissions(session) { delegator.cutProvider }
    sink[PlatformDataKeys.PASTE_PROVIDER] = withCheckingPermissions(session) { delegator.pasteProvider }

    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = withCheckingPermissions(session) {
      val elements: List<PsiFileSystemItem> = psiItems() ?: emptyList()

      // Module deletion is chosen if any selected item maps to a module context or is the content
      // root of an unloaded module.
      val modules = moduleContexts(session.project, elements.toTypedArray())
      val unloadedModuleDescriptions = getUnloadedModules(session.project, elements)

      // plain elements go to the backend provider, selected modules to the module one
      if (modules.isEmpty() && unloadedModuleDescriptions.isEmpty()) {
        BackendProjectViewDeleteElementProvider
      }
      else {
        ModuleDeleteProvider.getInstance()
      }
    }

    // Set only for exactly one node; two selected nodes give null.
    sink[PlatformCoreDataKeys.SELECTED_ITEM] = list?.singleOrNull()
    sink[PlatformCoreDataKeys.SELECTED_ITEMS] = if (list != null) list.toTypedArray() else null

    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
      @Suppress("UNCHECKED_CAST")
      list?.toTypedArray() as Array<Navigatable>?
    }
    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
      psiItems()?.map { it.virtualFile }?.toTypedArray()
    }
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) {
      psiItems()?.firstOrNull()?.virtualFile
    }

    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
      list?.mapNotNull { node -> node.value as? PsiElement }?.toTypedArray()
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT) {
      list?.firstNotNullOfOrNull { node -> node.value as? PsiElement }
    }

    // Prefers the first selected directory; otherwise the directory of the first selected file
    // that has one, so selecting only Foo.kt in src yields src.
    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      psiItems()?.filterIsInstance<PsiDirectory>()?.firstOrNull()
        ?: psiItems()?.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }
    }
    sink.lazy(PlatformCoreDataKeys.MODULE) {
      // Unresolvable items are skipped; items from two different modules give null.
      psiItems()?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }?.distinct()?.singleOrNull()
    }

    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      val element = list?.singleOrNull()
      element?.let { moduleContext(session.project, it.value) }
    }

    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      // Nodes whose value is null are dropped, and an empty selection passes an empty array.
      moduleContexts(session.project,
      list
        ?.mapNotNull {
          it.value
        }
        ?.toTypedArray() ?: emptyArray())
        .toTypedArray()
    }

    // Does not depend on the selection: one group per project module, each keyed by its module
    // file path.
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      ModuleGrouper.instanceFor(session.project)
        .getAllModules()
        .map { module ->
          ModuleGroup(listOf(module.moduleFilePath))
        }
        .toTypedArray()
    }
  }

  /**
   * When access is denied the getter never runs, so the delegator's providers are not requested.
   */
  private fun <T> withCheckingPermissions(session: ClientProjectSession, getter: () -> T): T? {
    return if (ClientPermissionManager.getInstance(session).hasFileWriteAccess()) {
      getter()
    }
    else {
      null
    }
  }

  /**
   * Items that are not directories, and directories that are no unloaded module's content root,
   * are skipped.
   */
  private fun getUnloadedModules(project: Project, elements: List<PsiFileSystemItem>): List<UnloadedModuleDescription> {
    return elements
      .filterIsInstance<PsiDirectory>()
      .mapNotNull { directory ->
        val unloadedModuleName: String? = ProjectRootsUtil.findUnloadedModuleByContentRoot(directory.virtualFile, project)
        ModuleManager.getInstance(project).getUnloadedModuleDescription(unloadedModuleName ?: return@mapNotNull null)
      }
  }

  /**
   * Order: the node value if it is a file-system item; else a PSI value's containing file, which
   * may be null; else the node's virtual file resolved through PSI, so a method node yields its
   * file.
   */
  private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
    val firstTry = node.value as? PsiFileSystemItem
    if (firstTry != null) return firstTry
    val element = node.value as? PsiElement
      ?: return (node as? ProjectViewNode<*>)
        ?.virtualFile
        ?.let { PsiUtilCore.findFileSystemItem(node.project, it) }
    return element.containingFile
  }
}
