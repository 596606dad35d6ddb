/*
 * Keeps one shared set of frame listeners and sends each published frame to all of them. Adding a
 * listener that is already registered does nothing.
 */
package cn.velvatec.animation.root_motion.warp

import cn.velvatec.DbeCore
import java.util.concurrent.CopyOnWriteArrayList

object MotionWarpFrameObservers {
    private val listeners = CopyOnWriteArrayList<MotionWarpFrameListener>()

    fun add(listener: MotionWarpFrameListener) {
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: MotionWarpFrameListener) {
        listeners.remove(listener)
    }

    /**
     * Iteration walks a snapshot of the list, so listeners can add or remove during delivery. A
     * listener that throws is logged and skipped, and the rest still run.
     */
    internal fun publish(frame: MotionWarpFrame) {
        for (listener in listeners) {
            try {
                listener.onFrame(frame)
            } catch (t: Throwable) {
                DbeCore.LOGGER.error("Motion Warp frame observer failed", t)
            }
        }
    }
}
