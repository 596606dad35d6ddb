/*
 * Carries an NPC entity id and an ordered list of StateTree strings from client to server, where
 * saving them is left to NpcBindingEditorService. STREAM_CODEC writes a VarInt id, a VarInt count,
 * then each string in list order, and decode must read them back in exactly that sequence. handle
 * does no work on the payload itself; it only queues the service call through the context.
 */
package cn.velvatec.npc.network.editor.binding

import cn.velvatec.npc.server.editor.NpcBindingEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** 客户端请求把 StateTree 列表保存为服务端 NPC 持久化绑定。 */
public data class C2SUpdateNpcStateTreeBindingsPayload(val entityId: Int, val stateTrees: List<String>) : CustomPacketPayload {
    /** 返回 C2SUpdateNpcStateTreeBindingsPayload 使用的网络包类型。 */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /** 定义网络包序列化与反序列化格式。 */
    public companion object {
        /** 保存 StateTree 绑定请求的网络包类型。 */
        public val TYPE: CustomPacketPayload.Type<C2SUpdateNpcStateTreeBindingsPayload> = CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/update_state_trees"))

        /** 序列化 entityId 与 StateTree 字符串列表。 */
        public val STREAM_CODEC: StreamCodec<ByteBuf, C2SUpdateNpcStateTreeBindingsPayload> = object : StreamCodec<ByteBuf, C2SUpdateNpcStateTreeBindingsPayload> {
            // The writes below define the wire layout: id, then count, then strings; decode reads
            // in the same order, so changing one side breaks the other.
            override fun encode(buf: ByteBuf, value: C2SUpdateNpcStateTreeBindingsPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                // The count prefix tells decode how many strings follow; an empty list writes 0
                // and no strings.
                ByteBufCodecs.VAR_INT.encode(buf, value.stateTrees.size)
                value.stateTrees.forEach { ByteBufCodecs.STRING_UTF8.encode(buf, it) }
            }

            // Kotlin evaluates arguments left to right, so the id is read before the count. A
            // negative count is clamped to 0: a count of -3 gives the range 0 until 0, so no
            // strings are read and the list is empty.
            override fun decode(buf: ByteBuf): C2SUpdateNpcStateTreeBindingsPayload = C2SUpdateNpcStateTreeBindingsPayload(ByteBufCodecs.VAR_INT.decode(buf), (0 until ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)).map { ByteBufCodecs.STRING_UTF8.decode(buf) })
        }

        /** 处理服务端收到的 StateTree 绑定保存请求。 */
        public fun handle(payload: C2SUpdateNpcStateTreeBindingsPayload, context: IPayloadContext) {
            // enqueueWork defers the service call to the server main thread instead of running it
            // on the network thread.
            context.enqueueWork { NpcBindingEditorService.handleStateTrees(payload, context) }
        }
    }
}
