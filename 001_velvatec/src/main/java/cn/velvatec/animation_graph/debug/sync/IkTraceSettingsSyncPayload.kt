/*
 * Applies an IK trace up/down debug override to one entity's animation controller, sent from
 * client to server. sendToServer builds the payload, and the codec writes the two floats only when
 * both are present. handleInServer checks that the sender is the target itself or has permission
 * level 2 or higher, then sets or clears the override. Since both values share one flag, a payload
 * carrying only one value acts as a clear.
 */
package cn.velvatec.animation_graph.debug.sync

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

/**
 * traceUp and traceDown are used only as a pair; a null in either means clear.
 */
data class IkTraceSettingsSyncPayload(
    val entityId: Int,
    val traceUp: Float?,
    val traceDown: Float?
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<IkTraceSettingsSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe", "ik_trace_settings_sync")
        )

        /**
         * Layout: entity id as a VarInt, a presence flag, then traceUp and traceDown as floats
         * only when the flag is true.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IkTraceSettingsSyncPayload> =
            StreamCodec.of(
                { buffer, payload ->
                    buffer.writeVarInt(payload.entityId)
                    // Example: (7, 1.5f, null) is written as VarInt 7 and false. It decodes as (7,
                    // null, null), so the server clears the override and 1.5 is lost.
                    val hasValues = payload.traceUp != null && payload.traceDown != null
                    buffer.writeBoolean(hasValues)
                    if (hasValues) {
                        buffer.writeFloat(payload.traceUp!!)
                        buffer.writeFloat(payload.traceDown!!)
                    }
                },
                { buffer ->
                    val entityId = buffer.readVarInt()
                    val hasValues = buffer.readBoolean()
                    // Both reads depend on the same flag, so decoded values are either both set or
                    // both null, never mixed.
                    val traceUp = if (hasValues) buffer.readFloat() else null
                    val traceDown = if (hasValues) buffer.readFloat() else null
                    IkTraceSettingsSyncPayload(entityId, traceUp, traceDown)
                }
            )

        /**
         * 处理来自客户端的 IK Trace 参数同步
         *
         * - 两个值都非空：设置覆盖
         * - 任一值为 null：清除覆盖
         */
        @JvmStatic
        fun handleInServer(payload: IkTraceSettingsSyncPayload, context: net.neoforged.neoforge.network.handling.IPayloadContext) {
            context.enqueueWork {
                val sender = context.player()
                val level = sender.level() ?: return@enqueueWork
                // An unknown entity id ends the queued work with no log.
                val targetEntity = level.getEntity(payload.entityId) ?: return@enqueueWork

                val isOwner = targetEntity == sender || targetEntity.id == sender.id
                val isOp = sender.hasPermissions(2)

                if (!isOwner && !isOp) {
                    DbeCore.LOGGER.warn(
                        "玩家 {} 试图修改实体 {} 的 IK Trace 参数，但无权限",
                        sender.name.string,
                        payload.entityId
                    )
                    return@enqueueWork
                }

                val animatable = targetEntity as? AnimationAnimatable<*> ?: return@enqueueWork
                val controller = animatable.animController

                // The !! calls below rely on this test. On a decoded payload it is false exactly
                // when the flag was false.
                val hasValues = payload.traceUp != null && payload.traceDown != null
                if (hasValues) {
                    controller.setIkTraceDebugOverride(payload.traceUp!!, payload.traceDown!!)
                    DbeCore.LOGGER.debug(
                        "服务端设置 IK Trace 覆盖: entity={}, traceUp={}, traceDown={}",
                        payload.entityId,
                        payload.traceUp,
                        payload.traceDown
                    )
                } else {
                    controller.clearIkTraceDebugOverride()
                    DbeCore.LOGGER.debug("服务端清除 IK Trace 覆盖: entity={}", payload.entityId)
                }
            }.exceptionally {
                // Logs exceptions from the queued work and returns null, so the future completes
                // normally.
                DbeCore.LOGGER.error("处理 IkTraceSettingsSyncPayload 失败", it)
                null
            }
        }

        /**
         * 向服务端发送 IK Trace 参数同步
         */
        @JvmStatic
        fun sendToServer(entityId: Int, traceUp: Float?, traceDown: Float?) {
            PacketDistributor.sendToServer(IkTraceSettingsSyncPayload(entityId, traceUp, traceDown))
        }
    }
}
