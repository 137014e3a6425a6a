package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Gives the backend's actions their data from what a client sent with its action (see [BackendDataKeys]).
 */
interface BackendActionDataProvider {
  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)

  companion object {
    @JvmField
    val EP: ExtensionPointName<BackendActionDataProvider> = ExtensionPointName("com.jetbrains.rdserver.backendActionDataProvider")

    /** The data context of a client's action: the [clientData] it came with, and what the providers give from them. */
    fun createDataContext(clientData: Map<DataKey<*>, Any?>): DataContext {
      val snapshot = object : DataSnapshot {
        @Suppress("UNCHECKED_CAST")
        override fun <T : Any> get(key: DataKey<T>): T? = clientData[key] as T?
      }
      val provided = HashMap<String, () -> Any?>()
      val sink = object : DataSink {
        override fun <T : Any> set(key: DataKey<T>, data: T?) = lazy(key) { data }
        override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) { provided[key.name] = data }
        override fun <T : Any> lazyNull(key: DataKey<T>) = lazy(key) { null }
      }
      for (provider in EP.extensionList) {
        provider.dataSnapshot(sink, snapshot)
      }
      return DataContext { dataId -> provided[dataId]?.invoke() ?: clientData.entries.firstOrNull { it.key.name == dataId }?.value }
    }
  }
}
