// Stand-in for the host IDE's extension points: the extensions registered under a name.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  private val extensions: MutableList<T> get() = registered.getOrPut(name) { CopyOnWriteArrayList<T>() } as MutableList<T>

  val extensionList: List<T> get() = extensions.toList()

  /** A project's extensions: those the descriptors register, the same in every project. */
  @Suppress("UNUSED_PARAMETER")
  fun getExtensions(project: Project): List<T> = extensionList

  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)

  /** Registers [extension] as a plug-in descriptor does, until [disposable] is disposed. */
  fun registerExtension(extension: T, disposable: Disposable) {
    extensions += extension
    Disposer.register(disposable) { extensions -= extension }
  }

  companion object {
    private val registered = ConcurrentHashMap<String, MutableList<*>>()
  }
}
