package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.util.concurrent.ConcurrentHashMap

/** Keeps the adapters of the windows drawn on clients by their ids, each until it is disposed. */
class LuxHostService {
  private val adapters = ConcurrentHashMap<Int, LuxComponentAdapter>()

  fun getAdapter(id: Int): LuxComponentAdapter? = adapters[id]

  internal fun register(adapter: LuxComponentAdapter) {
    adapters[adapter.id] = adapter
    Disposer.register(adapter.disposable) { adapters.remove(adapter.id) }
  }

  companion object {
    @JvmStatic
    fun getInstance(): LuxHostService = application.service()
  }
}
