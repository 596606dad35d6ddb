/*
 * Keeps Blockbench camera tracks in a concurrent map keyed by each track's own key, so put
 * replaces an existing track while putIfAbsent keeps the one already stored. Lookups first resolve
 * a possibly qualified animation name. They then keep the tracks whose model collection and
 * animation name match, ordered by camera UUID, and get takes the first of that order.
 */
package cn.velvatec.animation.camera

import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.model.ModelIndex
import java.util.concurrent.ConcurrentHashMap

/**
 * Blockbench 相机轨道注册表。
 *
 * 按模型集合与动画名查找轨道，结果按相机 UUID 排序。
 */
internal object CameraBlockbenchTrackRegistry {
    private val tracks = ConcurrentHashMap<CameraTrackKey, CameraBlockbenchTrack>()

    fun clear() {
        tracks.clear()
    }

    fun put(track: CameraBlockbenchTrack): CameraBlockbenchTrack? = tracks.put(track.key, track)

    fun putIfAbsent(track: CameraBlockbenchTrack): CameraBlockbenchTrack? = tracks.putIfAbsent(track.key, track)

    fun get(
        modelIndex: ModelIndex,
        animationName: String,
    ): CameraBlockbenchTrack? = getAll(modelIndex, animationName).firstOrNull()

    fun getAll(
        modelIndex: ModelIndex,
        animationName: String,
    ): List<CameraBlockbenchTrack> {
        // When the name parses as an asset reference, its model and animation replace both
        // arguments; otherwise the given model index and name are used unchanged.
        val (resolvedModel, resolvedAnimation) =
            AnimationAssetReference.parse(animationName)
                ?: (modelIndex to animationName)
        // Models match by comparing AnimationAssetReference.collection results rather than the
        // indices themselves, and ties on the track's cameraUuid are broken by the key's
        // cameraUuid.
        return tracks.values
            .filter {
                AnimationAssetReference.collection(it.key.modelIndex) == AnimationAssetReference.collection(resolvedModel) &&
                    it.key.animationName == resolvedAnimation
            }.sortedWith(compareBy({ it.cameraUuid }, { it.key.cameraUuid }))
    }

    fun size(): Int = tracks.size

    fun snapshot(): Map<CameraTrackKey, CameraBlockbenchTrack> = tracks.toMap()
}
