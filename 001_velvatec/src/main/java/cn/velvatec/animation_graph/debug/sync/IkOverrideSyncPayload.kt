/*
 * Carries a client request to set or clear a debug IK override on one node of an entity's
 * animation controller, where a null position means clear. sendToServer builds and sends the
 * payload from the client. STREAM_CODEC encodes the fields with a presence flag in front of the
 * optional position. handleInServer then resolves the entity in the sender's level, checks
 * permission, and applies or removes the override on the server thread.
 */
package cn.velvatec.animation_graph.debug.sync

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class IkOverrideSyncPayload(
    val entityId: Int,
    val nodeId: String,
    val position: Vec3?
) : CustomPacketPayload
{
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<IkOverrideSyncPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "ik_override_sync"))

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IkOverrideSyncPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeVarInt(payload.entityId)
                    buf.writeUtf(payload.nodeId)
                    // The flag tells the decoder whether three doubles follow, so a cleared
                    // override costs one byte instead of twenty-four; write and read order must
                    // stay identical.
                    buf.writeBoolean(payload.position != null)
                    payload.position?.let { pos ->
                        buf.writeDouble(pos.x)
                        buf.writeDouble(pos.y)
                        buf.writeDouble(pos.z)
                    }
                },
                { buf ->
                    val entityId = buf.readVarInt()
                    val nodeId = buf.readUtf()
                    val hasPosition = buf.readBoolean()
                    // Only consume the x, y, z doubles when the flag was true, otherwise the
                    // stream would be misaligned.
                    val position = if (hasPosition) {
                        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                    } else null

                    IkOverrideSyncPayload(entityId, nodeId, position)
                }
            )

        /**
         * 在服务端侧处理 IK 覆盖同步包
         *
         * @param payload 同步包数据
         * @param context 网络上下文
         */
        @JvmStatic
        fun handleInServer(payload: IkOverrideSyncPayload, context: IPayloadContext) {
            context.enqueueWork({
                val sender = context.player()
                val level = sender.level() ?: return@enqueueWork
                // An entity id that is unknown in the sender's level makes the request a silent
                // no-op.
                val entity = level.getEntity(payload.entityId) ?: return@enqueueWork

                // 权限检查：允许本人操作，OP (等级 2+) 放行
                val isOwner = entity === sender || entity.id == sender.id
                val isOp = sender.hasPermissions(2)
                if (!isOwner && !isOp) {
                    DbeCore.LOGGER.warn(
                        "玩家 {} 试图修改实体 {} 的 IK 覆盖，但无权限",
                        sender.name.string,
                        payload.entityId
                    )
                    return@enqueueWork
                }

                // Entities that are not AnimationAnimatable have no animation controller, so the
                // request is dropped without logging.
                val animatable = entity as? AnimationAnimatable<*> ?: return@enqueueWork
                val animController = animatable.animController

                // A non-null position sets or replaces the override for that node; null removes
                // it.
                if (payload.position != null) {
                    animController.setIKDebugOverride(payload.nodeId, payload.position)
                    DbeCore.LOGGER.debug(
                        "服务端设置 IK 覆盖 (component): entity={}, node={}, pos={}",
                        payload.entityId, payload.nodeId, payload.position
                    )
                } else {
                    animController.clearIKDebugOverride(payload.nodeId)
                    DbeCore.LOGGER.debug(
                        "服务端清除 IK 覆盖: entity={}, node={}",
                        payload.entityId, payload.nodeId
                    )
                }
            }).exceptionally {
                DbeCore.LOGGER.error("处理 IkOverrideSyncPayload 失败", it)
                null
            }
        }

        /**
         * 发送 IK 覆盖同步包到服务端 (仅在客户端调用)
         *
         * @param entityId 目标实体 ID
         * @param nodeId IK 节点 ID
         * @param position 目标位置，null 表示清除覆盖
         */
        @JvmStatic
        fun sendToServer(entityId: Int, nodeId: String, position: Vec3?) {
            // Sending goes from client to server, so this must only be called on the client side.
            val payload = IkOverrideSyncPayload(entityId, nodeId, position)
            PacketDistributor.sendToServer(payload)
        }
    }
}
