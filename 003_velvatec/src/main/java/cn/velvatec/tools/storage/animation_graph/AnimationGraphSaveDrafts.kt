package cn.velvatec.tools.storage.animation_graph

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceLocation

/** The graph a player is saving, held between staging it and committing the save. */
object AnimationGraphSaveDrafts {
    /**
     * One draft per player and graph; staging again replaces the earlier draft.
     */
    private val drafts = ConcurrentHashMap<Pair<UUID, ResourceLocation>, AnimationGraphFileStore.AnimationGraphSource>()

    fun stage(player: UUID, source: AnimationGraphFileStore.AnimationGraphSource) {
        drafts[player to source.graphId] = source
    }

    /** Takes the staged draft out; null when nothing was staged for this player and graph. */
    fun commit(player: UUID, graphId: ResourceLocation): AnimationGraphFileStore.AnimationGraphSource? =
        drafts.remove(player to graphId)
}
