/*
 * Holds a fixed set of yes/no flags for editor actions, plus two preset combinations in the
 * companion object.
 */
package cn.velvatec.npc.client.gui

/**
 * No flag has a default, so every new preset must set all thirteen; as a data class, two instances
 * with identical flags compare equal.
 */
data class BasicEditorCapabilities(
    val canEditName: Boolean,
    val canEditFaction: Boolean,
    val canEditHealth: Boolean,
    val canEditVision: Boolean,
    val canEditSpeed: Boolean,
    val canEditCombat: Boolean,
    val canEditStateTrees: Boolean,
    val canSaveStateTreeBindings: Boolean,
    val canDeleteTarget: Boolean,
    val canOpenEquipmentMenu: Boolean,
    val canSwitchModel: Boolean,
    val canEditEquipmentBinding: Boolean,
    val canEditAnimationGraph: Boolean,
) {
    companion object {
        /**
         * Every flag is true here, so this preset allows all thirteen actions.
         */
        val NPC = BasicEditorCapabilities(
            canEditName = true,
            canEditFaction = true,
            canEditHealth = true,
            canEditVision = true,
            canEditSpeed = true,
            canEditCombat = true,
            canEditStateTrees = true,
            canSaveStateTreeBindings = true,
            canDeleteTarget = true,
            canOpenEquipmentMenu = true,
            canSwitchModel = true,
            canEditEquipmentBinding = true,
            canEditAnimationGraph = true,
        )

        /**
         * Seven flags stay true: health, speed, state trees, saved bindings, model switching,
         * equipment binding and animation graph; the other six are off.
         */
        val PLAYER = BasicEditorCapabilities(
            canEditName = false,
            canEditFaction = false,
            canEditHealth = true,
            canEditVision = false,
            canEditSpeed = true,
            canEditCombat = false,
            canEditStateTrees = true,
            canSaveStateTreeBindings = true,
            canDeleteTarget = false,
            canOpenEquipmentMenu = false,
            canSwitchModel = true,
            canEditEquipmentBinding = true,
            canEditAnimationGraph = true,
        )
    }
}
