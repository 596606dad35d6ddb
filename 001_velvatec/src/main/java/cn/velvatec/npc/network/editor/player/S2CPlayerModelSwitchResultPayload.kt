/*
 * Returns the outcome of a player model switch from the server to the client. The payload holds
 * the entity id, an ok flag, a message and the model index as a string, and it is encoded in that
 * order. On the client main thread, handle passes the payload to whichever editor screen is open.
 * Then, if the message is not blank, it shows the local player a translated chat line that uses
 * the model index as its argument.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import io.netty.buffer.ByteBuf

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 玩家模型切换请求的应答包。
 * 服务端执行模型切换后返回结果，供编辑器更新，消息非空时发给本地玩家。
 */
data class S2CPlayerModelSwitchResultPayload(
    val entityId: Int,
    val ok: Boolean,
    val message: String,
    val modelIndex: String,
) : CustomPacketPayload
{
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object
    {
        val TYPE: CustomPacketPayload.Type<S2CPlayerModelSwitchResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/model_switch_result"))

        // Fields are written and read in the same order, with modelIndex last; a new field must go
        // in the same position in both encode and decode.
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CPlayerModelSwitchResultPayload> = object: StreamCodec<ByteBuf, S2CPlayerModelSwitchResultPayload>
        {
            override fun encode(buf: ByteBuf, value: S2CPlayerModelSwitchResultPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.modelIndex)
            }

            override fun decode(buf: ByteBuf): S2CPlayerModelSwitchResultPayload {
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                val ok = ByteBufCodecs.BOOL.decode(buf)
                val message = ByteBufCodecs.STRING_UTF8.decode(buf)
                val modelIndex = ByteBufCodecs.STRING_UTF8.decode(buf)
                return S2CPlayerModelSwitchResultPayload(entityId, ok, message, modelIndex)
            }
        }

        // Copies the four fields of the service result one-to-one.
        fun from(result: PlayerBasicEditorService.ModelSwitchResult): S2CPlayerModelSwitchResultPayload {
            return S2CPlayerModelSwitchResultPayload(result.entityId, result.ok, result.message, result.modelIndex)
        }

        fun handle(payload: S2CPlayerModelSwitchResultPayload, context: IPayloadContext) {
            context.enqueueWork {
                val screen = Minecraft.getInstance().screen
                // This is an else-if chain, so if the screen matches NpcBasicEditorScreen, the
                // workspace shell branch is never tried.
                if (screen is NpcBasicEditorScreen) {
                    screen.applyPlayerModelSwitchResult(payload)
                } else if (screen is DbeWorkspaceTypedShellScreen) {
                    screen.acceptPlayerModelSwitchResult(payload)
                }
                // This runs whether or not ok is true. A message that is empty or only whitespace
                // produces no chat line.
                if (payload.message.isNotBlank()) {
                    // The message is used as a translation key with modelIndex as its only
                    // argument. Nothing is sent when there is no local player.
                    Minecraft.getInstance().player?.sendSystemMessage(Component.translatable(payload.message, payload.modelIndex))
                }
            }
        }
    }
}
