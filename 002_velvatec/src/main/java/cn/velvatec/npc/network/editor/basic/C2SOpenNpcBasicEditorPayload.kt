/*
 * Asks the server to open the basic editor for one entity. Unlike the delete payload, this is a
 * plain class, so it has no generated equals or copy. The handler runs on the server main thread
 * and passes the sending player and the entity ID to NpcBasicEditorService.openEditor.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 客户端请求服务端打开基础编辑器。
 */
class C2SOpenNpcBasicEditorPayload(
    /** 需要编辑的目标实体 ID。 */
    val entityId: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SOpenNpcBasicEditorPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/open_request")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenNpcBasicEditorPayload> =
            C2SOpenNpcBasicEditorPayloadStreamCodec()

        fun handle(payload: C2SOpenNpcBasicEditorPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the request is dropped with no reply;
                // return@enqueueWork leaves only the lambda.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcBasicEditorService.openEditor(player, payload.entityId)
            }
        }
    }
}
