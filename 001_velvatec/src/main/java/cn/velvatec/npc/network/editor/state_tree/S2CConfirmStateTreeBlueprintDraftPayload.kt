/*
 * Builds the server's reply to a blueprint draft confirmation and carries it back to the client.
 * success and failure both go through echo, which copies every field of the client's request
 * except ok and message. The reply therefore names the same tree, request id, drafts and active
 * blueprint state the client sent. The codec writes all sixteen fields in declaration order and
 * reads them back in that order, and handle passes the decoded reply to the state tree editor
 * driver.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorClientDriver
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client answer to [C2SConfirmStateTreeBlueprintDraftPayload]: echoes the request's
 * drafts and active blueprint, with whether the server stored the drafts.
 */
data class S2CConfirmStateTreeBlueprintDraftPayload(
    val treeId: String,
    val requestId: Long,
    val ok: Boolean,
    val message: String,
    val parentRef: String,
    val parentJson: String,
    val blueprintWrites: List<StateTreeBlueprintWritePayload>,
    val blueprintRenames: List<StateTreeBlueprintRenamePayload>,
    val activeBlueprintRef: String,
    val previousActiveBlueprintRef: String,
    val activeBlueprintJson: String,
    val activeBlueprintDisplayName: String,
    val activeSubGraphId: String,
    val activeOwnerKind: String,
    val activeOwnerId: String,
    val activeParentNodeId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * This id links the type to its registered codec and handler; it must be the same on both
         * sides.
         */
        val TYPE: CustomPacketPayload.Type<S2CConfirmStateTreeBlueprintDraftPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/confirm_blueprint_draft_result")
            )

        /**
         * Uses RegistryFriendlyByteBuf because the writeText, writeBlueprintWrites and
         * writeBlueprintRenames buffer helpers are called on it.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CConfirmStateTreeBlueprintDraftPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CConfirmStateTreeBlueprintDraftPayload> {
                override fun encode(buffer: RegistryFriendlyByteBuf, payload: S2CConfirmStateTreeBlueprintDraftPayload) {
                    buffer.writeText(payload.treeId)
                    // requestId is a VarLong: small non-negative ids take one or two bytes, while
                    // any negative id takes ten.
                    ByteBufCodecs.VAR_LONG.encode(buffer, payload.requestId)
                    ByteBufCodecs.BOOL.encode(buffer, payload.ok)
                    buffer.writeText(payload.message)
                    buffer.writeText(payload.parentRef)
                    buffer.writeText(payload.parentJson)
                    // The write and rename lists use their own paired helpers; decode calls the
                    // matching readers at the same position, so the layouts of those helpers must
                    // stay in step with each other.
                    buffer.writeBlueprintWrites(payload.blueprintWrites)
                    buffer.writeBlueprintRenames(payload.blueprintRenames)
                    buffer.writeText(payload.activeBlueprintRef)
                    buffer.writeText(payload.previousActiveBlueprintRef)
                    buffer.writeText(payload.activeBlueprintJson)
                    buffer.writeText(payload.activeBlueprintDisplayName)
                    buffer.writeText(payload.activeSubGraphId)
                    buffer.writeText(payload.activeOwnerKind)
                    buffer.writeText(payload.activeOwnerId)
                    buffer.writeText(payload.activeParentNodeId)
                }

                // Reads in the exact order encode writes, treeId first and requestId second; named
                // arguments run in call-site order, so moving a line here changes the wire layout.
                override fun decode(buffer: RegistryFriendlyByteBuf): S2CConfirmStateTreeBlueprintDraftPayload =
                    S2CConfirmStateTreeBlueprintDraftPayload(
                        treeId = buffer.readText(),
                        requestId = ByteBufCodecs.VAR_LONG.decode(buffer),
                        ok = ByteBufCodecs.BOOL.decode(buffer),
                        message = buffer.readText(),
                        parentRef = buffer.readText(),
                        parentJson = buffer.readText(),
                        blueprintWrites = buffer.readBlueprintWrites(),
                        blueprintRenames = buffer.readBlueprintRenames(),
                        activeBlueprintRef = buffer.readText(),
                        previousActiveBlueprintRef = buffer.readText(),
                        activeBlueprintJson = buffer.readText(),
                        activeBlueprintDisplayName = buffer.readText(),
                        activeSubGraphId = buffer.readText(),
                        activeOwnerKind = buffer.readText(),
                        activeOwnerId = buffer.readText(),
                        activeParentNodeId = buffer.readText(),
                    )
            }

        /**
         * On success the reply's message is the request's own message, not one produced by the
         * server.
         */
        fun success(request: C2SConfirmStateTreeBlueprintDraftPayload): S2CConfirmStateTreeBlueprintDraftPayload =
            echo(request, ok = true, message = request.message)

        /**
         * On failure only ok and message differ from a success reply; every draft and
         * active-blueprint field still comes from the request, so the client gets back what was
         * refused along with the reason.
         */
        fun failure(request: C2SConfirmStateTreeBlueprintDraftPayload, message: String): S2CConfirmStateTreeBlueprintDraftPayload =
            echo(request, ok = false, message = message)

        /**
         * The lists are assigned by reference, so the reply shares blueprintWrites and
         * blueprintRenames with the request object rather than holding copies of them.
         */
        private fun echo(request: C2SConfirmStateTreeBlueprintDraftPayload, ok: Boolean, message: String) =
            S2CConfirmStateTreeBlueprintDraftPayload(
                treeId = request.treeId,
                requestId = request.requestId,
                ok = ok,
                message = message,
                parentRef = request.parentRef,
                parentJson = request.parentJson,
                blueprintWrites = request.blueprintWrites,
                blueprintRenames = request.blueprintRenames,
                activeBlueprintRef = request.activeBlueprintRef,
                previousActiveBlueprintRef = request.previousActiveBlueprintRef,
                activeBlueprintJson = request.activeBlueprintJson,
                activeBlueprintDisplayName = request.activeBlueprintDisplayName,
                activeSubGraphId = request.activeSubGraphId,
                activeOwnerKind = request.activeOwnerKind,
                activeOwnerId = request.activeOwnerId,
                activeParentNodeId = request.activeParentNodeId,
            )

        fun handle(payload: S2CConfirmStateTreeBlueprintDraftPayload, context: IPayloadContext) {
            // enqueueWork moves the call from the network thread to the client main thread.
            context.enqueueWork {
                StateTreeEditorClientDriver.applyBlueprintDraftConfirmation(payload)
            }
        }
    }
}
