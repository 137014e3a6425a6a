// Stand-in for the shared rd library's reactive primitives: signals, properties, viewable lists and maps.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) = listeners.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    listeners += handler
    lifetime.onTermination { listeners -= handler }
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(value: T) {
    this.value = value
  }
}

class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()
  override val change: ISource<T> get() = changes

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  /** Hands the current value to [handler] at once and every change after it. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    handler(value)
  }
}

/** A property that has no value until one is set. */
class OptProperty<T : Any> {
  @Volatile
  var valueOrNull: T? = null
    private set

  /**
   * In this stub, set only stores the value and notifies no one, unlike rd's OptProperty, which
   * also fires its change to advised handlers.
   */
  fun set(value: T) {
    valueOrNull = value
  }
}

fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> {
  val source = this
  return object : IPropertyView<R> {
    override val value: R get() = transform(source.value)
    override val change: ISource<R> = object : ISource<R> {
      override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.change.advise(lifetime) { handler(transform(it)) }
    }

    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.advise(lifetime) { handler(transform(it)) }
  }
}

fun <T> IPropertyView<T?>.valueOrDefault(default: T): T = value ?: default

/** Runs [handler] for each non-null value in a lifetime that ends when the value changes. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current = lifetime.createNested()
  advise(lifetime) { value ->
    current.terminate()
    current = lifetime.createNested()
    if (value != null) handler(current, value)
  }
}

enum class AddRemove { Add, Remove }

interface IViewableList<T> : List<T> {
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit)
}

class ViewableList<T> : IViewableList<T>, AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val listeners = CopyOnWriteArrayList<(AddRemove, Int, T) -> Unit>()

  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    listeners.forEach { it(AddRemove.Add, index, element) }
  }

  override fun removeAt(index: Int): T {
    val removed = items.removeAt(index)
    listeners.forEach { it(AddRemove.Remove, index, removed) }
    return removed
  }

  override fun set(index: Int, element: T): T {
    val old = removeAt(index)
    add(index, element)
    return old
  }

  override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) {
    if (!lifetime.isAlive) return
    items.forEachIndexed { index, item -> handler(AddRemove.Add, index, item) }
    listeners += handler
    lifetime.onTermination { listeners -= handler }
  }
}

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit)

  /** Runs [handler] for each entry in a lifetime that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entryLifetimes = HashMap<K, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    adviseAddRemove(lifetime) { kind, key, value ->
      when (kind) {
        AddRemove.Add -> handler(lifetime.createNested().also { entryLifetimes[key] = it }, key, value)
        AddRemove.Remove -> entryLifetimes.remove(key)?.terminate()
      }
    }
  }
}

class ViewableMap<K : Any, V : Any> : IViewableMap<K, V>, AbstractMutableMap<K, V>() {
  private val items = LinkedHashMap<K, V>()
  private val listeners = CopyOnWriteArrayList<(AddRemove, K, V) -> Unit>()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() = object : AbstractMutableSet<MutableMap.MutableEntry<K, V>>() {
      override val size: Int get() = items.size
      override fun add(element: MutableMap.MutableEntry<K, V>): Boolean = put(element.key, element.value) != element.value
      override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> {
        val iterator = items.entries.toList().iterator()
        return object : MutableIterator<MutableMap.MutableEntry<K, V>> {
          var last: MutableMap.MutableEntry<K, V>? = null
          override fun hasNext() = iterator.hasNext()
          override fun next() = iterator.next().also { last = it }
          override fun remove() {
            this@ViewableMap.remove(last!!.key)
          }
        }
      }
    }

  override fun put(key: K, value: V): V? {
    val old = items[key]
    if (old == value) return old
    if (old != null) remove(key)
    items[key] = value
    listeners.forEach { it(AddRemove.Add, key, value) }
    return old
  }

  override fun remove(key: K): V? {
    val old = items.remove(key) ?: return null
    listeners.forEach { it(AddRemove.Remove, key, old) }
    return old
  }

  override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    items.forEach { (key, value) -> handler(AddRemove.Add, key, value) }
    listeners += handler
    lifetime.onTermination { listeners -= handler }
  }
}
