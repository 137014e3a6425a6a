// Stand-in for the annotations library's markers that the code uses.
package org.jetbrains.annotations

@Retention(AnnotationRetention.BINARY)
annotation class TestOnly

@Retention(AnnotationRetention.BINARY)
annotation class NotNull
