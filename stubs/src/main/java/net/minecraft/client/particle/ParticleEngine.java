// Stand-in for Minecraft (the host, not served here): the client's particles; they tick, drawing does nothing.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    /**
     * Added at once, uncapped; Minecraft queues it until the next tick.
     */
    public void add(Particle particle) { particles.add(particle); }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Particle particle = makeParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) add(particle);
        return particle;
    }

    /** Makes a particle of a registered kind; the stand-in has no particle providers, so none. */
    protected <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        return null;
    }

    public void tick() {
        particles.forEach(Particle::tick);
        particles.removeIf(p -> !p.isAlive());
    }

    public void clearParticles() { particles.clear(); }
    public String countParticles() { return String.valueOf(particles.size()); }
}
