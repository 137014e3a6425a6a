// Stand-in for the host IDE's component containers (application, project, session) and their services.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder

interface ComponentManager : UserDataHolder, Disposable {
  fun <T : Any> getService(serviceClass: Class<T>): T
}

interface ComponentManagerEx : ComponentManager {
  suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T = getService(keyClass)
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
