/*
 * Declares a class with no fields or methods in the embeddium compat package.
 */
package cn.velvatec.effect.particle.client.render.compat.embeddium;

public class EmbeddiumParticleVertexWriter {
}
