/*
 * Maps the armor slot names used in JSON to enum entries, each tied to a vanilla equipment slot.
 * Several entries share one vanilla slot: the arms use CHEST, the legs LEGS and the boots FEET.
 */
package cn.velvatec.model.equipment.binding

import net.minecraft.world.entity.EquipmentSlot
import java.util.Locale

enum class ModelEquipmentArmorSlot(val jsonName: String, val equipmentSlot: EquipmentSlot) {
    HELMET("helmet", EquipmentSlot.HEAD),
    CHEST("chest", EquipmentSlot.CHEST),
    LEGGINGS("leggings", EquipmentSlot.LEGS),
    LEFT_ARM("left_arm", EquipmentSlot.CHEST),
    RIGHT_ARM("right_arm", EquipmentSlot.CHEST),
    LEFT_LEG("left_leg", EquipmentSlot.LEGS),
    RIGHT_LEG("right_leg", EquipmentSlot.LEGS),
    LEFT_BOOT("left_boot", EquipmentSlot.FEET),
    RIGHT_BOOT("right_boot", EquipmentSlot.FEET);

    companion object {
        private val byName = entries.associateBy { it.jsonName }

        @JvmStatic
        fun fromJsonName(name: String): ModelEquipmentArmorSlot? {
            // The name is lowercased with the ROOT locale, so "Left_Arm" finds LEFT_ARM, while
            // unknown names give null.
            return byName[name.lowercase(Locale.ROOT)]
        }
    }
}
