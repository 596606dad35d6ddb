/*
 * Carries an entity's height-override state from the server to clients. sendToTracking packs the
 * entity id, an active flag, a target height, keepTop and a smoothing time into a payload. It
 * sends the payload to every player tracking the entity and to the entity itself. STREAM_CODEC
 * turns those five fields into bytes and back. On the client, handleInClient finds the living
 * entity by id and either applies or clears the override through EntityHeightOverride.
 */
package cn.velvatec.entity

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 高度重定向覆写数据包。
 * ---
 * Height override sync payload.
 */
public data class EntityHeightOverridePayload(
    val entityId: Int,
    val active: Boolean,
    val targetHeight: Float,
    val keepTop: Boolean,
    val smoothSeconds: Float
) : CustomPacketPayload {

    /**
     * Returns the shared TYPE constant, so every instance reports the same payload id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    public companion object {
        @JvmStatic
        public val TYPE: CustomPacketPayload.Type<EntityHeightOverridePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "entity_height_override"))

        /**
         * Fields are written in the order int, bool, float, bool, float and read back in that same
         * order into the constructor, so any field change must update both this list and the
         * constructor.
         */
        @JvmStatic
        public val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, EntityHeightOverridePayload> = StreamCodec.composite(
            ByteBufCodecs.INT,
            EntityHeightOverridePayload::entityId,
            ByteBufCodecs.BOOL,
            EntityHeightOverridePayload::active,
            ByteBufCodecs.FLOAT,
            EntityHeightOverridePayload::targetHeight,
            ByteBufCodecs.BOOL,
            EntityHeightOverridePayload::keepTop,
            ByteBufCodecs.FLOAT,
            EntityHeightOverridePayload::smoothSeconds,
            ::EntityHeightOverridePayload
        )

        /**
         * 客户端处理数据包。
         * ---
         * Handle packet on client.
         */
        public @JvmStatic fun handleInClient(payload: EntityHeightOverridePayload, context: IPayloadContext) {
            // The lookup and the change are deferred with enqueueWork, so they run on the client's
            // main thread instead of the network thread.
            context.enqueueWork {
                val level = context.player().level()
                // If no entity has this id in the player's level, or it is not a LivingEntity, the
                // packet is dropped without effect.
                val entity = level.getEntity(payload.entityId) as? LivingEntity ?: return@enqueueWork
                // When active is false, targetHeight, keepTop and smoothSeconds are ignored and
                // the override is simply cleared.
                if (payload.active) {
                    EntityHeightOverride.applyRemote(
                        entity,
                        payload.targetHeight,
                        payload.keepTop,
                        payload.smoothSeconds
                    )
                } else {
                    EntityHeightOverride.clearRemote(entity)
                }
            }
        }

        /**
         * 向追踪该实体的玩家同步高度覆写状态。
         * ---
         * Send height override state to all trackers + self.
         */
        public @JvmStatic fun sendToTracking(
            entity: LivingEntity,
            active: Boolean,
            targetHeight: Float,
            keepTop: Boolean,
            smoothSeconds: Float
        ) {
            // Uses the entity's network id, which the client resolves in its own level, and the
            // "AndSelf" variant also reaches the entity when it is a player.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                entity as Entity,
                EntityHeightOverridePayload(entity.id, active, targetHeight, keepTop, smoothSeconds)
            )
        }
    }
}
