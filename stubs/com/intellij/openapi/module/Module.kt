// Stand-in for the host IDE's modules: a project folder is one module, its content root the folder; unloaded modules are kept by name.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Module(val name: String, val project: Project, val contentRoot: VirtualFile) {
  val moduleFilePath: String get() = contentRoot.toNioPath().resolve("$name.iml").toString()

  override fun toString(): String = "Module($name)"
}

class UnloadedModuleDescription(val name: String, val contentRoots: List<VirtualFile>)

class ModuleManager(project: Project) {
  /**
   * This stub's project has one module, named after it and rooted at its base path, or none
   * without one; IntelliJ loads modules from project configuration.
   */
  val modules: MutableList<Module> = CopyOnWriteArrayList(listOfNotNull(project.basePath?.let { Module(project.name, project, VirtualFile(Path.of(it))) }))
  val unloadedModuleDescriptions: MutableList<UnloadedModuleDescription> = CopyOnWriteArrayList()

  fun getUnloadedModuleDescription(name: String): UnloadedModuleDescription? = unloadedModuleDescriptions.firstOrNull { it.name == name }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service()
  }
}

object ModuleUtilCore {
  /** The innermost module whose content root holds the element's file. */
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    // Path prefixes alone decide here, the deepest root winning; IntelliJ asks the project's file
    // index.
    val file = (element as? PsiFileSystemItem ?: element.containingFile)?.virtualFile?.toNioPath() ?: return null
    return ModuleManager.getInstance(element.project).modules
      .filter { file.startsWith(it.contentRoot.toNioPath()) }
      .maxByOrNull { it.contentRoot.toNioPath().nameCount }
  }
}

class ModuleGrouper private constructor(private val project: Project) {
  fun getAllModules(): List<Module> = ModuleManager.getInstance(project).modules.toList()

  companion object {
    @JvmStatic
    fun instanceFor(project: Project): ModuleGrouper = ModuleGrouper(project)
  }
}
