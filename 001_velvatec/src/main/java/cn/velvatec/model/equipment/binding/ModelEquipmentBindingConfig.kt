/*
 * Records which model bones carry held items and armor pieces, and converts that mapping to and
 * from JSON. fromJson reads the items_main and items_off entries plus an armor_slots object,
 * dropping unknown slot names and unparsable attachments, and toJson writes the same three keys
 * back. defaultFor builds a config without JSON by probing a ModelOrigin for conventional bone
 * names. The hand accessors choose between the two item lists by handedness.
 */
package cn.velvatec.model.equipment.binding

import cn.velvatec.model.origin.ModelOrigin
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

data class ModelEquipmentBindingConfig(
    val itemsMain: List<ModelEquipmentAttachment> = emptyList(),
    val itemsOff: List<ModelEquipmentAttachment> = emptyList(),
    val armorSlots: Map<ModelEquipmentArmorSlot, ModelEquipmentAttachment> = emptyMap(),
) {
    val hasAnyBinding: Boolean
        get() = itemsMain.isNotEmpty() || itemsOff.isNotEmpty() || armorSlots.isNotEmpty()

    val hasArmorBinding: Boolean get() = armorSlots.isNotEmpty()

    /**
     * When mainHandIsLeft is true the two lists swap roles, so itemsOff serves the main hand;
     * attachmentsForOffHand mirrors this, so each list goes to exactly one hand.
     */
    fun attachmentsForMainHand(mainHandIsLeft: Boolean): List<ModelEquipmentAttachment> =
        if (mainHandIsLeft) itemsOff else itemsMain

    fun attachmentsForOffHand(mainHandIsLeft: Boolean): List<ModelEquipmentAttachment> =
        if (mainHandIsLeft) itemsMain else itemsOff

    fun referencedBones(): Map<String, String> {
        // Keys are JSON-style paths: the second items_off entry becomes items_off[1], and a helmet
        // entry becomes armor_slots followed by the slot's jsonName. The linked map keeps
        // items_main first, then items_off, then the armor slots in map order.
        val result = linkedMapOf<String, String>()
        itemsMain.forEachIndexed { index, attachment -> result["items_main[$index]"] = attachment.bone }
        itemsOff.forEachIndexed { index, attachment -> result["items_off[$index]"] = attachment.bone }
        armorSlots.forEach { (slot, attachment) -> result["armor_slots.${slot.jsonName}"] = attachment.bone }
        return result
    }

    fun toJson(): JsonObject = JsonObject().apply {
        add("items_main", JsonArray().also { array -> itemsMain.forEach { array.add(it.toJson()) } })
        add("items_off", JsonArray().also { array -> itemsOff.forEach { array.add(it.toJson()) } })
        // Slots are written in enum declaration order rather than map order, and a slot with no
        // attachment is left out instead of being written as null.
        add("armor_slots", JsonObject().also { slots ->
            ModelEquipmentArmorSlot.entries.forEach { slot ->
                armorSlots[slot]?.let { attachment -> slots.add(slot.jsonName, attachment.toJson()) }
            }
        })
    }

    companion object {
        fun fromJson(element: JsonElement): ModelEquipmentBindingConfig {
            // Non-object roots, including JSON null, are rejected here, while a missing or
            // non-object armor_slots value is simply ignored.
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject
                ?: throw IllegalArgumentException("Equipment binding root must be a JSON object.")
            val armorSlots = linkedMapOf<ModelEquipmentArmorSlot, ModelEquipmentAttachment>()
            obj.get("armor_slots")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (key, value) ->
                val slot = ModelEquipmentArmorSlot.fromJsonName(key) ?: return@forEach
                ModelEquipmentAttachment.fromJson(value)?.let { armorSlots[slot] = it }
            }
            return ModelEquipmentBindingConfig(
                itemsMain = obj.attachments("items_main"),
                itemsOff = obj.attachments("items_off"),
                armorSlots = armorSlots,
            )
        }

        /**
         * Malformed JSON text makes JsonParser throw before fromJson runs.
         */
        fun parse(raw: String): ModelEquipmentBindingConfig = fromJson(JsonParser.parseString(raw))

        fun defaultFor(model: ModelOrigin?): ModelEquipmentBindingConfig {
            // Returns the first candidate the model has as a bone. With a null model every lookup
            // fails, so the result is an empty config.
            fun firstExisting(vararg names: String): String? =
                names.firstOrNull { name: String -> model?.hasBone(name) == true }
            val main = firstExisting("rightItem", "right_item", "right_arm_item")
            val off = firstExisting("leftItem", "left_item", "left_arm_item")
            val armor = linkedMapOf<ModelEquipmentArmorSlot, ModelEquipmentAttachment>()
            firstExisting("armor_helmet", "head")?.let { armor[ModelEquipmentArmorSlot.HELMET] = ModelEquipmentAttachment(it) }
            // Candidate lists overlap. A model with waist but no armor_chest or armor_legs binds
            // both CHEST and LEGGINGS to waist, and leftLeg can serve both LEFT_LEG and LEFT_BOOT
            // when there is no foot bone.
            firstExisting("armor_chest", "waist", "body", "torso")?.let { armor[ModelEquipmentArmorSlot.CHEST] = ModelEquipmentAttachment(it) }
            firstExisting("armor_legs", "waist", "body", "torso")?.let { armor[ModelEquipmentArmorSlot.LEGGINGS] = ModelEquipmentAttachment(it) }
            firstExisting("armor_leftArm", "armor_left_arm", "leftArm", "left_arm")?.let { armor[ModelEquipmentArmorSlot.LEFT_ARM] = ModelEquipmentAttachment(it) }
            firstExisting("armor_rightArm", "armor_right_arm", "rightArm", "right_arm")?.let { armor[ModelEquipmentArmorSlot.RIGHT_ARM] = ModelEquipmentAttachment(it) }
            firstExisting("armor_leftLeg", "armor_left_leg", "leftLeg", "left_leg")?.let { armor[ModelEquipmentArmorSlot.LEFT_LEG] = ModelEquipmentAttachment(it) }
            firstExisting("armor_rightLeg", "armor_right_leg", "rightLeg", "right_leg")?.let { armor[ModelEquipmentArmorSlot.RIGHT_LEG] = ModelEquipmentAttachment(it) }
            firstExisting("armor_leftBoot", "armor_left_boot", "leftFoot", "left_foot", "leftLeg", "left_leg")?.let { armor[ModelEquipmentArmorSlot.LEFT_BOOT] = ModelEquipmentAttachment(it) }
            firstExisting("armor_rightBoot", "armor_right_boot", "rightFoot", "right_foot", "rightLeg", "right_leg")?.let { armor[ModelEquipmentArmorSlot.RIGHT_BOOT] = ModelEquipmentAttachment(it) }
            return ModelEquipmentBindingConfig(
                itemsMain = main?.let { listOf(ModelEquipmentAttachment(it)) }.orEmpty(),
                itemsOff = off?.let { listOf(ModelEquipmentAttachment(it)) }.orEmpty(),
                armorSlots = armor,
            )
        }
    }
}
