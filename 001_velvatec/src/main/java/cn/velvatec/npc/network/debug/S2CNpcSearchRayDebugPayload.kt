/*
 * Carries a batch of line segments for one entity, each with a blocked flag, from the server to
 * the client, where they are handed to the NPC search debug renderer for a limited number of
 * ticks. STREAM_CODEC writes the entity id, the tick lifetime, a ray count and then each ray's
 * fields. Both sides cap the ray count at MAX_RAYS. handle runs after decoding and converts every
 * Ray into a renderer DebugLine on the main thread.
 */
package cn.velvatec.npc.network.debug

import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CNpcSearchRayDebugPayload(
    val entityId: Int,
    val ttlTicks: Int,
    val rays: List<Ray>
) : CustomPacketPayload {

    /**
     * One segment, start point to end point; on the wire it takes six doubles plus one boolean, so
     * 6 × 8 + 1 = 49 bytes per ray.
     */
    data class Ray(
        val fromX: Double,
        val fromY: Double,
        val fromZ: Double,
        val toX: Double,
        val toY: Double,
        val toZ: Double,
        val blocked: Boolean
    ) {
        fun from() = Vec3(fromX, fromY, fromZ)
        fun to() = Vec3(toX, toY, toZ)
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Applied in both encode and decode, so at most 32 rays (about 1568 bytes of ray data)
         * travel in one payload.
         */
        private const val MAX_RAYS = 32

        val TYPE: CustomPacketPayload.Type<S2CNpcSearchRayDebugPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "debug/search_ray"))

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CNpcSearchRayDebugPayload> = object : StreamCodec<ByteBuf, S2CNpcSearchRayDebugPayload> {
            override fun encode(buf: ByteBuf, value: S2CNpcSearchRayDebugPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.VAR_INT.encode(buf, value.ttlTicks)
                // The count written must equal the number of rays that follow, so it is capped the
                // same way as take below; with 40 rays, 32 is written and only the first 32 rays
                // are sent.
                ByteBufCodecs.VAR_INT.encode(buf, value.rays.size.coerceAtMost(MAX_RAYS))
                // Field order here must match the constructor arguments read in decode, or values
                // land in the wrong coordinates.
                value.rays.take(MAX_RAYS).forEach { ray ->
                    ByteBufCodecs.DOUBLE.encode(buf, ray.fromX)
                    ByteBufCodecs.DOUBLE.encode(buf, ray.fromY)
                    ByteBufCodecs.DOUBLE.encode(buf, ray.fromZ)
                    ByteBufCodecs.DOUBLE.encode(buf, ray.toX)
                    ByteBufCodecs.DOUBLE.encode(buf, ray.toY)
                    ByteBufCodecs.DOUBLE.encode(buf, ray.toZ)
                    ByteBufCodecs.BOOL.encode(buf, ray.blocked)
                }
            }

            override fun decode(buf: ByteBuf): S2CNpcSearchRayDebugPayload {
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                // A lifetime of zero or below, such as 0 or -5, becomes 1 tick, so every received
                // batch shows for at least one tick.
                val ttlTicks = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(1)
                // Keeps the preallocation and the loop between 0 and MAX_RAYS, so a negative count
                // reads no rays.
                val count = ByteBufCodecs.VAR_INT.decode(buf).coerceAtMost(MAX_RAYS).coerceAtLeast(0)
                val rays = ArrayList<Ray>(count)
                repeat(count) {
                    rays.add(
                        Ray(
                            fromX = ByteBufCodecs.DOUBLE.decode(buf),
                            fromY = ByteBufCodecs.DOUBLE.decode(buf),
                            fromZ = ByteBufCodecs.DOUBLE.decode(buf),
                            toX = ByteBufCodecs.DOUBLE.decode(buf),
                            toY = ByteBufCodecs.DOUBLE.decode(buf),
                            toZ = ByteBufCodecs.DOUBLE.decode(buf),
                            blocked = ByteBufCodecs.BOOL.decode(buf)
                        )
                    )
                }
                return S2CNpcSearchRayDebugPayload(entityId, ttlTicks, rays)
            }
        }

        fun handle(payload: S2CNpcSearchRayDebugPayload, context: IPayloadContext) {
            // The decoded payload is handled off the main thread; enqueueWork defers the renderer
            // update to the game's main thread.
            context.enqueueWork {
                NpcSearchDebugRenderer.pushRay(
                    entityId = payload.entityId,
                    ttlTicks = payload.ttlTicks,
                    rays = payload.rays.map { NpcSearchDebugRenderer.DebugLine(it.from(), it.to(), it.blocked) }
                )
            }
        }
    }
}
