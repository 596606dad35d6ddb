/*
 * Opens the choice popups for the two inputs of the spawn-entity-particles blueprint node.
 * shouldHandle accepts only that node type with its source or particle-id port, and open then
 * branches on the port. The source port gets a fixed two-option list, while the particle-id port
 * gets a searchable list built from the source value already entered on the node, so which ids
 * appear depends on setting the source first.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.effect.particle.client.ParticleResourceCatalog
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.core.registries.BuiltInRegistries
import kotlin.jvm.JvmStatic

object SpawnEntityParticleChoicePopup {
    const val SOURCE_PORT = "particle_source"
    const val PARTICLE_ID_PORT = "particle_id"
    private const val NODE_TYPE = "dbe_npc:spawn_entity_particles"

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        return node?.typeId == NODE_TYPE && (port?.id == SOURCE_PORT || port?.id == PARTICLE_ID_PORT)
    }

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode, portId: String): Boolean {
        if (portId == SOURCE_PORT) {
            return MgmcInputChoicePopup.open(
                blueprintName,
                state,
                node,
                SOURCE_PORT,
                listOf(
                    MgmcInputChoicePopup.Choice("vanilla", mgmcChoiceText("particle.source.vanilla")),
                    MgmcInputChoicePopup.Choice("custom", mgmcChoiceText("particle.source.custom")),
                ),
                mgmcChoiceText("particle.source.empty"),
            )
        }
        // A missing, non-text or blank source counts as vanilla, so an untouched node lists
        // vanilla particles.
        val source = currentValue(node, SOURCE_PORT).ifBlank { "vanilla" }
        // Only registry entries whose particle type is a SimpleParticleType are offered;
        // searchTerms puts namespace and path apart so typing either, e.g. "minecraft flame",
        // matches.
        val ids = particleChoiceIds(
            source,
            BuiltInRegistries.PARTICLE_TYPE.keySet().filter { id -> BuiltInRegistries.PARTICLE_TYPE.get(id) is SimpleParticleType },
            ParticleResourceCatalog.identifiers(),
        ).map { id -> MgmcInputChoicePopup.Choice(id.toString(), id.toString(), searchTerms = "${id.namespace} ${id.path}") }
        return MgmcInputChoicePopup.open(
            blueprintName,
            state,
            node,
            PARTICLE_ID_PORT,
            ids,
            if (source.equals("custom", ignoreCase = true)) mgmcChoiceText("particle.custom.empty") else mgmcChoiceText("particle.vanilla.empty"),
            searchable = true,
        )
    }

    private fun currentValue(node: GuiNode, portId: String): String {
        val value = node.inputValues?.get(portId)
        // A missing entry or a non-primitive JSON value yields an empty string; primitive values
        // are trimmed.
        return (if (value?.isJsonPrimitive == true) value else null)?.asString?.trim().orEmpty()
    }
}
