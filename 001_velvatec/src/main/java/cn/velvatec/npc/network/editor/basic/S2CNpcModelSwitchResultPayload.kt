/*
 * Carries the server's answer to an NPC model switch to the client and acts on it there. The codec
 * writes entity id, success flag, message and model index in a fixed order. from() builds the
 * payload from the editor service's result. handle() passes it to whichever supported editor
 * screen is open, then echoes any non-blank message to chat.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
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

data class S2CNpcModelSwitchResultPayload(
    val entityId: Int,
    val ok: Boolean,
    val message: String,
    val modelIndex: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CNpcModelSwitchResultPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/model_switch_result"),
        )

        /**
         * Decode reads the fields in exactly the order encode writes them, so reordering or adding
         * a field on one side only makes every later field misread.
         */
        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2CNpcModelSwitchResultPayload> {
            override fun encode(buf: ByteBuf, value: S2CNpcModelSwitchResultPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.modelIndex)
            }

            override fun decode(buf: ByteBuf): S2CNpcModelSwitchResultPayload = S2CNpcModelSwitchResultPayload(
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
            )
        }

        fun from(result: NpcBasicEditorService.ModelSwitchResult): S2CNpcModelSwitchResultPayload =
            S2CNpcModelSwitchResultPayload(result.entityId, result.ok, result.message, result.modelIndex)

        fun handle(payload: S2CNpcModelSwitchResultPayload, context: IPayloadContext) {
            // Work is deferred to the client main thread because it reads the current screen and
            // the local player.
            context.enqueueWork {
                val screen = Minecraft.getInstance().screen
                // If neither editor screen is open, no screen gets the result, but the message
                // below is still shown.
                if (screen is NpcBasicEditorScreen) {
                    screen.applyNpcModelSwitchResult(payload)
                } else if (screen is DbeWorkspaceTypedShellScreen) {
                    screen.acceptNpcModelSwitchResult(payload)
                }
                // Blank messages are skipped, and the safe call sends nothing while no local
                // player exists.
                if (payload.message.isNotBlank()) {
                    Minecraft.getInstance().player?.sendSystemMessage(Component.literal(payload.message))
                }
            }
        }
    }
}
