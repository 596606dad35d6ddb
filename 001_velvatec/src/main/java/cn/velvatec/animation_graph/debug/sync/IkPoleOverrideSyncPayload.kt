/*
 * Applies an IK pole-target debug override for one node of one entity, sent from client to server.
 * The client calls sendToServer. The codec writes the entity id, the node id and an optional
 * position. handleInServer decodes the payload, checks that the sender may edit the target, then
 * sets the override if a position is present and clears it if the position is null.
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

/**
 * position is also the command: non-null sets the override for nodeId and null clears it.
 */
data class IkPoleOverrideSyncPayload(
    val entityId: Int,
    val nodeId: String,
    val position: Vec3?
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<IkPoleOverrideSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe", "ik_pole_override_sync")
        )

        /**
         * Wire layout, read back in the same order: entity id as a VarInt, node id as a UTF
         * string, a presence flag, then x, y and z as doubles only when the flag is true.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IkPoleOverrideSyncPayload> =
            StreamCodec.of(
                { buffer, payload ->
                    buffer.writeVarInt(payload.entityId)
                    buffer.writeUtf(payload.nodeId)
                    // The flag tells the decoder whether three doubles follow, so a clear costs
                    // one byte instead of twenty-four.
                    buffer.writeBoolean(payload.position != null)
                    payload.position?.let { pos ->
                        buffer.writeDouble(pos.x)
                        buffer.writeDouble(pos.y)
                        buffer.writeDouble(pos.z)
                    }
                },
                { buffer ->
                    val entityId = buffer.readVarInt()
                    val nodeId = buffer.readUtf()
                    val hasPosition = buffer.readBoolean()
                    val position = if (hasPosition) {
                        Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
                    } else {
                        null
                    }
                    IkPoleOverrideSyncPayload(entityId, nodeId, position)
                }
            )

        /**
         * 处理来自客户端的 IK 极向目标覆盖同步
         *
         * - [position] 非空：设置指定实体上节点级极向目标覆盖
         * - [position] 为 null：清除节点级覆盖
         */
        @JvmStatic
        fun handleInServer(payload: IkPoleOverrideSyncPayload, context: net.neoforged.neoforge.network.handling.IPayloadContext) {
            // The block is queued to run on the main thread rather than in the network handler, so
            // the entity lookup and controller change happen where the level is owned.
            context.enqueueWork {
                val sender = context.player()
                val level = sender.level() ?: return@enqueueWork
                // An id with no entity in the sender's level ends the work with no log.
                val targetEntity = level.getEntity(payload.entityId) ?: return@enqueueWork

                // 权限校验：只有实体所有者或 OP 可以修改
                val isOwner = targetEntity == sender || targetEntity.id == sender.id
                val isOp = sender.hasPermissions(2)

                if (!isOwner && !isOp) {
                    DbeCore.LOGGER.warn(
                        "玩家 {} 试图修改实体 {} 的 IK 极向目标覆盖，但无权限",
                        sender.name.string,
                        payload.entityId
                    )
                    return@enqueueWork
                }

                // Targets that are not AnimationAnimatable are skipped with no log.
                val animatable = targetEntity as? AnimationAnimatable<*> ?: return@enqueueWork
                val controller = animatable.animController

                if (payload.position != null) {
                    controller.setIKPoleTargetDebugOverride(payload.nodeId, payload.position)
                    DbeCore.LOGGER.debug(
                        "服务端设置 IK 极向目标覆盖 (component): entity={}, node={}, pos={}",
                        payload.entityId,
                        payload.nodeId,
                        payload.position
                    )
                } else {
                    controller.clearIKPoleTargetDebugOverride(payload.nodeId)
                    DbeCore.LOGGER.debug(
                        "服务端清除 IK 极向目标覆盖: entity={}, node={}",
                        payload.entityId,
                        payload.nodeId
                    )
                }
            }.exceptionally {
                DbeCore.LOGGER.error("处理 IkPoleOverrideSyncPayload 失败", it)
                null
            }
        }

        /**
         * 向服务端发送 IK 极向目标覆盖同步（客户端方法）
         */
        @JvmStatic
        fun sendToServer(entityId: Int, nodeId: String, position: Vec3?) {
            val payload = IkPoleOverrideSyncPayload(entityId, nodeId, position)
            PacketDistributor.sendToServer(payload)
        }
    }
}
