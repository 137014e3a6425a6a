// Stand-in for the host IDE's disposer: a tree of disposables, children disposed before their parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.synchronizedMap(WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() = Unit
  }

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    // A child registered on a parent that was already disposed is disposed at once here, whereas
    // the IDE's Disposer throws.
    if (isDisposed(parent)) {
      dispose(child)
      return
    }
    synchronized(children) { children.getOrPut(parent) { ArrayList() } += child }
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = disposed[disposable] == true

  @JvmStatic
  fun dispose(disposable: Disposable) {
    if (disposed.put(disposable, true) == true) return
    val toDispose = synchronized(children) { children.remove(disposable) ?: emptyList<Disposable>() }
    toDispose.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
