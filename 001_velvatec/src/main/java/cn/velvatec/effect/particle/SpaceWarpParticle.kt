/*
 * Has the CUSTOM render type and an empty render, so nothing is drawn by the particle itself; the
 * base Particle still ticks it and removes it when its age runs out. Provider places each particle
 * at the spawn point given and drops the options and speeds.
 */
package cn.velvatec.effect.particle

import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.serialization.MapCodec
import net.minecraft.client.Camera
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.ParticleType
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec

/**
 * A client particle that lives out its lifetime at the point it was spawned; its options carry no
 * values beyond the particle type, so both codecs read and write nothing.
 */
class SpaceWarpParticle(level: ClientLevel, x: Double, y: Double, z: Double) : Particle(level, x, y, z) {
    override fun getRenderType(): ParticleRenderType = ParticleRenderType.CUSTOM

    override fun render(buffer: VertexConsumer, camera: Camera, partialTicks: Float) {}

    /**
     * Holds nothing but its ParticleType, so any two options of one type are equal.
     */
    data class Option(private val particleType: ParticleType<Option>) : ParticleOptions {
        override fun getType(): ParticleType<*> = particleType

        companion object {
            /**
             * The unit codec always decodes to this single instance and writes an empty map, so it
             * must be built with the type this option is registered under.
             */
            fun codec(type: ParticleType<Option>): MapCodec<Option> = MapCodec.unit(Option(type))

            fun streamCodec(type: ParticleType<Option>): StreamCodec<in RegistryFriendlyByteBuf, Option> =
                StreamCodec.unit(Option(type))
        }
    }

    class Provider : ParticleProvider<Option> {
        /**
         * The speed arguments are not used.
         */
        override fun createParticle(
            options: Option,
            level: ClientLevel,
            x: Double,
            y: Double,
            z: Double,
            xSpeed: Double,
            ySpeed: Double,
            zSpeed: Double,
        ): Particle = SpaceWarpParticle(level, x, y, z)
    }
}
