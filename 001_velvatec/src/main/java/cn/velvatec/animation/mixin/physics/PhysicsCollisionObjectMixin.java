package cn.velvatec.animation.mixin.physics;

import cn.velvatec.tools.util.InlineEventHandler;

import com.jme3.bullet.collision.PhysicsCollisionObject;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 为 Libbulletjme 的 {@link PhysicsCollisionObject} 混入 {@link InlineEventHandler}，
 * so every body can receive the physics level's tick and contact events. The listeners are kept
 * beside the object, so nothing but the interface is added.
 */
@Mixin(value = PhysicsCollisionObject.class, remap = false)
public abstract class PhysicsCollisionObjectMixin implements InlineEventHandler {
}
