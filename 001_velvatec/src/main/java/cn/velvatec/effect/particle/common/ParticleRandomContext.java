/*
 * Keeps one Random per thread, created fresh on first use, that can be swapped temporarily: push
 * installs another and returns the old one, which must be passed back to pop to restore it.
 */
package cn.velvatec.effect.particle.common;

import java.util.Random;

public final class ParticleRandomContext {
    private static final ThreadLocal<Random> CURRENT = ThreadLocal.withInitial(Random::new);

    private ParticleRandomContext() {
    }

    public static Random current() {
        return CURRENT.get();
    }

    public static Random push(Random next) {
        Random previous = CURRENT.get();
        CURRENT.set(next);
        return previous;
    }

    public static void pop(Random previous) {
        CURRENT.set(previous);
    }
}
