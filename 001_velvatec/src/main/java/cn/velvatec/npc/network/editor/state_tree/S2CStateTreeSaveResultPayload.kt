/*
 * Carries the server's answer to a state tree save request back to the client. The server builds
 * it from an authoring-service SaveResult with from(), STREAM_CODEC serializes it field by field,
 * and on arrival handle() passes it to the client editor driver. requestId travels with the
 * payload so the client can pair the answer with its request. The tree id, document JSON, SCXML
 * text and warnings are all taken from the result's openResult.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorClientDriver
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CStateTreeSaveResultPayload(
    val requestId: Long,
    val treeId: String,
    val ok: Boolean,
    val message: String,
    val messageKey: String,
    val messageArgs: List<String>,
    val documentJson: String,
    val scxmlXml: String,
    val warnings: List<String>,
    val overwriteRequired: Boolean = false
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The client and the server must register this same id, or the payload will not be routed
         * to handle().
         */
        val TYPE: CustomPacketPayload.Type<S2CStateTreeSaveResultPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/save_result")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CStateTreeSaveResultPayload> = object : StreamCodec<RegistryFriendlyByteBuf, S2CStateTreeSaveResultPayload> {
            // Fields are read in exactly the order encode writes them. Reordering or adding a
            // field on only one side shifts every later read and corrupts the payload.
            override fun decode(buf: RegistryFriendlyByteBuf): S2CStateTreeSaveResultPayload = S2CStateTreeSaveResultPayload(
                requestId = ByteBufCodecs.VAR_LONG.decode(buf),
                treeId = buf.readText(),
                ok = ByteBufCodecs.BOOL.decode(buf),
                message = buf.readText(),
                messageKey = buf.readText(),
                messageArgs = buf.readStringList(),
                documentJson = buf.readText(),
                scxmlXml = buf.readText(),
                warnings = buf.readStringList(),
                overwriteRequired = buf.readBoolean(),
            )

            override fun encode(buf: RegistryFriendlyByteBuf, value: S2CStateTreeSaveResultPayload) {
                ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                buf.writeText(value.treeId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                buf.writeText(value.message)
                buf.writeText(value.messageKey)
                buf.writeStringList(value.messageArgs)
                buf.writeText(value.documentJson)
                buf.writeText(value.scxmlXml)
                buf.writeStringList(value.warnings)
                buf.writeBoolean(value.overwriteRequired)
            }
        }

        /**
         * Copies the status and message fields straight from the result, takes the tree fields
         * from result.openResult and turns treeId into a string. overwriteRequired is not passed,
         * so it keeps its default of false.
         */
        fun from(result: StateTreeAuthoringService.SaveResult, requestId: Long): S2CStateTreeSaveResultPayload = S2CStateTreeSaveResultPayload(
            requestId = requestId,
            treeId = result.openResult.treeId.toString(),
            ok = result.ok,
            message = result.message,
            messageKey = result.messageKey,
            messageArgs = result.messageArgs,
            documentJson = result.openResult.documentJson,
            scxmlXml = result.openResult.scxmlXml,
            warnings = result.openResult.warnings,
        )

        /**
         * enqueueWork moves the driver call off the network thread and onto the main thread, where
         * editor state can be touched.
         */
        fun handle(payload: S2CStateTreeSaveResultPayload, context: IPayloadContext) {
            context.enqueueWork {
                StateTreeEditorClientDriver.applySaveResult(payload)
            }
        }
    }
}
