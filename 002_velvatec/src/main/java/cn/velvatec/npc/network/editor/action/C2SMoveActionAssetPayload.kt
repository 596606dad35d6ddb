/*
 * Carries a client request to move an action asset into a category and applies it on the server.
 * The codec writes the action id, category id, conflict choice and pack id in that order, and
 * decode reads them back in the same order. The handler runs as queued work, drops the request
 * unless the sender is a ServerPlayer with edit permission, then assigns the action and commits
 * pending changes on a storage built for the payload's pack. A failure in either step is logged,
 * and the handler sends nothing back to the client.
 */
package cn.velvatec.npc.network.editor.action

import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SMoveActionAssetPayload(
    val actionId: String,
    val categoryId: String,
    val conflictChoice: LocalAssetMoveConflictChoice,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SMoveActionAssetPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "action_editor/move"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SMoveActionAssetPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SMoveActionAssetPayload> {
                override fun decode(buf: RegistryFriendlyByteBuf): C2SMoveActionAssetPayload =
                    C2SMoveActionAssetPayload(
                        actionId = buf.readUtf(),
                        categoryId = buf.readUtf(),
                        conflictChoice = buf.readEnum(LocalAssetMoveConflictChoice::class.java),
                        packId = buf.readUtf(),
                    )

                // The write order must match decode field for field; changing one side alone
                // shifts every later read, and the enum is read back with
                // LocalAssetMoveConflictChoice's class.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SMoveActionAssetPayload) {
                    buf.writeUtf(value.actionId)
                    buf.writeUtf(value.categoryId)
                    buf.writeEnum(value.conflictChoice)
                    buf.writeUtf(value.packId)
                }
            }

        fun handle(payload: C2SMoveActionAssetPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                if (!DbeEditorPermissions.canEdit(player)) return@enqueueWork
                runCatching {
                    ActionCategoryStorage(payload.packId).apply {
                        // A blank category id becomes null, so "" or "   " is passed as null while
                        // "npc" is passed as is; getOrThrow turns a failed Result into an
                        // exception, so commitPending is skipped and onFailure logs it.
                        assignAction(payload.actionId, payload.categoryId.ifBlank { null }, payload.conflictChoice).getOrThrow()
                        // Runs only after assignAction succeeds, so a pending change reaches
                        // commit only when the assignment went through.
                        commitPending().getOrThrow()
                    }
                }.onFailure {
                    DbeNpc.LOGGER.error("Failed to move Action asset {}", payload.actionId, it)
                }
            }
        }
    }
}
