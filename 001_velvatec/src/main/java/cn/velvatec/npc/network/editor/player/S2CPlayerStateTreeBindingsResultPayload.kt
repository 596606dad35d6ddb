/*
 * Tells the client how saving a player's state tree bindings went: the player's entity id, a
 * success flag, a message and the list of state trees. The codec writes the fields in declaration
 * order, with the list as a VarInt count followed by its strings. handle forwards the result to
 * the workspace shell screen when that is the current screen.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: the outcome of saving a player's state tree bindings, with the trees that are
 * stored now (also on failure).
 */
data class S2CPlayerStateTreeBindingsResultPayload(
    val entityId: Int,
    val ok: Boolean,
    val message: String,
    val stateTrees: List<String>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CPlayerStateTreeBindingsResultPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/state_tree_bindings_result")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2CPlayerStateTreeBindingsResultPayload> {
            override fun encode(buf: ByteBuf, value: S2CPlayerStateTreeBindingsResultPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
                // The count goes first and then each string, so an empty list costs a single byte.
                ByteBufCodecs.VAR_INT.encode(buf, value.stateTrees.size)
                value.stateTrees.forEach { ByteBufCodecs.STRING_UTF8.encode(buf, it) }
            }

            // Named arguments are evaluated in the order written here, which matches encode; a
            // negative count from the stream is clamped to zero and yields an empty list.
            override fun decode(buf: ByteBuf): S2CPlayerStateTreeBindingsResultPayload =
                S2CPlayerStateTreeBindingsResultPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    ok = ByteBufCodecs.BOOL.decode(buf),
                    message = ByteBufCodecs.STRING_UTF8.decode(buf),
                    stateTrees = List(ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)) { ByteBufCodecs.STRING_UTF8.decode(buf) },
                )
        }

        /**
         * Goes to the open workspace shell on the client main thread; otherwise it is dropped.
         */
        fun handle(payload: S2CPlayerStateTreeBindingsResultPayload, context: IPayloadContext) {
            context.enqueueWork {
                (Minecraft.getInstance().screen as? DbeWorkspaceTypedShellScreen)?.acceptPlayerStateTreeBindingsResult(payload)
            }
        }
    }
}
