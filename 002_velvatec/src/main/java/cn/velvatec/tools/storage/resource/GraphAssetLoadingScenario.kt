/*
 * Registers a development-only UI scenario that checks animation graph assets on the server side.
 * It first checks that a registered idle child graph holds a blend space with seven samples. It
 * then twice loads a saved NPC preset next to the player, waits until the entity's animation
 * controller reports the zombie graph, and discards that entity. The load, wait and discard steps
 * share the `spawned` list. The teardown discards every entry still held in that list.
 */
package cn.velvatec.tools.storage.resource

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.server.preset.NpcLocalFileService

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    name = "graph_asset_loading",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
class GraphAssetLoadingScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "animation")
            .requiresWorld(true)
            .scenarioTimeoutMs(60_000)
    }

    override fun define(s: ScenarioBuilder) {
        val spawned = arrayListOf<Any>()
        // Every entry is cast to BlankNpcEntity here, so the load steps must add only such
        // entities; this also covers entities that the per-index discard step has already removed.
        s.teardownServer("remove template actors") { spawned.forEach { (it as BlankNpcEntity).discard() } }

        s.server("startup child graph contains the owner blend space") {
            val idle = GraphRegistry.get(ResourceLocation.parse("dbe_npc:animation_graphs/default/state_machine_1/idle"))
                ?: error("Required value was null.")
            val blendSpace = idle.findBlendSpace("default_run") ?: error("Required value was null.")
            // `check` throws IllegalStateException when the count is not exactly 7, which fails
            // the step before the PASS line is logged.
            check(blendSpace.samples.size == 7)
            DbeNpc.LOGGER.info("[GraphAssetTest] startup_shared_blend_space=PASS")
        }

        // The body runs for index 0 and then index 1, so the same preset is loaded, verified and
        // discarded twice in a row.
        for (index in 0..1) {
            s.server("load committed zombie template $index") { context ->
                val player = context.player()!!
                // The NPC is placed 3 blocks along +x from the player, and `isNoAi` keeps it from
                // acting while the graph is checked.
                spawned += NpcLocalFileService.loadAt(player, "僵尸_copy", player.position().add(3.0, 0.0, 0.0)).npc
                    .also { it.isNoAi = true }
            }.waitUntilServer("template $index restores the saved animation graph") {
                // `spawned.last()` is the entity added by this iteration's load step, because the
                // steps run in order. Each safe call yields null while the controller or graph
                // instance is unset, which leaves `ready` false.
                val graph = (spawned.last() as AnimationEntityAnimatable<*>)
                    .animController
                    .graphAnimationController
                    ?.graphInstance
                    ?.definition
                val ready = graph?.id == ResourceLocation.parse("dbe_npc:animation_graphs/zombie")
                if (ready) {
                    DbeNpc.LOGGER.info("[GraphAssetTest] template_spawn={} graph={} PASS", index, graph?.id)
                }
                // Returning false makes the wait step check again, so it passes only once the
                // definition id matches.
                ready
            }.server("discard template actor $index") {
                (spawned.last() as BlankNpcEntity).discard()
            }
        }
        s.screenshot("graph_assets_loaded")
    }
}
