package cn.velvatec.effect.particle.common.data;

/** DTO announcing a component participates in the per-particle chain. */
public interface IParticleComponentDefinition extends IComponentDefinition {

    /** Materialise the runtime component. */
    default IParticleComponent createRuntime() {
        // Empty anonymous component, so every tick and apply is a no-op.
        return new IParticleComponent() {
        };
    }

    /**
     * Whether the runtime component needs {@code tick} called every frame.
     */
    default boolean requireUpdate() {
        // True by default, so definitions must override to opt out of per-frame ticks.
        return true;
    }
}
