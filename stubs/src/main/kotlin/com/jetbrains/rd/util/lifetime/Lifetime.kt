// Stand-in for the host's lifetimes (com.jetbrains.rd.util.lifetime): written from the plug-in's calls alone.
package com.jetbrains.rd.util.lifetime

/** A scope that runs its termination actions, last added first, when it ends. */
open class Lifetime {
    private val actions = ArrayList<() -> Unit>()

    var isAlive: Boolean = true
        private set

    fun onTermination(action: () -> Unit) {
        if (isAlive) actions.add(action) else action()
    }

    fun createNested(): LifetimeDefinition {
        val nested = LifetimeDefinition()
        onTermination { nested.terminate() }
        return nested
    }

    protected fun terminateNow() {
        if (!isAlive) return
        isAlive = false
        val toRun = actions.reversed()
        actions.clear()
        toRun.forEach { it() }
    }

    companion object {
        val Eternal: Lifetime = Lifetime()
    }
}

val Lifetime.isAlive: Boolean get() = this.isAlive

class LifetimeDefinition : Lifetime() {
    val lifetime: Lifetime get() = this

    fun terminate() = terminateNow()
}

/** Ends the previous nested lifetime each time a new one is asked for. */
class SequentialLifetimes(private val parent: Lifetime) {
    private var current: LifetimeDefinition? = null

    fun next(): LifetimeDefinition {
        current?.terminate()
        return parent.createNested().also { current = it }
    }

    fun terminateCurrent() {
        current?.terminate()
        current = null
    }
}
