/*
 * Turns either of two server-to-client "open editor" payloads into one flat value that the
 * client's basic editor screen can read, whatever kind of entity it edits. The data class holds
 * every editable attribute. The two companion factories fill it from an NPC payload or a player
 * payload, and tag it with the matching target kind and capability set. The NPC path copies every
 * field across. The player path copies only what the player payload carries and fills the rest
 * with fixed values.
 */
package cn.velvatec.npc.client.gui

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2COpenPlayerBasicEditorPayload

/**
 * The last two fields default to empty strings, so direct construction may omit them. Both
 * factories still set them from their payload.
 */
data class BasicEditorOpenSnapshot(
    val targetKind: BasicEditorTargetKind,
    val capabilities: BasicEditorCapabilities,
    val entityId: Int,
    val name: String,
    val health: Float,
    val visionFov: Float,
    val visionRange: Float,
    val speed: Float,
    val collisionWidth: Float,
    val collisionHeight: Float,
    val attackDamage: Float,
    val attackInterval: Int,
    val attackRange: Float,
    val attackDistance: Double,
    val factionId: String,
    val factions: List<NpcFactionOptionPayload>,
    val stateTreeBindings: List<String>,
    val availableStateTrees: List<String>,
    val availableStateTreeOptions: List<NpcStateTreeOptionPayload>,
    val currentModelIndex: String,
    val models: List<NpcModelOptionPayload>,
    val currentAnimationGraphBlueprintName: String = "",
    val currentAnimationGraphId: String = ""
) {
    companion object {
        /**
         * Each field is taken from the payload field of the same name, so a new snapshot field
         * needs a matching field on the NPC payload, or a default here.
         */
        fun npc(payload: S2COpenNpcBasicEditorPayload): BasicEditorOpenSnapshot = BasicEditorOpenSnapshot(
            targetKind = BasicEditorTargetKind.NPC,
            capabilities = BasicEditorCapabilities.NPC,
            entityId = payload.entityId,
            name = payload.name,
            health = payload.health,
            visionFov = payload.visionFov,
            visionRange = payload.visionRange,
            speed = payload.speed,
            collisionWidth = payload.collisionWidth,
            collisionHeight = payload.collisionHeight,
            attackDamage = payload.attackDamage,
            attackInterval = payload.attackInterval,
            attackRange = payload.attackRange,
            attackDistance = payload.attackDistance,
            factionId = payload.factionId,
            factions = payload.factions,
            stateTreeBindings = payload.stateTreeBindings,
            availableStateTrees = payload.availableStateTrees,
            availableStateTreeOptions = payload.availableStateTreeOptions,
            currentModelIndex = payload.currentModelIndex,
            models = payload.models,
            currentAnimationGraphBlueprintName = payload.currentAnimationGraphBlueprintName,
            currentAnimationGraphId = payload.currentAnimationGraphId
        )

        /**
         * Takes entity id, name, health, speed, attack distance, state-tree lists, model data and
         * animation graph fields from the payload. Vision and attack values become zero, collision
         * is fixed at 0.6 by 1.8, and the faction id and options are empty. Screens reading those
         * fields for a player snapshot see these constants, not server data.
         */
        fun player(payload: S2COpenPlayerBasicEditorPayload): BasicEditorOpenSnapshot = BasicEditorOpenSnapshot(
            targetKind = BasicEditorTargetKind.PLAYER,
            capabilities = BasicEditorCapabilities.PLAYER,
            entityId = payload.entityId,
            name = payload.name,
            health = payload.health,
            visionFov = 0f,
            visionRange = 0f,
            speed = payload.speed,
            collisionWidth = 0.6f,
            collisionHeight = 1.8f,
            attackDamage = 0f,
            attackInterval = 0,
            attackRange = 0f,
            attackDistance = payload.attackDistance,
            factionId = "",
            factions = emptyList(),
            stateTreeBindings = payload.stateTreeBindings,
            availableStateTrees = payload.availableStateTrees,
            availableStateTreeOptions = payload.availableStateTreeOptions,
            currentModelIndex = payload.currentModelIndex,
            models = payload.models,
            currentAnimationGraphBlueprintName = payload.currentAnimationGraphBlueprintName,
            currentAnimationGraphId = payload.currentAnimationGraphId
        )
    }
}
