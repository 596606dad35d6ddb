/*
 * Carries the server's reply to a state tree editor operation back to the client: whether it
 * succeeded, which trees it touched and a message to show. The companion's stream codec writes and
 * reads the eleven fields in one fixed order. The factory methods build failure replies with empty
 * tree lists and maps. The handle method passes each decoded payload to the client editor driver
 * on the main thread.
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
 * 状态树编辑器操作结果 payload
 *
 * 由服务端发回，告知客户端操作结果。
 */
data class S2CStateTreeOperationResultPayload(
    val operation: String,
    val ok: Boolean,
    val treeId: String,
    val sourceTreeId: String,
    val displayName: String,
    val message: String,
    val affectedTreeIds: List<String> = emptyList(),
    val affectedTreeDisplayNames: Map<String, String> = emptyMap(),
    val defaultTreeIds: List<String> = emptyList(),
    val requestId: Long = -1L,
    val packId: String = "default"
) : CustomPacketPayload {
    /**
     * Returns the shared TYPE so the network layer can match this payload to its registered codec
     * and handler.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Both sides must use the same namespace and path for a payload of this type to be
         * recognised.
         */
        val TYPE: CustomPacketPayload.Type<S2CStateTreeOperationResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/operation_result"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CStateTreeOperationResultPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CStateTreeOperationResultPayload> {
                // The order of these writes is the wire format. Decode below must read the same
                // fields in the same order. A new field has to go at the same position in both, or
                // every field after it is misread.
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CStateTreeOperationResultPayload) {
                    buf.writeText(value.operation)
                    ByteBufCodecs.BOOL.encode(buf, value.ok)
                    buf.writeText(value.treeId)
                    buf.writeText(value.sourceTreeId)
                    buf.writeText(value.displayName)
                    buf.writeText(value.message)
                    buf.writeStringList(value.affectedTreeIds)
                    buf.writeStringMap(value.affectedTreeDisplayNames)
                    buf.writeStringList(value.defaultTreeIds)
                    // Written as a full long. It is -1 when the caller gave no request id.
                    buf.writeLong(value.requestId)
                    buf.writeText(value.packId)
                }

                // Kotlin evaluates named arguments in the order they are written, so the buffer
                // reads happen top to bottom, matching the writes in encode.
                override fun decode(buf: RegistryFriendlyByteBuf): S2CStateTreeOperationResultPayload =
                    S2CStateTreeOperationResultPayload(
                        operation = buf.readText(),
                        ok = ByteBufCodecs.BOOL.decode(buf),
                        treeId = buf.readText(),
                        sourceTreeId = buf.readText(),
                        displayName = buf.readText(),
                        message = buf.readText(),
                        affectedTreeIds = buf.readStringList(),
                        affectedTreeDisplayNames = buf.readStringMap(),
                        defaultTreeIds = buf.readStringList(),
                        requestId = buf.readLong(),
                        packId = buf.readText()
                    )
            }

        /** 创建一个因权限不足而失败的操作结果 payload */
        fun permissionDenied(
            operation: String,
            treeId: String,
            sourceTreeId: String = "",
            packId: String = "default",
            requestId: Long = -1L
        ): S2CStateTreeOperationResultPayload =
            failure(operation, treeId, sourceTreeId, "State tree editor requires permission level 2.", packId = packId, requestId = requestId)

        /** 创建一个失败的操作结果 payload */
        fun failure(
            operation: String,
            treeId: String,
            sourceTreeId: String,
            message: String,
            displayName: String = "",
            packId: String = "default",
            requestId: Long = -1L
        ): S2CStateTreeOperationResultPayload =
            S2CStateTreeOperationResultPayload(operation, false, treeId, sourceTreeId, displayName, message, requestId = requestId, packId = packId)

        /** 客户端处理入口 */
        fun handle(payload: S2CStateTreeOperationResultPayload, context: IPayloadContext) {
            // The payload handler is invoked off the main thread. enqueueWork moves the driver
            // call onto the client main thread before it touches editor state.
            context.enqueueWork { StateTreeEditorClientDriver.applyOperationResult(payload) }
        }
    }
}
