// Stand-in for the host IDE's message bus: topics whose publishers call every subscribed listener.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps one flat list of subscribers per bus, with no child buses or broadcast direction as in the
 * host IDE's bus: a publisher calls, in subscription order, each listener subscribed to that same
 * Topic object.
 */
class Topic<L : Any>(val listenerClass: Class<L>) {
  companion object {
    @JvmStatic
    fun <L : Any> create(listenerClass: Class<L>): Topic<L> = Topic(listenerClass)
  }
}

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(disposable: Disposable): MessageBusConnection = MessageBusConnection(this, disposable)

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: emptyArray()))
      for ((subscribedTopic, listener) in subscribers) {
        if (subscribedTopic !== topic) continue
        try {
          method.invoke(listener, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    }
    return topic.listenerClass.cast(proxy)
  }

  class MessageBusConnection internal constructor(private val bus: MessageBus, disposable: Disposable) : Disposable {
    private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    init {
      Disposer.register(disposable, this)
    }

    fun <L : Any> subscribe(topic: Topic<L>, listener: L) {
      val subscription = topic to listener
      mine += subscription
      bus.subscribers += subscription
    }

    override fun dispose() {
      bus.subscribers.removeAll(mine)
    }
  }
}
