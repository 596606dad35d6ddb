package cn.velvatec.tools.util

import net.neoforged.neoforge.server.ServerLifecycleHooks

/** Hands work to the running server's main thread. */
object ServerThreading {
    /** True on the running server's main thread; false when no server runs. */
    fun isServerThread(): Boolean = ServerLifecycleHooks.getCurrentServer()?.isSameThread() == true

    /**
     * Runs the task on the server thread: at once when already there, otherwise queued. False
     * when no server runs, so the caller can run it itself.
     */
    fun runOnServer(task: () -> Unit): Boolean {
        val server = ServerLifecycleHooks.getCurrentServer() ?: return false
        // On the server thread the task runs before this returns; from any other thread it runs
        // later, when the server drains its queue.
        if (server.isSameThread()) task() else server.execute(task)
        return true
    }
}
