/*
 * Lazily creates one shared DebugApiIndex with double-checked locking and registers a pack-reload
 * listener that invalidates it after client-side reloads; stop removes that listener.
 */
package cn.velvatec.animation_graph.debug.server

import cn.velvatec.pack.PackReloadHooks
import cn.velvatec.pack.PackReloadListener
import com.google.gson.Gson

object DebugApiIndexHolder {
    @Volatile
    private var index: DebugApiIndex? = null

    @Volatile
    private var started = false

    fun getOrCreate(gson: Gson): DebugApiIndex {
        index?.let { return it }
        synchronized(this) {
            // Checked again under the lock so that racing callers get one instance; the gson
            // passed on later calls is ignored.
            index?.let { return it }
            val created = DebugApiIndex(gson)
            index = created
            if (!started) {
                PackReloadHooks.addListener(listener)
                started = true
            }
            return created
        }
    }

    private val listener = object : PackReloadListener {
        override fun onReloadFinished(isClientSide: Boolean) {
            // Server-side reloads leave the cached listings in place.
            if (isClientSide) {
                index?.invalidate()
            }
        }
    }
    fun stop() {
        if (!started) return
        PackReloadHooks.removeListener(listener)
        started = false
    }
}
