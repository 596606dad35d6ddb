/*
 * Asks the server to load a named preset into the sending player, or export one from them, through
 * PlayerPresetRuntime, and reports the outcome in chat. The codec writes the pack string before
 * the export flag, so both sides must read them in that order.
 */
package cn.velvatec.pack

import io.netty.buffer.ByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class LoadPlayerPresetPayload(val pack: String, val export: Boolean = false) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<LoadPlayerPresetPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<LoadPlayerPresetPayload> =
            CustomPacketPayload.Type(ResourceLocation.parse("dbe_npc:load_player_preset"))
        val STREAM_CODEC: StreamCodec<ByteBuf, LoadPlayerPresetPayload> =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8,
                LoadPlayerPresetPayload::pack,
                ByteBufCodecs.BOOL,
                LoadPlayerPresetPayload::export,
                ::LoadPlayerPresetPayload,
            )

        fun handle(payload: LoadPlayerPresetPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Only a server player is acted on; any other context player ends the job
                // silently.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The Chinese words for export and load, shared by the success and failure
                // messages.
                val verb = if (payload.export) "导出" else "加载"
                // runCatching turns any exception from load or export into a failure message
                // carrying the exception's text, so the error does not escape the queued job.
                val message = runCatching {
                    if (payload.export) PlayerPresetRuntime.export(player, payload.pack) else PlayerPresetRuntime.load(player, payload.pack)
                }.fold(
                    onSuccess = { "已${verb}预设：${payload.pack}" },
                    onFailure = { "${verb}预设失败：${it.message}" },
                )
                player.sendSystemMessage(Component.literal(message))
            }
        }
    }
}
