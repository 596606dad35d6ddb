/*
 * Carries one living entity's height-override state from server to client. sendToTracking builds a
 * payload from the entity's network id and override settings and sends it to every player tracking
 * that entity, plus the entity itself when it is a player. STREAM_CODEC writes and reads the five
 * fields in a fixed order. handleInClient then finds the id in the receiving player's level and
 * applies or clears the override through EntityHeightOverride.
 */
package cn.velvatec.entity

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * S2C 包：把单个 LivingEntity 的高度覆盖状态发给追踪该实体的客户端（含自身）。
 *
 * 客户端在收到包后调用 [EntityHeightOverride.applyRemote] 或 [EntityHeightOverride.clearRemote]。
 *
 * @param entityId          目标实体网络 ID
 * @param active            true=应用高度覆盖；false=撤销覆盖
 * @param targetHeight      目标高度（active=true 时有意义）
 * @param keepTop           是否保持顶部不动
 * @param smoothSeconds     平滑过渡秒数
 */
data class EntityHeightOverridePayload(
    val entityId: Int,
    val active: Boolean,
    val targetHeight: Float,
    val keepTop: Boolean,
    val smoothSeconds: Float,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<EntityHeightOverridePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "entity_height_override"))

        /**
         * The order of the pairs here is the wire format (int, bool, float, bool, float), and the
         * decoded values reach the constructor in that same order. Reordering the pairs or the
         * constructor parameters without changing the other breaks decoding.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, EntityHeightOverridePayload> =
            StreamCodec.composite(
                ByteBufCodecs.INT, EntityHeightOverridePayload::entityId,
                ByteBufCodecs.BOOL, EntityHeightOverridePayload::active,
                ByteBufCodecs.FLOAT, EntityHeightOverridePayload::targetHeight,
                ByteBufCodecs.BOOL, EntityHeightOverridePayload::keepTop,
                ByteBufCodecs.FLOAT, EntityHeightOverridePayload::smoothSeconds,
                ::EntityHeightOverridePayload,
            )

        @JvmStatic
        fun handleInClient(payload: EntityHeightOverridePayload, context: IPayloadContext) {
            // The work is queued to run on the game thread rather than the network thread, so the
            // entity lookup and height change happen on the thread that owns the level.
            context.enqueueWork {
                val level = context.player().level()
                // If the id is unknown on this client or the entity is not a LivingEntity, the
                // packet is dropped without any effect or error.
                val target = level.getEntity(payload.entityId) as? LivingEntity ?: return@enqueueWork
                // When active is false, targetHeight, keepTop and smoothSeconds are ignored, so
                // clear packets may carry any values in those fields.
                if (payload.active) {
                    EntityHeightOverride.applyRemote(target, payload.targetHeight, payload.keepTop, payload.smoothSeconds)
                } else {
                    EntityHeightOverride.clearRemote(target)
                }
            }
        }

        /**
         * 把覆盖状态发给追踪该实体的所有客户端（含自身）。
         */
        @JvmStatic
        fun sendToTracking(
            entity: LivingEntity,
            active: Boolean,
            targetHeight: Float,
            keepTop: Boolean,
            smoothSeconds: Float
        ) {
            // entity.id is the runtime network id, not a persistent UUID, so the receiving client
            // can resolve it only while it still tracks that entity.
            val payload = EntityHeightOverridePayload(entity.id, active, targetHeight, keepTop, smoothSeconds)
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
        }
    }
}
