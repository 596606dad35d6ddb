/*
 * Handles a client request to view or rebind the attribute profile of a living entity. The server
 * checks edit permission and range and binds the profile only when apply is set. It then replies
 * to the sender with a snapshot of the target, whose error field carries any failure message and
 * is empty on success.
 */
package cn.velvatec.attributes

import cn.velvatec.npc.server.editor.DbeEditorPermissions
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class AttributeBindingRequest(val entityId: Int, val apply: Boolean, val profile: String) : CustomPacketPayload { override fun type() = TYPE
    /**
     * Fields are encoded in constructor order: int id, boolean flag, then a UTF-8 profile of at
     * most 512 characters.
     */
    companion object { val TYPE = CustomPacketPayload.Type<AttributeBindingRequest>(ResourceLocation.fromNamespaceAndPath("dbe_npc","attribute_binding")); val STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.INT, AttributeBindingRequest::entityId, ByteBufCodecs.BOOL, AttributeBindingRequest::apply, ByteBufCodecs.stringUtf8(512), AttributeBindingRequest::profile, ::AttributeBindingRequest)
        /**
         * enqueueWork runs the lookup and the edit on the main server thread.
         */
        fun handle(payload: AttributeBindingRequest, context: IPayloadContext) { context.enqueueWork {
            val player = context.player() as? ServerPlayer ?: return@enqueueWork
            // An unknown id or a non-living entity ends the request with no reply.
            val target = player.level().getEntity(payload.entityId) as? LivingEntity ?: return@enqueueWork
            // Editors may only target themselves or entities within 64 blocks
            val error = runCatching { require(DbeEditorPermissions.canEdit(player)) { "没有属性编辑权限" }
                require(target == player || player.distanceToSqr(target) <= 64.0 * 64.0) { "编辑目标过远" }
                // Binding runs only after both checks pass; a failed require throws, and its
                // message becomes the error string.
                if (payload.apply) AttributeRuntime.bind(target, payload.profile)
            }.exceptionOrNull()?.message.orEmpty()
            // The snapshot is taken after any binding, so it already shows the new profile.
            val snapshot = AttributeSnapshotPayload.snapshot(target)
            // Permission is checked again because the reply is sent even when the edit was
            // refused; only editors receive the profile choices, keyed by id with each profile's
            // name.
            if (DbeEditorPermissions.canEdit(player)) {
                snapshot.put("choices", CompoundTag().also { tag -> AttributeRuntime.available().forEach { tag.putString(it.key, it.value.name) } })
            }
            snapshot.putString("error", error); snapshot.putBoolean("editor", true); PacketDistributor.sendToPlayer(player, AttributeSnapshotPayload(target.id, snapshot))
        } }
    }
}
