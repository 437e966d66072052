// Stand-in for the host's reactive lists (com.jetbrains.rd.util.reactive): written from the plug-in's calls alone.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

enum class AddRemove { Add, Remove }

interface IViewableList<T> : List<T> {
    /** Tells each insertion and removal with its index; the items already there come first, as insertions. */
    fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit)
}

class ViewableList<T> private constructor(private val items: ArrayList<T>) : IViewableList<T>, List<T> by items {
    constructor() : this(ArrayList())

    private val changes = Signal<Triple<AddRemove, Int, T>>()

    override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) {
        if (!lifetime.isAlive) return
        changes.advise(lifetime) { (kind, index, item) -> handler(kind, index, item) }
        items.forEachIndexed { index, item -> handler(AddRemove.Add, index, item) }
    }

    fun add(item: T) = add(items.size, item)

    fun add(index: Int, item: T) {
        items.add(index, item)
        changes.fire(Triple(AddRemove.Add, index, item))
    }

    fun removeAt(index: Int): T = items.removeAt(index).also { changes.fire(Triple(AddRemove.Remove, index, it)) }
}
