/*
 * Carries a client request to save an animation graph's blend space list, sent as a single JSON
 * string, for an NPC entity and blueprint within a named pack. The codec writes entityId as a
 * VarInt, then blueprintName, blendSpacesJson and packId, and decode reads them in that order. On
 * the server, handle queues the work and ignores senders that are not server players. It saves
 * inside the packId scope, rewrites the save result, and sends that result back to the same player
 * as an edit result payload.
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
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 保存 BlendSpace 列表的请求体。
 */
data class C2SSaveNpcAnimationGraphBlendSpacesPayload(
    val entityId: Int,
    val blueprintName: String,
    val blendSpacesJson: String,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
    companion object {
        /** payload type 标识符。 */
        val TYPE = CustomPacketPayload.Type<C2SSaveNpcAnimationGraphBlendSpacesPayload>(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/save_animation_graph_blend_spaces"))
        /** StreamCodec 定义客户端与服务端之间的序列化与反序列化逻辑。 */
        val STREAM_CODEC = object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveNpcAnimationGraphBlendSpacesPayload> {
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveNpcAnimationGraphBlendSpacesPayload) {
                // Encode and decode must list the four fields in the same order. The JSON is
                // carried as plain text and is not parsed here.
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                writeText(buf, value.blueprintName)
                writeText(buf, value.blendSpacesJson)
                writeText(buf, value.packId)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveNpcAnimationGraphBlendSpacesPayload {
                return C2SSaveNpcAnimationGraphBlendSpacesPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    blueprintName = readText(buf),
                    blendSpacesJson = readText(buf),
                    packId = readText(buf),
                )
            }
        }

        /** 服务端处理方法，由网络层在收到 payload 后调用。 */
        fun handle(payload: C2SSaveNpcAnimationGraphBlendSpacesPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Without a ServerPlayer, nothing is saved and no result is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationGraphFileStore.withPack(payload.packId) {
                    // 保留前 11 个字段，第 12 个标志置为 true，并写入 packId
                    NpcAnimationGraphAuthoringService.saveBlendSpaces(player, payload).let {
                        // copy receives every argument by position, so the field order of the
                        // result type decides which values land in which slots. Inserting or
                        // reordering its fields would shift these values without any error.
                        it.copy(
                            it.component1(), it.component2(), it.component3(), it.component4(),
                            it.component5(), it.component6(), it.component7(), it.component8(),
                            it.component9(), it.component10(), it.component11(),
                            true, payload.packId,
                        )
                    }
                }
                // The reply goes out only after the save inside the pack scope has returned. It
                // carries the packId from the request.
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
        }
    }
}
