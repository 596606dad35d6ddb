/*
 * Carries a complete `CameraControlState` snapshot and hands it to
 * `CameraControlClientHandler.applySync`. The codec writes sixteen fields in a fixed order with no
 * tags or length prefix. Decoding rebuilds the state by reading them back in that same order. With
 * fixed-width types, every payload is 60 bytes: two ints (8), one long (8), four booleans (4),
 * eight floats (32) and one double (8). `handle` defers applying the state to the main thread
 * instead of running it on the network thread.
 */
package cn.velvatec.npc.network.camera

import cn.velvatec.npc.camera.CameraControlState
import cn.velvatec.npc.camera.client.CameraControlClientHandler
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class CameraControlSyncPayload(
    val state: CameraControlState
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> {
        return TYPE
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<CameraControlSyncPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "camera/control_sync")
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, CameraControlSyncPayload> = object : StreamCodec<ByteBuf, CameraControlSyncPayload> {
            override fun encode(buf: ByteBuf, value: CameraControlSyncPayload) {
                val state = value.state
                // This write order is the wire format and must match the argument order in
                // `decode` exactly. Reordering, adding or removing one field shifts every later
                // read.
                ByteBufCodecs.INT.encode(buf, state.entityId)
                // The version goes out as a raw 8-byte long through the buffer itself and is
                // mirrored by `readLong` in `decode`.
                buf.writeLong(state.version)
                ByteBufCodecs.BOOL.encode(buf, state.directionLocked)
                ByteBufCodecs.FLOAT.encode(buf, state.yaw)
                ByteBufCodecs.FLOAT.encode(buf, state.pitch)
                ByteBufCodecs.BOOL.encode(buf, state.actionFacingLocked)
                ByteBufCodecs.FLOAT.encode(buf, state.actionFacingYaw)
                ByteBufCodecs.FLOAT.encode(buf, state.actionFacingDegreesPerTick)
                ByteBufCodecs.BOOL.encode(buf, state.shoulderView)
                ByteBufCodecs.FLOAT.encode(buf, state.fov)
                ByteBufCodecs.FLOAT.encode(buf, state.offsetX)
                ByteBufCodecs.FLOAT.encode(buf, state.offsetY)
                ByteBufCodecs.FLOAT.encode(buf, state.offsetZ)
                ByteBufCodecs.BOOL.encode(buf, state.targetLocked)
                // The target entity id is written whether or not `targetLocked` is true, so the
                // payload size never varies.
                ByteBufCodecs.INT.encode(buf, state.targetEntityId)
                ByteBufCodecs.DOUBLE.encode(buf, state.maxDistance)
            }

            override fun decode(buf: ByteBuf): CameraControlSyncPayload {
                // Kotlin evaluates named arguments in the order they are written, not in the
                // constructor's parameter order. The reads below therefore consume the buffer top
                // to bottom, and this list has to stay in step with `encode`.
                return CameraControlSyncPayload(
                    CameraControlState(
                        entityId = ByteBufCodecs.INT.decode(buf),
                        version = buf.readLong(),
                        directionLocked = ByteBufCodecs.BOOL.decode(buf),
                        yaw = ByteBufCodecs.FLOAT.decode(buf),
                        pitch = ByteBufCodecs.FLOAT.decode(buf),
                        actionFacingLocked = ByteBufCodecs.BOOL.decode(buf),
                        actionFacingYaw = ByteBufCodecs.FLOAT.decode(buf),
                        actionFacingDegreesPerTick = ByteBufCodecs.FLOAT.decode(buf),
                        shoulderView = ByteBufCodecs.BOOL.decode(buf),
                        fov = ByteBufCodecs.FLOAT.decode(buf),
                        offsetX = ByteBufCodecs.FLOAT.decode(buf),
                        offsetY = ByteBufCodecs.FLOAT.decode(buf),
                        offsetZ = ByteBufCodecs.FLOAT.decode(buf),
                        targetLocked = ByteBufCodecs.BOOL.decode(buf),
                        targetEntityId = ByteBufCodecs.INT.decode(buf),
                        maxDistance = ByteBufCodecs.DOUBLE.decode(buf),
                    )
                )
            }
        }

        fun handle(
            payload: CameraControlSyncPayload,
            context: IPayloadContext
        ) {
            // `enqueueWork` runs `applySync` on the main thread later, so the sync is not applied
            // while the packet is still being handled on the network thread.
            context.enqueueWork {
                CameraControlClientHandler.applySync(payload)
            }
        }
    }
}
