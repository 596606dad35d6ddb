package cn.velvatec.animation.mixin.physics;

import cn.velvatec.physics.PhysicsHost;
import cn.velvatec.physics.level.PhysicsLevel;

import com.jme3.bullet.collision.PhysicsCollisionObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 为 {@link Entity} 混入 {@link PhysicsHost}。
 * <p>
 * An entity lives in its level's physics level (and takes the graph task dispatcher from it); the
 * bodies attached to the entity are kept by name on the entity itself.
 */
@Mixin(Entity.class)
public abstract class EntityPhysicsHostMixin implements PhysicsHost {

	/** 挂在此实体上的物理体：名称 → 碰撞对象。物理线程与主线程都会读写。 */
	private final Map<String, PhysicsCollisionObject> dbe$physicsBodies = new ConcurrentHashMap<>();

	/**
	 * 获取实体所在维度的物理世界。
	 *
	 * @return 实体所在 Level 的物理世界
	 */
	@Override
	public PhysicsLevel getPhysicsLevel() {
		// Resolved on every call rather than stored, so after a change of dimension the entity
		// reports the new level's physics level.
		return ((PhysicsHost) (Object) ((Entity) (Object) this).level()).getPhysicsLevel();
	}

	/**
	 * 获取挂在此实体上的全部物理体。
	 *
	 * @return 名称 → 碰撞对象，调用方直接修改
	 */
	@Override
	public Map<String, PhysicsCollisionObject> getAllPhysicsBodies() {
		// Returned directly, so changes made by either thread are seen by both.
		return this.dbe$physicsBodies;
	}
}
