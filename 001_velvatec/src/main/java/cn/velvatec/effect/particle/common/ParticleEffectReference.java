/*
 * Immutable record of an effect id with a position and a rotation given as a Vec3.
 */
package cn.velvatec.effect.particle.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record ParticleEffectReference(ResourceLocation effectId, Vec3 position, Vec3 rotation) {
}
