/*
 * Holds camera tracks in one process-wide concurrent map keyed by each track's own key. Putting a
 * track with an existing key replaces it, or is skipped by putIfAbsent. Lookups match on model
 * index and animation name.
 */
package cn.velvatec.animation.camera

import cn.velvatec.model.ModelIndex
import java.util.concurrent.ConcurrentHashMap

object CameraBlockbenchTrackRegistry {
    private val tracks = ConcurrentHashMap<CameraTrackKey, CameraBlockbenchTrack>()

    fun clear() {
        tracks.clear()
    }

    fun put(track: CameraBlockbenchTrack): CameraBlockbenchTrack? = tracks.put(track.key, track)

    fun putIfAbsent(track: CameraBlockbenchTrack): CameraBlockbenchTrack? =
        tracks.putIfAbsent(track.key, track)

    /**
     * Tries the exact key first, then scans for any track with the same model and animation. That
     * scan ignores the key's camera UUID, so with several cameras the returned track depends on
     * map iteration order.
     */
    fun get(modelIndex: ModelIndex, animationName: String): CameraBlockbenchTrack? =
        tracks[CameraTrackKey(modelIndex, animationName)] ?: tracks.values.firstOrNull {
            it.key.modelIndex == modelIndex && it.key.animationName == animationName
        }

    /**
     * Returns a new list in a stable order: the track's cameraUuid first, then the key's.
     */
    fun getAll(modelIndex: ModelIndex, animationName: String): List<CameraBlockbenchTrack> =
        tracks.values
            .filter { it.key.modelIndex == modelIndex && it.key.animationName == animationName }
            .sortedWith(compareBy({ it.cameraUuid }, { it.key.cameraUuid }))

    fun size(): Int = tracks.size

    fun snapshot(): Map<CameraTrackKey, CameraBlockbenchTrack> = tracks.toMap()
}
