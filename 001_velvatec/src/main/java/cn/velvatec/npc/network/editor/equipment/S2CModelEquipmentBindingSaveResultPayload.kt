/*
 * Reports a model equipment binding save from server to client: entity id, model index, success
 * flag, message, binding JSON and path. from copies a server-side SaveResult field for field, and
 * the codec writes the fields in declaration order. handle passes the decoded payload to the basic
 * editor screen if one is open.
 */
package cn.velvatec.npc.network.editor.equipment

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.server.editor.ModelEquipmentBindingAuthoringService
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: the outcome of saving a model equipment binding, with the stored binding JSON
 * and the path it was written to.
 */
data class S2CModelEquipmentBindingSaveResultPayload(
    val entityId: Int,
    val modelIndex: ModelIndex,
    val ok: Boolean,
    val message: String,
    val bindingJson: String,
    val savedPath: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CModelEquipmentBindingSaveResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/model_equipment_binding_save_result"))

        /**
         * Typed on RegistryFriendlyByteBuf rather than plain ByteBuf because
         * ModelIndex.STREAM_CODEC is encoded into the same buffer.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CModelEquipmentBindingSaveResultPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CModelEquipmentBindingSaveResultPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CModelEquipmentBindingSaveResultPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    // The model index sits between the entity id and the ok flag; decode reads it
                    // at the same position through the same codec.
                    ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                    ByteBufCodecs.BOOL.encode(buf, value.ok)
                    // message, bindingJson and savedPath are written with writeText and read back
                    // with readText in this same order.
                    buf.writeText(value.message)
                    buf.writeText(value.bindingJson)
                    buf.writeText(value.savedPath)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): S2CModelEquipmentBindingSaveResultPayload =
                    S2CModelEquipmentBindingSaveResultPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        modelIndex = ModelIndex.STREAM_CODEC.decode(buf),
                        ok = ByteBufCodecs.BOOL.decode(buf),
                        message = buf.readText(),
                        bindingJson = buf.readText(),
                        savedPath = buf.readText(),
                    )
            }

        /**
         * Copies each of the six SaveResult fields into the payload without changing them, so the
         * client sees exactly what the service reported.
         */
        fun from(result: ModelEquipmentBindingAuthoringService.SaveResult): S2CModelEquipmentBindingSaveResultPayload =
            S2CModelEquipmentBindingSaveResultPayload(
                entityId = result.entityId,
                modelIndex = result.modelIndex,
                ok = result.ok,
                message = result.message,
                bindingJson = result.bindingJson,
                savedPath = result.savedPath,
            )

        /**
         * Goes to the open basic editor on the client main thread; the screen itself ignores a
         * result for another entity.
         */
        fun handle(payload: S2CModelEquipmentBindingSaveResultPayload, context: IPayloadContext) {
            // The safe cast makes this a no-op when no basic editor screen is current at the
            // moment the work runs.
            context.enqueueWork {
                (Minecraft.getInstance().screen as? NpcBasicEditorScreen)?.applyModelEquipmentBindingSaveResult(payload)
            }
        }
    }
}
