/*
 * Carries one sound to play (sound id, sound category, world position, pitch, volume) as a network
 * payload. The stream codec writes these five fields in a fixed order and reads them back in that
 * same order. The handler then passes the decoded values to
 * ClientSpreadingSoundPlayer.playImmediateSound.
 */
package cn.velvatec.effect.sound.payload;

import cn.velvatec.effect.sound.ClientSpreadingSoundPlayer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ImmediateSoundPayload(
        ResourceLocation soundId,
        SoundSource soundSource,
        Vec3 position,
        float pitch,
        float volume) implements CustomPacketPayload {

    /**
     * This id names the payload type on the wire, and type() returns it for every instance.
     */
    public static final Type<ImmediateSoundPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("dbe", "play_immediate_sound_payload"));

    public static final StreamCodec<FriendlyByteBuf, ImmediateSoundPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public @NotNull ImmediateSoundPayload decode(@NotNull FriendlyByteBuf buffer) {
                    // Reads fields in exactly the order encode writes them. Pitch and volume are
                    // both plain floats, so swapping their order on either side would silently
                    // exchange the two values rather than fail.
                    return new ImmediateSoundPayload(
                            buffer.readResourceLocation(),
                            buffer.readEnum(SoundSource.class),
                            buffer.readVec3(),
                            buffer.readFloat(),
                            buffer.readFloat()
                    );
                }

                @Override
                public void encode(@NotNull FriendlyByteBuf buffer, ImmediateSoundPayload value) {
                    // This write order is the wire format, so any added or reordered field must be
                    // mirrored in decode above.
                    buffer.writeResourceLocation(value.soundId());
                    buffer.writeEnum(value.soundSource());
                    buffer.writeVec3(value.position());
                    buffer.writeFloat(value.pitch());
                    buffer.writeFloat(value.volume());
                }
            };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handler(final ImmediateSoundPayload payload, final IPayloadContext context) {
        // enqueueWork defers playback to the main-thread work queue instead of running it directly
        // inside the network handler call.
        context.enqueueWork(() -> ClientSpreadingSoundPlayer.playImmediateSound(
                payload.soundId(),
                payload.soundSource(),
                payload.position(),
                payload.pitch(),
                payload.volume()
        ));
    }
}
