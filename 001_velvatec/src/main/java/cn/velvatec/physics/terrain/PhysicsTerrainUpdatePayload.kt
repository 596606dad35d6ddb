/*
 * Carries one changed block position from server to client, where the handler passes it on to the
 * physics level bridge to refresh terrain collision there. The type and codec identify and encode
 * the payload; the handler does its work through the context's enqueueWork instead of running it
 * right away.
 */
package cn.velvatec.physics.terrain

import cn.velvatec.physics.level.PhysicsLevelEventBridge
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Server to client: the block at [pos] changed, so the client's physics terrain there is refreshed. */
data class PhysicsTerrainUpdatePayload(val pos: BlockPos) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<PhysicsTerrainUpdatePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "physics_terrain_update"))

        /**
         * The wire form holds only the block position, encoded with BlockPos's own codec.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, PhysicsTerrainUpdatePayload> =
            StreamCodec.composite(BlockPos.STREAM_CODEC, PhysicsTerrainUpdatePayload::pos, ::PhysicsTerrainUpdatePayload)

        @JvmStatic
        fun handler(payload: PhysicsTerrainUpdatePayload, context: IPayloadContext) {
            context.enqueueWork {
                // With no client level loaded, the update is dropped.
                val level = Minecraft.getInstance().level ?: return@enqueueWork
                PhysicsLevelEventBridge.onTerrainChanged(level, payload.pos)
            }
        }
    }
}
