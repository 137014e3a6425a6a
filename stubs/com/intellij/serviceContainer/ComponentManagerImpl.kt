// Stand-in for the host IDE's service container: creates each service once, handing the container to its constructor.
package com.intellij.serviceContainer

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase

abstract class ComponentManagerImpl : UserDataHolderBase(), ComponentManagerEx {
  private val services = LinkedHashMap<Class<*>, Any>()
  private val implementations = HashMap<Class<*>, Class<*>>()

  /** Declares [implementation] as the service that answers for [serviceClass], as a plug-in descriptor does. */
  fun <T : Any> registerService(serviceClass: Class<T>, implementation: Class<out T>) {
    synchronized(services) { implementations[serviceClass] = implementation }
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val service = instantiate(implementations[serviceClass] ?: serviceClass)
    services[serviceClass] = service
    if (service is Disposable) Disposer.register(this, service)
    serviceClass.cast(service)
  }

  private fun instantiate(implementation: Class<*>): Any {
    val constructor = implementation.declaredConstructors
      .filter { it.parameterCount == 0 || it.parameterCount == 1 && it.parameterTypes[0].isInstance(this) }
      .maxBy { it.parameterCount }
    constructor.isAccessible = true
    return if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
  }

  override fun dispose() = Unit
}
