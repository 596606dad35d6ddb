package cn.velvatec.npc.entity.spawn

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService

import net.minecraft.world.level.Level

object BlankNpcSpawnService {
    /**
     * Application startup must assign a real runtime implementation here.
     */
    @Volatile
    var spawner: BlankNpcSpawner = NoopBlankNpcSpawner

    /**
     * Creates an NPC for normal gameplay spawning.
     *
     * Applies the default state tree(s) when the NPC has none bound yet.
     */
    fun create(level: Level): BlankNpcEntity? = spawner.create(level)?.also { applyDefaultStateTrees(it) }

    /**
     * Creates an NPC while loading a template/blueprint.
     *
     * Does not attach default state trees.
     */
    fun createForTemplateLoad(level: Level): BlankNpcEntity? = spawner.create(level)

    /**
     * Only fills an empty binding, so trees already bound are never replaced.
     */
    private fun applyDefaultStateTrees(entity: BlankNpcEntity) {
        val binding = entity.getNpcStateTreeBinding()
        if (binding.stateTrees.isNotEmpty()) return

        // Any failure from the authoring service is treated as having no defaults, so spawning
        // still succeeds.
        val defaults = runCatching { StateTreeAuthoringService.defaultStateTreeIds() }
            .getOrDefault(emptyList())
            .map { it.toString() }
        // An empty default list leaves the binding untouched rather than assigning an empty list.
        if (defaults.isNotEmpty()) {
            binding.stateTrees = defaults
        }
    }
}
