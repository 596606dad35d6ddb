package cn.velvatec.npc.network.preset

import cn.velvatec.ui.npc.NpcCopyWandScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: the outcome of a template operation, with the template list as it stands
 * afterwards. templatesValid is false when listing the templates failed, so an empty list can be
 * told apart from having no templates.
 */
data class S2CNpcTemplateOperationResultPayload(
    val ok: Boolean,
    val message: String,
    val templates: List<NpcTemplateOptionPayload>,
    val requestId: Long = 0L,
    val templatesValid: Boolean = true,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CNpcTemplateOperationResultPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/result")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2CNpcTemplateOperationResultPayload> {
            // Fields are written in the order decode reads them. requestId and templatesValid come
            // after the variable-length template list, so that list has to be read in full before
            // them.
            override fun encode(buf: ByteBuf, value: S2CNpcTemplateOperationResultPayload) {
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
                encodeTemplateList(buf, value.templates)
                buf.writeLong(value.requestId)
                ByteBufCodecs.BOOL.encode(buf, value.templatesValid)
            }

            override fun decode(buf: ByteBuf): S2CNpcTemplateOperationResultPayload =
                S2CNpcTemplateOperationResultPayload(
                    ok = ByteBufCodecs.BOOL.decode(buf),
                    message = ByteBufCodecs.STRING_UTF8.decode(buf),
                    templates = decodeTemplateList(buf),
                    requestId = buf.readLong(),
                    templatesValid = ByteBufCodecs.BOOL.decode(buf),
                )
        }

        /**
         * Goes to the open copy wand screen or workspace shell on the client main thread; with any
         * other screen the result is dropped.
         */
        fun handle(payload: S2CNpcTemplateOperationResultPayload, context: IPayloadContext) {
            // Screens are only touched on the client main thread, so the work is queued instead of
            // run on the network thread.
            context.enqueueWork {
                // The open screen is checked when the queued work runs. If the player closed or
                // switched screens in between, the result is dropped.
                when (val screen = Minecraft.getInstance().screen) {
                    is NpcCopyWandScreen -> screen.applyOperationResult(payload)
                    is DbeWorkspaceTypedShellScreen -> screen.acceptNpcTemplateOperationResult(payload)
                }
            }
        }
    }
}
