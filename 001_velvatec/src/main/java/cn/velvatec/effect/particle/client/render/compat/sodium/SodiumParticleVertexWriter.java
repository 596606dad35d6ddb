/*
 * Declares a class with no fields or methods in the sodium compat package.
 */
package cn.velvatec.effect.particle.client.render.compat.sodium;

public class SodiumParticleVertexWriter {
}
