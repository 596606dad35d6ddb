/*
 * Carries the server's answer to a player animation graph unbind request back to the client. It is
 * written as a varint entity id, a boolean and a UTF-8 string. The two factories build it either
 * from an editor service result or as a plain success. On the client, handle runs on the main
 * thread. It turns off the animation graph runtime of the matching player only when ok is true,
 * then passes the payload to the workspace shell screen if that screen is open.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.server.editor.PlayerAnimationGraphBindingEditorService
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import io.netty.buffer.ByteBuf

import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 玩家 AnimationGraph 解绑结果。
 * 服务端解绑后返回；成功时客户端停用该玩家的动画图运行时，
 * 并通知编辑器更新。
 */
data class S2CPlayerAnimationGraphUnbindResultPayload(
    val entityId: Int,
    val ok: Boolean,
    val message: String,
) : CustomPacketPayload
{
    // Returns the shared TYPE so the network layer can pair incoming data with STREAM_CODEC and
    // handle.
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object
    {
        // Both sides must register this same id under the dbe_npc namespace, or the packet cannot
        // be matched.
        val TYPE: CustomPacketPayload.Type<S2CPlayerAnimationGraphUnbindResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/animation_graph_unbind_result"))

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CPlayerAnimationGraphUnbindResultPayload> = object: StreamCodec<ByteBuf, S2CPlayerAnimationGraphUnbindResultPayload>
        {
            // The write order here must match the read order in decode exactly, or every later
            // field is misread.
            override fun encode(buf: ByteBuf, value: S2CPlayerAnimationGraphUnbindResultPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
            }

            override fun decode(buf: ByteBuf): S2CPlayerAnimationGraphUnbindResultPayload {
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                val ok = ByteBufCodecs.BOOL.decode(buf)
                val message = ByteBufCodecs.STRING_UTF8.decode(buf)
                return S2CPlayerAnimationGraphUnbindResultPayload(entityId, ok, message)
            }
        }

        // Copies all three fields unchanged, so a failed result (ok false) is passed on as a
        // failure.
        fun from(result: PlayerAnimationGraphBindingEditorService.Result): S2CPlayerAnimationGraphUnbindResultPayload {
            return S2CPlayerAnimationGraphUnbindResultPayload(result.entityId, result.ok, result.message)
        }

        // Always sets ok to true; the message is empty unless one is given.
        fun unbound(entityId: Int, message: String = ""): S2CPlayerAnimationGraphUnbindResultPayload {
            return S2CPlayerAnimationGraphUnbindResultPayload(entityId, true, message)
        }

        fun handle(payload: S2CPlayerAnimationGraphUnbindResultPayload, context: IPayloadContext) {
            // Defers the work to the client main thread, which is where the level, entities and
            // screens are touched.
            context.enqueueWork {
                if (payload.ok) {
                    val level = Minecraft.getInstance().level
                    // The safe cast gives null when there is no level, no entity with that id, or
                    // an entity that is not a Player; in each of those cases the runtime step is
                    // skipped.
                    val player = level?.getEntity(payload.entityId) as? Player
                    if (player != null) {
                        PlayerAnimationGraphBindingService.disableRuntime(player, false)
                    }
                }
                // The screen is told of the result whether or not ok is true, so failures still
                // reach the editor; any other screen ignores the payload.
                val screen = Minecraft.getInstance().screen
                if (screen is DbeWorkspaceTypedShellScreen) {
                    screen.acceptPlayerAnimationGraphUnbindResult(payload)
                }
            }
        }
    }
}
