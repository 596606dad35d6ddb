/*
 * Builds and attaches animation graphs that let a native humanoid model play poses through a named
 * action slot. Each native model has an internal graph id; definition maps that id back to the
 * model and builds a graph whose only node is the slot, and ensure binds that graph when the
 * entity has no running graph instance. For other graphs on a native model, withReceiver layers
 * the slot over the existing output.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.definition.ConnectionDefinition
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.GraphAnimationControllerBinding
import cn.velvatec.animation_graph.nodes.LayerMixerNode
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

object NativeSkillPlayback {
    /**
     * Always the slotId parameter of slot nodes, even when withReceiver gives the node itself a
     * suffixed id.
     */
    const val SLOT = "__dbe_native_skill"
    /**
     * Gives one id per model location path, so definition can find the model again by recomputing
     * this for each authoring model.
     */
    private fun graphId(model: ModelIndex) = ResourceLocation.fromNamespaceAndPath("dbe", "internal/native_skill/${model.location.path}")
    private fun parameter(value: String) = Dynamic(JsonOps.INSTANCE, JsonPrimitive(value))
    private fun slotNode(id: String) = NodeDefinition(id, GraphNodeType.SOURCE, "sparkcore:action_slot", outputPorts = listOf(PortDefinition("pose", GraphDataType.POSE)), defaultParams = mapOf("slotId" to parameter(SLOT)))

    /**
     * Null unless the entity is animatable, its controller chain leads to a model index and that
     * model is native; ensure stops on this null.
     */
    fun model(entity: Entity?) = (entity as? AnimationEntityAnimatable<*>)?.modelController?.model?.index?.takeIf(ModelDefaultHumanoid::isNativeModel)
    fun definition(id: ResourceLocation): ParallelGraphDefinition? {
        // Any id that graphId produces for no authoring model yields null.
        val model = ModelDefaultHumanoid.authoringModels.firstOrNull { graphId(it) == id } ?: return null
        return ParallelGraphDefinition(id, skeletonId = model.location, nodes = listOf(slotNode(SLOT)), connections = emptyList(), outputPort = PortReference(SLOT, "pose"), metadata = buildMap {
            put("model_index", model.toString())
            // Only generic humanoids get the game body facing mode.
            if (ModelDefaultHumanoid.isGenericHumanoid(model)) put("body_facing_mode", "game")
        })
    }

    fun ensure(entity: Entity?): GraphAnimationController? {
        val model = model(entity) ?: return null
        val animatable = entity as AnimationEntityAnimatable<*>
        // A controller is reused only if it already has a graph instance; otherwise the internal
        // graph is bound, and a failed bind returns null.
        return animatable.animController.graphAnimationController?.takeIf { it.graphInstance != null }
            ?: if (GraphAnimationControllerBinding.bindExplicitGraph(animatable, graphId(model))) animatable.animController.graphAnimationController else null
    }

    // Wraps the graph output in a layer mixer whose entry0 is fed by a native skill slot node.
    fun withReceiver(definition: ParallelGraphDefinition, model: ModelIndex?): ParallelGraphDefinition {
        // Non-native models, the internal slot graph and preview graphs pass through unchanged, so
        // the internal graph never gets a second slot.
        if (!ModelDefaultHumanoid.isNativeModel(model) || definition.id == graphId(model!!) || definition.metadata["preview"] == "true") return definition
        val identifiers = definition.nodes.mapTo(HashSet()) { it.id }
        // Append underscores until the node ids no longer collide with existing ones.
        val slot = generateSequence(SLOT) { "${it}_" }.first { it !in identifiers }
        // E.g. with __dbe_native_skill and __dbe_native_skill_mix both taken, slot becomes
        // __dbe_native_skill_ and mixer __dbe_native_skill_mix_.
        val mixer = generateSequence("${SLOT}_mix") { "${it}_" }.first { it !in identifiers && it != slot }
        // The old output feeds the mixer's base and the slot feeds entry0 at a fixed weight with
        // blended root motion; the original nodes and connections are kept, and the mixer's pose
        // becomes the output.
        return definition.copy(
            nodes = definition.nodes + slotNode(slot) + NodeDefinition(
            mixer, GraphNodeType.BLEND, "sparkcore:layer_mixer", LayerMixerNode.INPUT_PORTS, LayerMixerNode.OUTPUT_PORTS,
            mapOf("entry0_weight_mode" to parameter("fixed"), "root_motion_source" to parameter("blend")),
        ),
            connections = definition.connections + listOf(
                ConnectionDefinition(definition.outputPort.nodeId, definition.outputPort.portName, mixer, "base"),
                ConnectionDefinition(slot, "pose", mixer, "entry0"),
            ),
            outputPort = PortReference(mixer, "pose"),
        )
    }
}
