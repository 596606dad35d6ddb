package cn.velvatec.effect.particle.common.data;

import cn.velvatec.effect.particle.client.ParticleArray;
import cn.velvatec.effect.particle.client.ParticleMolangEnvironment;

/** Per-particle runtime component. */
public interface IParticleComponent {

    /**
     * Apply the component to the particle at {@code index}. Both {@code tick} and
     * {@code onApply} default to no-ops.
     */
    default void tick(ParticleArray buf, int index, float tickDt, ParticleMolangEnvironment molang) {
    }

    /** Applies the component once to the particle at {@code index}. */
    default void onApply(ParticleArray buf, int index, ParticleMolangEnvironment molang) {
    }
}
