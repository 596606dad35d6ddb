/*
 * Exposes ParticleEngine's makeParticle through a Mixin invoker, so callers can cast the engine to
 * this interface and build a Particle from options, a position and a speed.
 */
package cn.velvatec.npc.mixin.client;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {

    @Invoker("makeParticle")
    <T extends ParticleOptions> Particle dbe_npc$makeParticle(
            T options,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed
    );
}
