// Stand-in for the shared library's tree walks.
package com.jetbrains.rd.platform.util

object TreeTraverse {
  /** The nodes under [root], depth first, each before its children; [root] itself is left out. */
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): Sequence<T> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }

  /** [node] and its ancestors up to the root, as [parent] leads. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
