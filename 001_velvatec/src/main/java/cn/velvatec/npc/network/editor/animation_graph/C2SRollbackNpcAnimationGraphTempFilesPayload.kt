/*
 * Carries a client request to roll back the temporary animation graph files for an NPC entity and
 * an owning graph, within a named pack. The codec writes entityId as a VarInt, then ownerGraphId
 * and packId, and decode reads them back in that same order. On the server, handle queues the
 * work, ignores senders that are not server players, and runs the rollback inside the scope given
 * by packId. It sends no reply.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 回滚动画图临时文件的请求体。
 */
data class C2SRollbackNpcAnimationGraphTempFilesPayload(
    val entityId: Int,
    val ownerGraphId: String,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
    companion object {
        /** payload type 标识符。 */
        val TYPE = CustomPacketPayload.Type<C2SRollbackNpcAnimationGraphTempFilesPayload>(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/rollback_animation_graph_temp_files"))
        /** StreamCodec 定义客户端与服务端之间的序列化与反序列化逻辑。 */
        val STREAM_CODEC = object : StreamCodec<RegistryFriendlyByteBuf, C2SRollbackNpcAnimationGraphTempFilesPayload> {
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SRollbackNpcAnimationGraphTempFilesPayload) {
                // Encode and decode must list the fields in the same order (entityId,
                // ownerGraphId, packId). Reordering one side shifts every later read.
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                writeText(buf, value.ownerGraphId)
                writeText(buf, value.packId)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): C2SRollbackNpcAnimationGraphTempFilesPayload {
                return C2SRollbackNpcAnimationGraphTempFilesPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    ownerGraphId = readText(buf),
                    packId = readText(buf),
                )
            }
        }

        /** 服务端处理方法，由网络层在收到 payload 后调用。 */
        fun handle(payload: C2SRollbackNpcAnimationGraphTempFilesPayload, context: IPayloadContext) {
            // enqueueWork defers the body, so the rollback and its file access run on the main
            // game thread.
            context.enqueueWork {
                // A sender that is not a ServerPlayer ends the task quietly, and no rollback
                // happens.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The "default" pack applies only when a payload is built without a packId. A
                // decoded payload always carries the value that was sent.
                AnimationGraphFileStore.withPack(payload.packId) {
                    NpcAnimationGraphAuthoringService.rollbackTemporaryFiles(player, payload)
                }
            }
        }
    }
}
