// Stand-in for the host IDE's coroutine helpers: a map whose items are transformed concurrently.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun <X, Y> Collection<X>.mapConcurrent(transform: suspend (X) -> Y): Collection<Y> = coroutineScope {
  map { async { transform(it) } }.awaitAll()
}
