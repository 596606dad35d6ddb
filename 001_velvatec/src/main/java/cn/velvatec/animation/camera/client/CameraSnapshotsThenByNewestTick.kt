/*
 * Defers to another comparator and breaks its ties by publishedAtGameTick, newest first; elements
 * are cast to CameraPlaybackRegistry.Snapshot.
 */
package cn.velvatec.animation.camera.client

import cn.velvatec.animation.camera.CameraPlaybackRegistry

class CameraSnapshotsThenByNewestTick<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = previousComparator.compare(a, b)
        return if (previous != 0) previous else compareValues(
            (b as CameraPlaybackRegistry.Snapshot).publishedAtGameTick,
            (a as CameraPlaybackRegistry.Snapshot).publishedAtGameTick,
        )
    }
}
