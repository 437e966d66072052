// Stand-in for the host's reactive maps (com.jetbrains.rd.util.reactive): written from the plug-in's calls alone.
package com.jetbrains.rd.util.reactive

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
    /** Each addition, update and removal, as it happens. */
    val change: ISource<Event<K, V>>

    sealed class Event<K, V>(val key: K) {
        class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
        class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
        class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)

        val newValueOpt: V?
            get() = when (this) {
                is Add -> newValue
                is Update -> newValue
                is Remove -> null
            }
    }
}

/**
 * Unlike the rd library's ViewableMap, a MutableMap whose advise first replays current entries,
 * this stub offers only set and remove, with no advise or view.
 */
class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IViewableMap<K, V>, Map<K, V> by map {
    override val change = Signal<IViewableMap.Event<K, V>>()

    operator fun set(key: K, value: V) {
        val old = map.put(key, value)
        when {
            old == null -> change.fire(IViewableMap.Event.Add(key, value))
            old != value -> change.fire(IViewableMap.Event.Update(key, old, value))
        }
    }

    fun remove(key: K): V? = map.remove(key)?.also { change.fire(IViewableMap.Event.Remove(key, it)) }
}
