// Stand-in for the host IDE's projects: a project is a folder with its own service container.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.ComponentManagerImpl
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

interface Project : ComponentManager {
  val name: String
  val basePath: String?
  val isDisposed: Boolean
}

class ProjectImpl internal constructor(private val folder: Path) : ComponentManagerImpl(), Project {
  override val name: String get() = folder.fileName.toString()
  override val basePath: String get() = folder.toString()
  override val isDisposed: Boolean get() = Disposer.isDisposed(this)

  override fun toString(): String = "Project($name)"
}

object ProjectManager {
  val openProjects: MutableList<Project> = CopyOnWriteArrayList()

  /** Opens the folder as a project; closing it disposes the project. */
  fun openProject(folder: Path): Project = ProjectImpl(folder.toAbsolutePath().normalize()).also { openProjects += it }

  fun closeProject(project: Project) {
    openProjects -= project
    Disposer.dispose(project)
  }
}

/** The project's indexing state: the stand-in host builds no indexes, so everything is usable at any time. */
class DumbService {
  val isDumb: Boolean get() = false

  @Suppress("UNUSED_PARAMETER")
  fun isUsableInCurrentContext(o: Any): Boolean = !isDumb

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DumbService = project.service()
  }
}
