// Stand-in for the host IDE's logger: writes through java.util.logging under the category's name.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

open class Logger(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)

  fun trace(message: String) = delegate.log(Level.FINER, message)
  fun trace(throwable: Throwable) = delegate.log(Level.FINER, throwable.message, throwable)
  fun debug(message: String) = delegate.log(Level.FINE, message)
  fun debug(message: String, throwable: Throwable?) = delegate.log(Level.FINE, message, throwable)
  fun info(message: String) = delegate.log(Level.INFO, message)
  fun info(message: String, throwable: Throwable?) = delegate.log(Level.INFO, message, throwable)
  fun warn(message: String) = delegate.log(Level.WARNING, message)
  fun warn(message: String, throwable: Throwable?) = delegate.log(Level.WARNING, message, throwable)
  fun warn(throwable: Throwable) = delegate.log(Level.WARNING, throwable.message, throwable)
  fun error(message: String) = delegate.log(Level.SEVERE, message)
  fun error(message: String, throwable: Throwable?) = delegate.log(Level.SEVERE, message, throwable)
  fun error(throwable: Throwable) = delegate.log(Level.SEVERE, throwable.message, throwable)

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

    @JvmStatic
    fun getInstance(category: Class<*>): Logger = getInstance("#" + category.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

/**
 * This stub logs every failure as an error and returns null, cancellation included; IntelliJ
 * rethrows cancellation exceptions instead of logging them.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
