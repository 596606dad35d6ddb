package cn.velvatec.effect.sound.payload

import cn.velvatec.effect.sound.ClientSpreadingSoundPlayer
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundSource
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * One sound for the client to play at a world position, heard after the time it takes to spread
 * from there to the listener (the delayed counterpart of [ImmediateSoundPayload]).
 */
data class SpreadingSoundPayload(
    val soundId: ResourceLocation,
    val soundSource: SoundSource,
    val position: Vec3,
    val pitch: Float,
    val volume: Float,
) : CustomPacketPayload {
    /**
     * Every instance reports the shared TYPE, by which the payload is routed.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmField
        val TYPE: CustomPacketPayload.Type<SpreadingSoundPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "play_spreading_sound_payload"))

        /** Same field order as [ImmediateSoundPayload]: id, source, position, pitch, volume. */
        @JvmField
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, SpreadingSoundPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeResourceLocation(payload.soundId)
                // Fields carry no tags and are read in the order written, so the writer and the
                // reader below must change together. writeEnum sends the ordinal, so SoundSource
                // must list the same constants on both ends.
                buf.writeEnum(payload.soundSource)
                buf.writeVec3(payload.position)
                // Pitch is written before volume, matching the constructor order.
                buf.writeFloat(payload.pitch)
                buf.writeFloat(payload.volume)
            },
            { buf ->
                SpreadingSoundPayload(
                    buf.readResourceLocation(),
                    buf.readEnum(SoundSource::class.java),
                    buf.readVec3(),
                    buf.readFloat(),
                    buf.readFloat(),
                )
            },
        )

        /** Playback runs on the main thread, queued from the network thread. */
        @JvmStatic
        fun handler(payload: SpreadingSoundPayload, context: IPayloadContext) {
            // The network thread must not touch client state, so playback is deferred to the main
            // thread.
            context.enqueueWork {
                ClientSpreadingSoundPlayer.playSpreadingSound(
                    payload.soundId, payload.soundSource, payload.position, payload.pitch, payload.volume,
                )
            }
        }
    }
}
