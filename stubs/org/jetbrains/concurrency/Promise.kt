// Stand-in for the host IDE's promises of results.
package org.jetbrains.concurrency

interface Promise<T>

fun <T> resolvedPromise(): Promise<T> = object : Promise<T> {}
