/*
 * Builds JSON listings of the loaded animation clip sets and models from their global ORIGINS
 * maps, serialises them with the given Gson, and memoises each in a DebugApiCache under its
 * endpoint path. After invalidate, the next request rebuilds from current data. freezeCache
 * switches the cache so that it rebuilds on every call.
 */
package cn.velvatec.animation_graph.debug.server

import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.model.origin.ModelOrigin
import com.google.gson.Gson

class DebugApiIndex(
    private val gson: Gson,
    private val cache: DebugApiCache = DebugApiCache()
) {
    fun invalidate() {
        cache.invalidateAll()
    }

    fun freezeCache(enabled: Boolean) {
        cache.freeze(enabled)
    }

    fun animationsIndexJson(): String =
        cache.getOrPut("/api/animations") {
            // Entries are sorted by the key's string form and clip names are sorted too, so the
            // output stays stable between rebuilds. Each entry holds the key's text, type,
            // location and clip names.
            gson.toJson(
                AnimationClipSet.ORIGINS.entries
                    .sortedBy { it.key.toString() }
                    .map { (modelIndex, clipSet) ->
                        mapOf(
                            "modelIndex" to modelIndex.toString(),
                            "modelType" to modelIndex.type,
                            "modelLocation" to modelIndex.location.toString(),
                            "animations" to clipSet.animations.keys.toList().sorted()
                        )
                    }
            )
        }

    fun modelsIndexJson(): String =
        cache.getOrPut("/api/models") {
            // This has the same shape and order as the animation listing, but it reports the
            // model's bone count instead of clip names.
            gson.toJson(
                ModelOrigin.ORIGINS.entries
                    .sortedBy { it.key.toString() }
                    .map { (modelIndex, model) ->
                        mapOf(
                            "modelIndex" to modelIndex.toString(),
                            "modelType" to modelIndex.type,
                            "modelLocation" to modelIndex.location.toString(),
                            "boneCount" to model.bones.size
                        )
                    }
            )
        }
}
