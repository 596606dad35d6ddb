/*
 * Carries a living entity's attribute profile from server to clients. snapshot copies the profile
 * stored in the entity's persistent data, adds live health and maximum values, and builds a
 * "display" list of the applied attributes for the entity's binding. send wraps that tag with the
 * entity id and sends it to players tracking the entity and to the entity itself. On receipt,
 * handle runs on the main thread, stores the tag without its editor keys, then passes the whole
 * payload to AttributeBindingScreen.
 */
package cn.velvatec.attributes

import cn.velvatec.ui.skill_editor.AttributeBindingScreen
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class AttributeSnapshotPayload(val entityId: Int, val data: CompoundTag) : CustomPacketPayload {
    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<AttributeSnapshotPayload>(ResourceLocation.fromNamespaceAndPath("dbe_npc", "attribute_snapshot"))
        /**
         * Writes entityId as an int and then the compound tag, and reads them back in the same
         * order to call the constructor.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, AttributeSnapshotPayload> = StreamCodec.composite(
            ByteBufCodecs.INT,
            AttributeSnapshotPayload::entityId,
            ByteBufCodecs.COMPOUND_TAG,
            AttributeSnapshotPayload::data,
            ::AttributeSnapshotPayload,
        )

        fun handle(payload: AttributeSnapshotPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the id matches no entity, or one that isn't living, the payload is dropped
                // without a message.
                val entity = context.player().level().getEntity(payload.entityId) as? LivingEntity ?: return@enqueueWork
                // Editor-only keys are not kept in the client-side profile copy
                entity.persistentData.put("dbe_attribute_profile", payload.data.copy().apply {
                    remove("choices")
                    remove("editor")
                    remove("error")
                })
                // The screen receives the unstripped payload, because the keys were removed only
                // from the stored copy.
                AttributeBindingScreen.receive(payload)
            }
        }

        fun send(entity: LivingEntity) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, AttributeSnapshotPayload(entity.id, snapshot(entity)))
        }

        fun snapshot(entity: LivingEntity): CompoundTag {
            // Works on a copy, so the values added below are not saved into the entity's stored
            // profile.
            val stored = entity.persistentData.getCompound("dbe_attribute_profile").copy()
            val values = stored.getCompound("values")
            for (id in values.allKeys) {
                val value = values.getCompound(id)
                if (id == "minecraft:health") value.putDouble("current", entity.health.toDouble())
                // If maximum throws for an id, the stored "maximum" is kept unchanged.
                runCatching { AttributeRuntime.maximum(entity, id) }.onSuccess { value.putDouble("maximum", it) }
            }
            val list = ListTag()
            // With no entry for the binding, the display list stays empty.
            AttributeRuntime.available()[AttributeRuntime.binding(entity)]?.attributes?.forEach { definition ->
                if (stored.getCompound("applied").getBoolean(definition.id)) {
                    val maximum = AttributeRuntime.maximum(entity, definition.id)
                    list.add(CompoundTag().apply {
                        putString("id", definition.id)
                        putString("name", definition.name)
                        definition.displayLocations?.let { locations -> put("displayLocations", ListTag().apply { locations.forEach { add(StringTag.valueOf(it)) } }) }
                        // Non-resource kinds show their maximum as current and omit "maximum": for
                        // a maximum of 20, current is 20.
                        putDouble("current", if (definition.kind == AttributeKind.RESOURCE) AttributeRuntime.current(entity, definition.id) else maximum)
                        if (definition.kind == AttributeKind.RESOURCE) putDouble("maximum", maximum)
                    })
                }
            }
            stored.put("display", list)
            return stored
        }
    }
}
