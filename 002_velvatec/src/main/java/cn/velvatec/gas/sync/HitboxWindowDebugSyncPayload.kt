/*
 * Sends the server's bounds of one hitbox window to clients for debug drawing: the member write
 * and the companion read encode twelve fields in one fixed order, and the client handler hands the
 * decoded payload unchanged to HitboxWindowClientMirror on the main thread.
 */
package cn.velvatec.gas.sync

import cn.velvatec.gas.client.hitbox.HitboxWindowClientMirror
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext
import org.joml.Quaternionf
import java.util.UUID

/** The server's current bounds of one hitbox window, sent to the players tracking its owner for the debug view. */
data class HitboxWindowDebugSyncPayload(
    val entityId: Int,
    val ownerUuid: UUID,
    val scopeId: String,
    val windowId: String,
    val generation: Long,
    val active: Boolean,
    val center: Vec3,
    val half: Vec3,
    val rotation: Quaternionf,
    val offset: Vec3,
    val sourceBone: String?,
    val sourceSocket: String?,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<HitboxWindowDebugSyncPayload> = TYPE

    /**
     * Field order here is the wire format; read must consume the same sequence, so adding or
     * moving a field means changing both together.
     */
    private fun write(buf: FriendlyByteBuf) {
        buf.writeVarInt(entityId)
        buf.writeUUID(ownerUuid)
        buf.writeUtf(scopeId)
        buf.writeUtf(windowId)
        // generation is a var-long, so small counts stay short: a generation of 5 takes one byte.
        buf.writeVarLong(generation)
        buf.writeBoolean(active)
        buf.writeVec3(center)
        buf.writeVec3(half)
        // writeQuaternion writes the rotation's four float components.
        buf.writeQuaternion(rotation)
        buf.writeVec3(offset)
        // writeNullable puts a boolean presence flag before the string, so a null bone costs one
        // byte and a bone named "arm" costs the flag plus a length-prefixed string.
        buf.writeNullable(sourceBone) { b, value -> b.writeUtf(value) }
        buf.writeNullable(sourceSocket) { b, value -> b.writeUtf(value) }
    }

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<HitboxWindowDebugSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "hitbox_window_debug_sync")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, HitboxWindowDebugSyncPayload> =
            StreamCodec.ofMember(HitboxWindowDebugSyncPayload::write, ::read)

        private fun read(buf: FriendlyByteBuf): HitboxWindowDebugSyncPayload =
            HitboxWindowDebugSyncPayload(
                entityId = buf.readVarInt(),
                ownerUuid = buf.readUUID(),
                scopeId = buf.readUtf(),
                windowId = buf.readUtf(),
                generation = buf.readVarLong(),
                active = buf.readBoolean(),
                center = buf.readVec3(),
                half = buf.readVec3(),
                rotation = buf.readQuaternion(),
                offset = buf.readVec3(),
                sourceBone = buf.readNullable { b -> b.readUtf() },
                sourceSocket = buf.readNullable { b -> b.readUtf() },
            )

        @JvmStatic
        fun handleInClient(payload: HitboxWindowDebugSyncPayload, context: IPayloadContext) {
            // No entity lookup happens here; the mirror gets the whole payload, ids included.
            context.enqueueWork { HitboxWindowClientMirror.accept(payload) }
        }
    }
}
