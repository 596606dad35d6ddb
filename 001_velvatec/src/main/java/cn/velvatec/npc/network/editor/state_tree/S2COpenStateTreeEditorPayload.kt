/*
 * Carries the result of opening a state tree for editing from server to client: tree id, document
 * JSON, SCXML text, warnings and a pack id. The stream codec writes and reads these fields in one
 * fixed order. The from method builds a payload from an authoring-service open result, and handle
 * passes the received payload to the client editor driver.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorClientDriver
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2COpenStateTreeEditorPayload(
    val treeId: String,
    val documentJson: String,
    val scxmlXml: String,
    val warnings: List<String>,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Every instance returns this one type from type(), so the payload is identified by this
         * namespaced id.
         */
        val TYPE: CustomPacketPayload.Type<S2COpenStateTreeEditorPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath(
                    "dbe_npc",
                    "state_tree_editor/open_result",
                ),
            )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2COpenStateTreeEditorPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2COpenStateTreeEditorPayload> {
                // Arguments are read in the same order encode writes the fields, so reordering
                // either side shifts every later field.
                override fun decode(buf: RegistryFriendlyByteBuf): S2COpenStateTreeEditorPayload =
                    S2COpenStateTreeEditorPayload(
                        readText(buf),
                        readText(buf),
                        readText(buf),
                        buf.readStringList(),
                        readText(buf),
                    )

                override fun encode(
                    buf: RegistryFriendlyByteBuf,
                    value: S2COpenStateTreeEditorPayload,
                ) {
                    writeText(buf, value.treeId)
                    writeText(buf, value.documentJson)
                    writeText(buf, value.scxmlXml)
                    // Warnings use the buffer's own string-list format, so decode must read them
                    // with readStringList at this same position.
                    buf.writeStringList(value.warnings)
                    writeText(buf, value.packId)
                }
            }

        /**
         * The result's tree id is turned into text with toString, and packId falls back to
         * "default" when the caller gives none.
         */
        fun from(
            result: StateTreeAuthoringService.OpenResult,
            packId: String = "default",
        ): S2COpenStateTreeEditorPayload =
            S2COpenStateTreeEditorPayload(
                result.treeId.toString(),
                result.documentJson,
                result.scxmlXml,
                result.warnings,
                packId,
            )

        fun handle(payload: S2COpenStateTreeEditorPayload, context: IPayloadContext) {
            // The editor opening is queued through the payload context instead of being called
            // directly inside the handler.
            context.enqueueWork {
                StateTreeEditorClientDriver.openEditor(payload)
            }
        }
    }
}
