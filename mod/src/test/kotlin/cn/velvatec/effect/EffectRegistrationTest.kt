/*
 * Checks that the effect registry entries exist once the program has started. It also checks that
 * four clientbound payload types survive an encode and decode through their registered codecs
 * unchanged. The private helper looks up each payload's registration by type id, encodes into a
 * fresh registry-aware buffer and decodes it again. The test compares the result to the original
 * with assertEquals, which relies on each payload's equals.
 */
package cn.velvatec.effect

import cn.velvatec.Launched
import cn.velvatec.effect.particle.api.ParticleGlowOverride
import cn.velvatec.effect.particle.network.ParticleEffectPlayPayload
import cn.velvatec.effect.sound.payload.SpreadingSoundPayload
import cn.velvatec.effect.visual.trail.BladeTrailPayload
import io.netty.buffer.Unpooled
import net.neoforged.neoforge.server.ServerLifecycleHooks
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundSource
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.registration.NetworkRegistry
import org.joml.Quaternionf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class EffectRegistrationTest {
    /** Sends [payload] through the codec registered for its type, as the server does to a client. */
    private fun <T : CustomPacketPayload> overTheWire(payload: T): T {
        // The !! fails the test outright when no codec is registered for this payload type.
        val registration = NetworkRegistry.get(payload.type().id())!!
        // Every payload tested here must be registered for the server-to-client direction.
        assertEquals(NetworkRegistry.Direction.TO_CLIENT, registration.direction())
        @Suppress("UNCHECKED_CAST")
        val codec = registration.codec() as StreamCodec<RegistryFriendlyByteBuf, T>
        // RegistryFriendlyByteBuf needs the server's registry access, so the server must already
        // be running.
        val buf = RegistryFriendlyByteBuf(Unpooled.buffer(), ServerLifecycleHooks.getCurrentServer().registryAccess())
        codec.encode(buf, payload)
        // An empty buffer after decoding shows the codec reads back exactly the bytes it wrote, no
        // more and no fewer.
        return codec.decode(buf).also { assertEquals(0, buf.readableBytes()) }
    }

    @Test
    fun effectsAreRegisteredAtStartAndTheirPayloadsReachTheClientIntact() {
        Launched.commands
        // assertSame proves the held entry is the very instance in the built-in registry, not an
        // equal copy.
        assertSame(DbeEffects.SPACE_WARP.get(), BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.parse("dbe_npc:space_warp")))
        assertSame(DbeEffects.ANIMATABLE_SHADOW.get(), BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.parse("dbe_npc:animatable_shadow")))
        assertSame(DbeEffects.CUSTOM_SOUND.get(), BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("dbe_npc:custom_sound")))

        // The glow override must come out active for the attached payload to carry a non-default
        // glow.
        val glow = ParticleGlowOverride.fromJsonString("""{"enabled":true,"emissive":{"intensity":2.5},"screen_light":{"radius":3}}""")
        assertTrue(glow.isActive)
        // Every field is filled here (anchor name, target UUID, numbers and flags, glow, scale),
        // so each optional part of the codec is exercised.
        val attached = ParticleEffectPlayPayload(
            UUID.randomUUID(), ResourceLocation.parse("dbe_npc:spark"), Vec3(1.0, 2.0, 3.0), Quaternionf().rotateY(0.5f),
            Vec3(1.0, 1.0, 1.0), "hand", UUID.randomUUID(), 42, true, false, 3, true, glow, 1.5f,
        )
        assertEquals(attached, overTheWire(attached))
        // The five-argument form leaves the remaining fields at their defaults, covering the
        // codec's path for absent optional data.
        val loose = ParticleEffectPlayPayload(UUID.randomUUID(), ResourceLocation.parse("dbe_npc:spark"), Vec3.ZERO, Quaternionf(), Vec3(2.0, 2.0, 2.0))
        assertEquals(loose, overTheWire(loose))

        val sound = SpreadingSoundPayload(ResourceLocation.parse("dbe_npc:custom_sound"), SoundSource.HOSTILE, Vec3(4.0, 5.0, 6.0), 1.2f, 0.8f)
        assertEquals(sound, overTheWire(sound))
        val trail = BladeTrailPayload(7, "slash", true, "blade", "dbe_npc:textures/trail.png", "box", 1.5f, 0.2f, 0.1f, 0.3f, 0f, 0.1f, 12)
        assertEquals(trail, overTheWire(trail))
    }
}
