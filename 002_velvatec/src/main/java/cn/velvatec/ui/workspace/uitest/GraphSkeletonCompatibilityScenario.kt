/*
 * A dev-only client UI scenario that checks an animation graph against model skeletons, then opens
 * the workspace screen and screenshots it. One step loads the registered default graph and the
 * default entity model origin and validates them together. It also validates an optional
 * compatibility copy if one is registered. It then builds a skeleton from the original's bones,
 * registers it under an unused index and validates the graph against it. A finally block removes
 * that entry, so the shared ORIGINS map is restored even when a check throws.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.animation_graph.validation.GraphSkeletonValidator
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Path

import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    name = "graph_skeleton_compatibility",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class GraphSkeletonCompatibilityScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // Needs a loaded world, and the 120_000 ms limit gives the whole run two minutes.
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        s.step("validate published graph and renamed compatible skeleton") {
            // This guard fails the step with IllegalStateException unless the working directory
            // path contains skill-client.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            val graphId = ResourceLocation.parse("dbe_npc:animation_graphs/default")
            // The requireNotNull call throws IllegalArgumentException when no graph is registered
            // under this id, so the step stops before any validation.
            val graph = requireNotNull(GraphRegistry.get(graphId))
            val original = requireNotNull(
                ModelOrigin.ORIGINS[ModelIndex("entity", ResourceLocation.parse("dbe:default"))],
            )
            GraphValidator.validateWithModel(graph, original)
            // This copy is validated only when a model exists under that index, and an absent copy
            // is skipped rather than failing.
            ModelOrigin.ORIGINS[ModelIndex("entity", ResourceLocation.parse("dbe:compatibility_copy"))]
                ?.let { GraphValidator.validateWithModel(graph, it) }

            // Rename geometry but preserve every bone identity consumed by the graph.
            val compatibleSkeleton = ModelOrigin(
                original.textureWidth,
                original.textureHeight,
                original.bones.mapValuesTo(linkedMapOf()) { (_, bone) ->
                    ModelOriginBone(bone.name, bone.parentName, bone.pivot, bone.rotation, locators = bone.locators)
                },
            )
            val renamedModel = ModelIndex("entity", ResourceLocation.parse("dbe:compatibility_renamed"))
            // The index must be unused, so registering never overwrites an existing origin and the
            // finally block removes only what this step added.
            check(!ModelOrigin.ORIGINS.containsKey(renamedModel))
            ModelOrigin.ORIGINS[renamedModel] = compatibleSkeleton
            try {
                GraphValidator.validateWithModel(graph, compatibleSkeleton)
                // Validating against ModelOrigin.EMPTY must report at least one problem, so the
                // step fails if the validator accepts that skeleton.
                val emptySkeletonProblems = GraphSkeletonValidator.validate(graph, ModelOrigin.EMPTY)
                check(emptySkeletonProblems.isNotEmpty())
            } finally {
                ModelOrigin.ORIGINS.remove(renamedModel)
            }
        }.openScreen("open actual workspace for native review") {
            // The screen gets null as its first argument and is only shown for the 20-frame wait
            // and screenshot, with nothing asserted about its contents.
            DbeWorkspaceTypedShellScreen(null)
        }.awaitModularUI().frames(20).screenshot("graph_skeleton_workspace")
    }
}
