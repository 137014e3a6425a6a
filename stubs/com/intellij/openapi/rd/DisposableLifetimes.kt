// Stand-in for the shared library's lifetimes of disposables.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A lifetime that ends when this disposable is disposed, unless it is terminated before. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition = LifetimeDefinition().also { Disposer.register(this) { it.terminate() } }

/** A disposable disposed when this lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable = Disposer.newDisposable().also { onTermination { Disposer.dispose(it) } }
