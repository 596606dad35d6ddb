/*
 * Tells the client to open the copy wand screen, carrying the target entity id, an optional spawn
 * position, a suggested id and the available templates. The codec writes these four fields in
 * declaration order, using the shared block position and template list helpers. handle replaces
 * the current screen with a new copy wand screen built from the payload.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.ui.npc.NpcCopyWandScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: opens the copy wand screen. targetEntityId is the NPC the wand was used on, or
 * -1 when it was used on a block; spawnPos is where a loaded template is placed, or null.
 */
data class S2COpenNpcCopyWandScreenPayload(
    val targetEntityId: Int,
    val spawnPos: BlockPos?,
    val suggestedId: String,
    val templates: List<NpcTemplateOptionPayload>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2COpenNpcCopyWandScreenPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/open_copy_wand")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2COpenNpcCopyWandScreenPayload> {
            override fun encode(buf: ByteBuf, value: S2COpenNpcCopyWandScreenPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.targetEntityId)
                // spawnPos may be null, so the block position helper has to encode the null case
                // itself; decodeBlockPos reads it back at the same position.
                encodeBlockPos(buf, value.spawnPos)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.suggestedId)
                // Templates use the same list helpers as the template operation result, so both
                // payloads share one entry layout.
                encodeTemplateList(buf, value.templates)
            }

            override fun decode(buf: ByteBuf): S2COpenNpcCopyWandScreenPayload =
                S2COpenNpcCopyWandScreenPayload(
                    targetEntityId = ByteBufCodecs.VAR_INT.decode(buf),
                    spawnPos = decodeBlockPos(buf),
                    suggestedId = ByteBufCodecs.STRING_UTF8.decode(buf),
                    templates = decodeTemplateList(buf),
                )
        }

        fun handle(payload: S2COpenNpcCopyWandScreenPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Runs on the client main thread and replaces whichever screen is open, without
                // checking what it was.
                Minecraft.getInstance().setScreen(NpcCopyWandScreen(payload))
            }
        }
    }
}
