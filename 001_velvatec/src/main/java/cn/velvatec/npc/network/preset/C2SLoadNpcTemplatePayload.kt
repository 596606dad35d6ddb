/*
 * Handles a client request to spawn an NPC from a stored template, optionally at a given block,
 * and reports the result. The codec writes the template id, then the nullable block position
 * through encodeBlockPos, then the request id, and decode reads them back in that order. On the
 * server's main thread, the handler turns the block into a world position and passes it to
 * NpcLocalFileService.loadAt. It always answers the same player through sendOperationResult, with
 * either a success text or the error text.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.server.preset.NpcLocalFileService
import io.netty.buffer.ByteBuf
import net.minecraft.core.BlockPos
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SLoadNpcTemplatePayload(
    val templateId: String,
    val spawnPos: BlockPos?,
    val requestId: Long
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SLoadNpcTemplatePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/load"))
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SLoadNpcTemplatePayload> = object : StreamCodec<ByteBuf, C2SLoadNpcTemplatePayload> {
            override fun encode(buf: ByteBuf, value: C2SLoadNpcTemplatePayload) {
                // STRING_UTF8 applies Minecraft's default maximum string length, not the 1024 cap
                // that the delete payload passes to encodeBoundedString.
                ByteBufCodecs.STRING_UTF8.encode(buf, value.templateId)
                // Whatever encodeBlockPos writes for a null or present position must be read by
                // decodeBlockPos at this same point in decode.
                encodeBlockPos(buf, value.spawnPos)
                buf.writeLong(value.requestId)
            }

            override fun decode(buf: ByteBuf): C2SLoadNpcTemplatePayload =
                C2SLoadNpcTemplatePayload(
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    decodeBlockPos(buf),
                    buf.readLong()
                )
        }

        fun handle(payload: C2SLoadNpcTemplatePayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Horizontally centered on the block, standing on its bottom face
                val spawnPosition = payload.spawnPos
                    ?.let { Vec3(it.x + 0.5, it.y.toDouble(), it.z + 0.5) }
                // Any exception from loading becomes a failure reply that carries its message, or
                // its class name when there is no message.
                val result = runCatching {
                    NpcLocalFileService.loadAt(player, payload.templateId, spawnPosition)
                }
                sendOperationResult(
                    player,
                    result.fold(
                        onSuccess = { loaded -> "已生成 NPC：${loaded.id} -> ${loaded.npc.name.string}" },
                        onFailure = { error -> error.message ?: error.javaClass.simpleName }
                    ),
                    ok = result.isSuccess,
                    requestId = payload.requestId
                )
            }
        }
    }
}
