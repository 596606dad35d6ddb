/*
 * Carries a snapshot of one entity's managed tag names over the network and brings the receiver's
 * tags in line with it. The codec writes the entity id as an int and the names as one UTF-8
 * string. The handler queues its work through the payload context, looks the entity up in the
 * player's level, and then makes the "managed_tags" source of that entity's container hold exactly
 * the received names.
 */
package cn.velvatec.tags.runtime

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class ManagedTagSnapshotPayload(
    val entityId: Int,
    val names: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ManagedTagSnapshotPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<ManagedTagSnapshotPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "managed_tags")
        )
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ManagedTagSnapshotPayload> = StreamCodec.composite(
            ByteBufCodecs.INT,
            ManagedTagSnapshotPayload::entityId,
            ByteBufCodecs.STRING_UTF8,
            ManagedTagSnapshotPayload::names,
            ::ManagedTagSnapshotPayload
        )

        fun handle(payload: ManagedTagSnapshotPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If no entity in the level has this id, the snapshot is dropped without effect.
                val target = context.player().level().getEntity(payload.entityId) ?: return@enqueueWork
                val container = GameplayTagRuntimeRegistry.container(target)
                // Names are separated by newlines and blank entries are dropped, so an empty
                // string gives an empty set and every name under this source is removed.
                val found = payload.names.split('\n').filter { it.isNotBlank() }.toSet()
                container.namesForSource("managed_tags")
                    .filterNot(found::contains)
                    .forEach { container.removeTagSource(it, "managed_tags") }
                found.forEach { container.addOnce(it, "managed_tags") }
            }
        }
    }
}
