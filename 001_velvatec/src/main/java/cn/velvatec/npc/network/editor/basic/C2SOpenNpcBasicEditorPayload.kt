/*
 * Carries a player's request to open the basic NPC editor for one entity. STREAM_CODEC writes the
 * entity id as one VarInt and reads it back on the server. The handler then schedules work on the
 * main thread, which resolves the sending ServerPlayer and calls NpcBasicEditorService.openEditor
 * with that id.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * C2S 打开编辑器请求包: 玩家 -> 服务端
 */
class C2SOpenNpcBasicEditorPayload(val entityId: Int) : CustomPacketPayload {
    /** 告诉 Minecraft 这个包的身份，用于在网络上多路复用不同类型的数据包。 */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> {
        return TYPE
    }

    companion object {
        /**
         * The namespaced id dbe_npc:editor/open_request must differ from every other payload id so
         * the receiver can tell the packet types apart.
         */
        val TYPE: CustomPacketPayload.Type<C2SOpenNpcBasicEditorPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath(
                "dbe_npc",
                "editor/open_request"
            )
        )

        /**
         * 负责在网络中把数据转成字节以及从字节转回数据。
         * [RegistryFriendlyByteBuf]：专门用于处理物品、方块等 Minecraft 游戏原生对象的高级网络读写器。
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenNpcBasicEditorPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SOpenNpcBasicEditorPayload> {
                override fun decode(buffer: RegistryFriendlyByteBuf): C2SOpenNpcBasicEditorPayload {
                    // A VarInt spends one byte per seven bits of value, so an id of 300 takes two
                    // bytes instead of four.
                    val entityId = ByteBufCodecs.VAR_INT.decode(buffer)
                    return C2SOpenNpcBasicEditorPayload(entityId)
                }

                override fun encode(buffer: RegistryFriendlyByteBuf, value: C2SOpenNpcBasicEditorPayload) {
                    ByteBufCodecs.VAR_INT.encode(buffer, value.entityId)
                }
            }

        /**
         * [net.neoforged.neoforge.network.handling.IPayloadHandler]
         * 当数据包到达服务端的主线程后，执行打开编辑器的逻辑。
         */
        fun handle(payload: C2SOpenNpcBasicEditorPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the task ends with no effect and no reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcBasicEditorService.openEditor(player, payload.entityId)
            }
        }
    }
}
