/*
 * Asks the server to delete one entity, identified only by its ID. A separate codec handles the
 * plain ByteBuf wire format. The handler queues the work onto the server main thread.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 客户端请求服务端删除指定实体。
 */
data class C2SDeleteNpcPayload(
    /** 需要删除的目标实体 ID。 */
    val entityId: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SDeleteNpcPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/delete")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SDeleteNpcPayload> =
            C2SDeleteNpcPayloadStreamCodec()

        fun handle(payload: C2SDeleteNpcPayload, context: IPayloadContext) {
            // Payload and context go to the service unchanged; this handler does not inspect the
            // sender itself.
            context.enqueueWork { NpcBasicEditorService.handleDelete(payload, context) }
        }
    }
}
