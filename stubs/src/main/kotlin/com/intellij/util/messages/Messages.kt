// Stand-in for the host's message bus (com.intellij.util.messages): written from the plug-in's calls alone.
package com.intellij.util.messages

import java.lang.reflect.Proxy

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

interface MessageBusConnection {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L)
    fun disconnect()
}

/** Delivers each published call to every handler subscribed to the topic, in subscription order. */
class MessageBus {
    private val handlers = LinkedHashMap<Topic<*>, MutableList<Any>>()

    fun connect(): MessageBusConnection = object : MessageBusConnection {
        private val mine = ArrayList<Pair<Topic<*>, Any>>()

        override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            handlers.getOrPut(topic) { ArrayList() }.add(handler)
            mine.add(topic to handler)
        }

        override fun disconnect() {
            mine.forEach { (topic, handler) -> handlers[topic]?.remove(handler) }
            mine.clear()
        }
    }

    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance null
            handlers[topic].orEmpty().toList().forEach { method.invoke(it, *(args ?: emptyArray())) }
            null
        }
        return topic.listenerClass.cast(proxy)
    }
}
