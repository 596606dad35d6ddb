package cn.velvatec.effect.particle.common.data;

import cn.velvatec.effect.particle.client.ParticleArray;
import cn.velvatec.effect.particle.client.ParticleMolangEnvironment;

/** Emitter-lifecycle component. */
public interface IEmitterComponent {

    /**
     * Called once per tick while the emitter is alive.
     */
    void tick(ParticleArray buf, float tickDt, ParticleMolangEnvironment molang);

    /**
     * Called after the emitter spawns a new particle. Default no-op.
     */
    default void onSpawn(ParticleArray buf, int particleIndex, ParticleMolangEnvironment molang) {
    }

    /**
     * Whether the emitter should be considered "active" (i.e. producing new
     * particles this tick). Defaults to {@code true}.
     */
    default boolean isInActivePhase() {
        // Emitters without a phase component are treated as always emitting.
        return true;
    }
}
