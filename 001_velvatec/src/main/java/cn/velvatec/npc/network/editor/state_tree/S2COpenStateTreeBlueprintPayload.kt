/*
 * Carries the result of opening a state tree blueprint from server to client. from builds the
 * successful form from the authoring service's BlueprintOpenResult plus a request id supplied by
 * the caller. The codec writes all thirteen fields in declaration order, and handle gives the
 * decoded payload to the state tree editor driver on the client main thread.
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

/**
 * Server-to-client answer to opening a state tree blueprint: the blueprint to edit (its ref, names
 * and JSON), the tree document when opening it changed the document, warnings, and the event the
 * blueprint handles. On failure ok is false and message says why.
 */
data class S2COpenStateTreeBlueprintPayload(
    val requestId: Long,
    val treeId: String,
    val blueprintRef: String,
    val ok: Boolean,
    val message: String,
    val blueprintName: String,
    val blueprintDisplayName: String,
    val blueprintJson: String,
    val documentJson: String,
    val documentChanged: Boolean,
    val blueprintWarnings: List<String>,
    val eventName: String = "",
    val eventMemberPorts: List<String> = emptyList(),
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2COpenStateTreeBlueprintPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open_blueprint_result"))

        /**
         * Unlike the draft confirmation reply, this payload writes requestId first, before treeId;
         * each payload's decode follows only its own encode.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2COpenStateTreeBlueprintPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2COpenStateTreeBlueprintPayload> {
                override fun encode(buffer: RegistryFriendlyByteBuf, payload: S2COpenStateTreeBlueprintPayload) {
                    ByteBufCodecs.VAR_LONG.encode(buffer, payload.requestId)
                    buffer.writeText(payload.treeId)
                    buffer.writeText(payload.blueprintRef)
                    ByteBufCodecs.BOOL.encode(buffer, payload.ok)
                    buffer.writeText(payload.message)
                    buffer.writeText(payload.blueprintName)
                    buffer.writeText(payload.blueprintDisplayName)
                    buffer.writeText(payload.blueprintJson)
                    buffer.writeText(payload.documentJson)
                    // documentChanged is a one-byte flag placed right after documentJson.
                    ByteBufCodecs.BOOL.encode(buffer, payload.documentChanged)
                    // Warnings and event member ports use the paired writeStringList and
                    // readStringList helpers.
                    buffer.writeStringList(payload.blueprintWarnings)
                    // eventName and eventMemberPorts are always written, including when they hold
                    // their defaults of an empty string and an empty list.
                    buffer.writeText(payload.eventName)
                    buffer.writeStringList(payload.eventMemberPorts)
                }

                // Reads in the same order encode writes; because named arguments are evaluated
                // where they appear, the order of these arguments fixes the read order.
                override fun decode(buffer: RegistryFriendlyByteBuf): S2COpenStateTreeBlueprintPayload =
                    S2COpenStateTreeBlueprintPayload(
                        requestId = ByteBufCodecs.VAR_LONG.decode(buffer),
                        treeId = buffer.readText(),
                        blueprintRef = buffer.readText(),
                        ok = ByteBufCodecs.BOOL.decode(buffer),
                        message = buffer.readText(),
                        blueprintName = buffer.readText(),
                        blueprintDisplayName = buffer.readText(),
                        blueprintJson = buffer.readText(),
                        documentJson = buffer.readText(),
                        documentChanged = ByteBufCodecs.BOOL.decode(buffer),
                        blueprintWarnings = buffer.readStringList(),
                        eventName = buffer.readText(),
                        eventMemberPorts = buffer.readStringList(),
                    )
            }

        /** A successful open, from what the authoring service opened or created. */
        fun from(result: StateTreeAuthoringService.BlueprintOpenResult, requestId: Long): S2COpenStateTreeBlueprintPayload =
            S2COpenStateTreeBlueprintPayload(
                requestId = requestId,
                treeId = result.treeId,
                blueprintRef = result.blueprintRef,
                ok = true,
                message = "",
                blueprintName = result.blueprintName,
                blueprintDisplayName = result.blueprintDisplayName,
                blueprintJson = result.blueprintJson,
                documentJson = result.documentJson,
                documentChanged = result.documentChanged,
                blueprintWarnings = result.warnings,
                eventName = result.eventName,
                eventMemberPorts = result.eventMemberPorts,
            )

        fun handle(payload: S2COpenStateTreeBlueprintPayload, context: IPayloadContext) {
            // Deferred from the network thread to the client main thread before the driver opens
            // the blueprint.
            context.enqueueWork {
                StateTreeEditorClientDriver.openBlueprint(payload)
            }
        }
    }
}
