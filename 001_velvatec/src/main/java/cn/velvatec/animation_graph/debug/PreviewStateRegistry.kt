package cn.velvatec.animation_graph.debug

import java.util.concurrent.ConcurrentHashMap

/**
 * Which entities currently show a preview (an asset played in place of their own graph), keyed by
 * entity id; read by the controllers so a preview graph survives model changes while it is active.
 */
object PreviewStateRegistry {
    /** The asset type and id an entity previews. */
    data class PreviewState(val assetType: String, val assetId: String)

    /**
     * A concurrent map, so previews can be set and read from different threads.
     */
    private val previews = ConcurrentHashMap<Int, PreviewState>()

    fun setPreview(entityId: Int, assetType: String, assetId: String) {
        /**
         * Setting a preview again replaces the earlier one for that entity.
         */
        previews[entityId] = PreviewState(assetType, assetId)
    }

    fun clearPreview(entityId: Int) {
        previews.remove(entityId)
    }

    fun isPreviewActive(entityId: Int): Boolean = previews.containsKey(entityId)
}
