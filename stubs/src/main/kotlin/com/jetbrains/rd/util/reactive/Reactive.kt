// Stand-in for the host's reactive primitives (com.jetbrains.rd.util.reactive): written from the plug-in's calls alone.
// Properties, optional properties and signals really notify their subscribers for as long as their lifetimes live.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface ISource<out T> {
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IViewable<out T> {
    fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit)
}

interface IPropertyBase<out T> : ISource<T>, IViewable<T> {
    /** Fires on later changes only; advise on the property itself also delivers the current value. */
    val change: ISource<T>
}

interface IPropertyView<out T> : IPropertyBase<T> {
    val value: T
}

interface IMutablePropertyBase<T> : IPropertyBase<T> {
    fun set(newValue: T)
}

interface IProperty<T> : IPropertyView<T>, IMutablePropertyBase<T> {
    override var value: T

    /** Holds the value for as long as the lifetime lives, then goes back to the one before. */
    fun set(lifetime: Lifetime, newValue: T) {
        val before = value
        set(newValue)
        lifetime.onTermination { set(before) }
    }
}


interface IOptPropertyView<out T : Any> : IPropertyBase<T> {
    val valueOrNull: T?
}

interface IOptProperty<T : Any> : IOptPropertyView<T>, IMutablePropertyBase<T>

interface ISignal<T> : ISource<T> {
    fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
    private val handlers = ArrayList<(T) -> Unit>()

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        handlers.add(handler)
        lifetime.onTermination { handlers.remove(handler) }
    }

    override fun fire(value: T) {
        handlers.toList().forEach { it(value) }
    }
}

private fun <T> viewOf(source: IPropertyBase<T>, lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val sequence = com.jetbrains.rd.util.lifetime.SequentialLifetimes(lifetime)
    source.advise(lifetime) { value -> handler(sequence.next(), value) }
}

open class Property<T>(initial: T) : IProperty<T> {
    override val change = Signal<T>()

    override var value: T = initial
        set(newValue) {
            if (field == newValue) return
            field = newValue
            change.fire(newValue)
        }

    override fun set(newValue: T) {
        value = newValue
    }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        change.advise(lifetime, handler)
        handler(value)
    }

    override fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = viewOf(this, lifetime, handler)
}

open class OptProperty<T : Any>() : IOptProperty<T> {
    constructor(initial: T) : this() {
        valueOrNull = initial
    }

    override val change = Signal<T>()

    final override var valueOrNull: T? = null
        private set

    override fun set(newValue: T) {
        if (valueOrNull == newValue) return
        valueOrNull = newValue
        change.fire(newValue)
    }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        change.advise(lifetime, handler)
        valueOrNull?.let(handler)
    }

    override fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = viewOf(this, lifetime, handler)
}

val <T : Any> IOptPropertyView<T>.hasValue: Boolean get() = valueOrNull != null

val IOptPropertyView<Boolean>.hasTrueValue: Boolean get() = valueOrNull == true

fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = valueOrNull ?: default

fun ISignal<Unit>.fire() = fire(Unit)

/** The same property, as one whose value may be null. */
fun <T : Any> IPropertyView<T>.asNullable(): IPropertyView<T?> = this

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IMutablePropertyBase<in T>) =
    advise(lifetime) { target.set(it) }

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
    val once = lifetime.createNested()
    advise(once) {
        once.terminate()
        handler(it)
    }
}

/** The same as first.compose(second, composer). */
@JvmName("composeOf")
fun <T1, T2, R> compose(first: IPropertyView<T1>, second: IPropertyView<T2>, composer: (T1, T2) -> R): IPropertyView<R> =
    first.compose(second, composer)

/** A read-only property that follows both sources; it is recomputed whenever either changes. */
fun <T1, T2, R> IPropertyView<T1>.compose(other: IPropertyView<T2>, composer: (T1, T2) -> R): IPropertyView<R> {
    val first = this
    val result = Property(composer(first.value, other.value))
    first.change.advise(Lifetime.Eternal) { result.set(composer(it, other.value)) }
    other.change.advise(Lifetime.Eternal) { result.set(composer(first.value, it)) }
    return result
}
