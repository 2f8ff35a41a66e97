// Stand-in for the rd library's reactive primitives (com.jetbrains.rd.util.reactive): signals fire to
// their listeners, properties store a value and fire on change, maps and lists fire add/remove events.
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
    listeners.add(handler)
    lifetime.onTermination { listeners.remove(handler) }
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

/** Advising a property hands the current value first, then every change. */
open class Property<T>(initial: T) : IProperty<T> {
  private val signal = Signal<T>()
  override val change: ISource<T> get() = signal
  @Volatile private var current: T = initial
  override var value: T
    get() = current
    set(newValue) {
      if (newValue == current) return
      current = newValue
      signal.fire(newValue)
    }
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    handler(current)
  }
}

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
  val change: ISource<T>
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

/** A property that may have no value yet: listeners hear only the values it gets. */
open class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
  private val signal = Signal<T>()
  override val change: ISource<T> get() = signal
  @Volatile final override var valueOrNull: T? = initial
    private set
  override fun set(newValue: T) {
    if (newValue == valueOrNull) return
    valueOrNull = newValue
    signal.fire(newValue)
  }
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

val <T : Any> IOptPropertyView<T>.hasValue: Boolean get() = valueOrNull != null

fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = valueOrNull ?: default

fun <T, R> IPropertyView<T>.map(f: (T) -> R): IPropertyView<R> {
  val source = this
  return object : IPropertyView<R> {
    override val value: R get() = f(source.value)
    override val change: ISource<R> = object : ISource<R> {
      override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.change.advise(lifetime) { handler(f(it)) }
    }
    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.advise(lifetime) { handler(f(it)) }
  }
}

/** Each value gets a lifetime of its own that ends when the next value comes or the outer lifetime ends. */
fun <T> ISource<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current = lifetime.createNested()
  advise(lifetime) { value ->
    current.terminate()
    current = lifetime.createNested()
    handler(current, value)
  }
}

fun <T : Any> ISource<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { lt, value -> if (value != null) handler(lt, value) }

fun <T : Any> IOptPropertyView<T>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime, handler)

enum class AddRemove { Add, Remove }

interface IViewableMap<K : Any, V : Any> : MutableMap<K, V> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
  }
  val change: ISource<Event<K, V>>
  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit)
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) = advise(lifetime) { e ->
    when (e) {
      is Event.Add -> handler(AddRemove.Add, e.key, e.newValue)
      is Event.Update -> { handler(AddRemove.Remove, e.key, e.oldValue); handler(AddRemove.Add, e.key, e.newValue) }
      is Event.Remove -> handler(AddRemove.Remove, e.key, e.oldValue)
    }
  }
  /** Each entry gets a lifetime that ends when it is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val lifetimes = HashMap<K, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    adviseAddRemove(lifetime) { kind, key, value ->
      if (kind == AddRemove.Add) handler(lifetime.createNested().also { lifetimes[key] = it }, key, value)
      else lifetimes.remove(key)?.terminate()
    }
  }
}

open class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) :
  AbstractMutableMap<K, V>(), IViewableMap<K, V> {
  private val signal = Signal<IViewableMap.Event<K, V>>()
  override val change: ISource<IViewableMap.Event<K, V>> get() = signal
  override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = map.entries
  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    if (old == null) signal.fire(IViewableMap.Event.Add(key, value))
    else if (old != value) signal.fire(IViewableMap.Event.Update(key, old, value))
    return old
  }
  override fun remove(key: K): V? = map.remove(key)?.also { signal.fire(IViewableMap.Event.Remove(key, it)) }
  override fun clear() = map.keys.toList().forEach { remove(it) }
  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    map.entries.toList().forEach { handler(IViewableMap.Event.Add(it.key, it.value)) }
  }
}

interface IViewableList<V : Any> : MutableList<V> {
  sealed class Event<V>(val index: Int) {
    class Add<V>(index: Int, val newValue: V) : Event<V>(index)
    class Remove<V>(index: Int, val oldValue: V) : Event<V>(index)
  }
  fun advise(lifetime: Lifetime, handler: (Event<V>) -> Unit)
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, V) -> Unit) = advise(lifetime) { e ->
    when (e) {
      is Event.Add -> handler(AddRemove.Add, e.index, e.newValue)
      is Event.Remove -> handler(AddRemove.Remove, e.index, e.oldValue)
    }
  }
}

open class ViewableList<V : Any> : java.util.AbstractList<V>(), IViewableList<V> {
  private val list = ArrayList<V>()
  private val signal = Signal<IViewableList.Event<V>>()
  override val size: Int get() = list.size
  override fun get(index: Int): V = list[index]
  override fun add(index: Int, element: V) { list.add(index, element); signal.fire(IViewableList.Event.Add(index, element)) }
  override fun removeAt(index: Int): V = list.removeAt(index).also { signal.fire(IViewableList.Event.Remove(index, it)) }
  /**
   * Replacing an element fires a Remove and then an Add at the same index in this stub, whereas
   * the rd library's viewable list fires a single Update event, which this stub's list Event type
   * does not have.
   */
  override fun set(index: Int, element: V): V = removeAt(index).also { add(index, element) }
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<V>) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    list.toList().forEachIndexed { i, v -> handler(IViewableList.Event.Add(i, v)) }
  }
}
