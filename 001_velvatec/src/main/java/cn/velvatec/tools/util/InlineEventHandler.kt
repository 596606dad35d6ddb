package cn.velvatec.tools.util

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An object that inline events can be sent to. Listeners are kept beside the object, weakly, so
 * an implementer needs no members of its own.
 */
interface InlineEventHandler

private class InlineListener(val type: Class<out InlineEvent>, val handler: (InlineEvent) -> Unit)

/**
 * Weak keys let a handler be collected together with its listeners; the wrapper guards the map,
 * not the lists.
 */
private val inlineListeners: MutableMap<InlineEventHandler, CopyOnWriteArrayList<InlineListener>> =
    Collections.synchronizedMap(WeakHashMap())

/** Delivers the event to every listener of this object registered for its type or a supertype. */
fun InlineEventHandler.triggerEvent(event: InlineEvent) {
    val listeners = inlineListeners[this] ?: return
    /**
     * The copy-on-write list lets a listener dispose itself during delivery without breaking the
     * loop.
     */
    listeners.forEach { listener -> if (listener.type.isInstance(event)) listener.handler(event) }
}

fun <T : InlineEvent> InlineEventHandler.addInlineListener(type: Class<T>, handler: (T) -> Unit): Subscription {
    @Suppress("UNCHECKED_CAST")
    val listener = InlineListener(type) { event -> handler(event as T) }
    // getOrPut checks then puts, so it runs under the map's lock to keep one list per object.
    val listeners = synchronized(inlineListeners) { inlineListeners.getOrPut(this) { CopyOnWriteArrayList() } }
    listeners += listener
    return Subscription { listeners.remove(listener) }
}

inline fun <reified T : InlineEvent> InlineEventHandler.onEvent(noinline handler: (T) -> Unit): Subscription =
    addInlineListener(T::class.java, handler)
