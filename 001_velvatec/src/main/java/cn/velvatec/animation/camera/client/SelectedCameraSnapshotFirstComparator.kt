/*
 * Sorts snapshots whose instance is the very object CameraClientRuntime.selectedInstance ahead of
 * the rest; arguments are swapped so true comes first.
 */
package cn.velvatec.animation.camera.client

import cn.velvatec.animation.camera.CameraPlaybackRegistry

class SelectedCameraSnapshotFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as CameraPlaybackRegistry.Snapshot).instance === CameraClientRuntime.selectedInstance,
        (a as CameraPlaybackRegistry.Snapshot).instance === CameraClientRuntime.selectedInstance,
    )
}
