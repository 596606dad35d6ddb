/*
 * Lets a client switch NPC search debugging on or off for itself on the server. The payload is a
 * single boolean written as one byte. The handler resolves the sending player and passes that
 * player and the flag to NpcSearchDebug.setEnabled inside enqueueWork.
 */
package cn.velvatec.npc.network.debug

import cn.velvatec.npc.ai.searching.debug.NpcSearchDebug

import io.netty.buffer.ByteBuf

import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 客户端 -> 服务端：搜索调试开关
 */
data class C2SSetNpcSearchDebugPayload(
    val enabled: Boolean,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSetNpcSearchDebugPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "debug/search_toggle"))

        val STREAM_CODEC =
            object : StreamCodec<ByteBuf, C2SSetNpcSearchDebugPayload> {
                override fun encode(buf: ByteBuf, value: C2SSetNpcSearchDebugPayload) {
                    ByteBufCodecs.BOOL.encode(buf, value.enabled)
                }

                override fun decode(buf: ByteBuf): C2SSetNpcSearchDebugPayload {
                    return C2SSetNpcSearchDebugPayload(ByteBufCodecs.BOOL.decode(buf))
                }
            }

        fun handle(payload: C2SSetNpcSearchDebugPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a ServerPlayer has no server-side player to attach the
                // setting to, so the request is silently ignored.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcSearchDebug.setEnabled(player, payload.enabled)
            }
        }
    }
}
