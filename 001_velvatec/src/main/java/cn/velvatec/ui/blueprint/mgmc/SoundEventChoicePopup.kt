/*
 * Offers a searchable sound id pick list for the sound_id port of the play-sound-at-entity node.
 * Candidates merge registered sound events, sounds loaded by the client sound manager and local
 * catalog identifiers into one deduplicated, ordered list. Typed text that parses as a namespaced
 * id is also accepted as a manual choice.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.action.notifications.sound.client.ActionSoundResourceCatalog
import kotlin.jvm.JvmStatic
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation

internal object SoundEventChoicePopup {
    private const val NODE_TYPE = "dbe_npc:play_sound_at_entity"
    const val PORT_ID = "sound_id"

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        // Exact match on the full namespaced type, unlike the presentation popup; a null node or
        // port gives false.
        return node?.typeId == NODE_TYPE && port?.id == PORT_ID
    }

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean {
        // Namespace and path are given as separate search terms so a query can hit either one.
        val choices = soundEventChoiceIds(
            BuiltInRegistries.SOUND_EVENT.keySet(),
            Minecraft.getInstance().soundManager.availableSounds,
            ActionSoundResourceCatalog.identifiers()
        ).map { id ->
            MgmcInputChoicePopup.Choice(
                value = id.toString(),
                label = "${groupLabel(id)} | $id",
                searchTerms = "${id.namespace} ${id.path}"
            )
        }
        // The colon check keeps bare words out, since tryParse would otherwise place them in the
        // minecraft namespace.
        return MgmcInputChoicePopup.open(
            blueprintName,
            state,
            node,
            PORT_ID,
            choices,
            mgmcChoiceText("sound.empty"),
            searchable = true,
            customChoice = { value ->
                value.takeIf { it.contains(':') }
                    ?.let(ResourceLocation::tryParse)
                    ?.let { id -> MgmcInputChoicePopup.Choice(id.toString(), mgmcChoiceText("sound.manual", id)) }
            }
        )
    }

    private fun groupLabel(id: ResourceLocation): String {
        return when (id.namespace) {
            "minecraft" -> mgmcChoiceText("sound.minecraft")
            "dbe_npc" -> "DBE"
            else -> id.namespace
        }
    }
}

/**
 * The set removes ids that several sources share; local strings that tryParse rejects are dropped.
 * Sorting puts minecraft first, then orders by namespace and path: dbe_npc:a, alpha:b, minecraft:z
 * become minecraft:z, alpha:b, dbe_npc:a.
 */
fun soundEventChoiceIds(
    registered: Iterable<ResourceLocation>,
    loaded: Iterable<ResourceLocation>,
    local: Iterable<String>,
): List<ResourceLocation> = buildSet {
    addAll(registered)
    addAll(loaded)
    local.mapNotNullTo(this, ResourceLocation::tryParse)
}.sortedWith(compareBy({ if (it.namespace == "minecraft") 0 else 1 }, { it.namespace }, { it.path }))
