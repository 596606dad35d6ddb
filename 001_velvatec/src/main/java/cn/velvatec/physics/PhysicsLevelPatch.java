/*
 * Gives an object viewed through this interface access to its physics world. Each default method
 * casts the implementing object to Level and looks up the matching physics level or body map in
 * PhysicsLevels. The immediate task queue is not kept here but taken from that physics level, so
 * tasks queued through either one land in the same map of phase-keyed deques.
 */
package cn.velvatec.physics;

import cn.velvatec.physics.level.PhysicsLevel;
import cn.velvatec.physics.level.PhysicsLevels;
import cn.velvatec.physics.level.PhysicsTaskPhase;
import cn.velvatec.physics.level.PhysicsTaskQueue;
import com.jme3.bullet.collision.PhysicsCollisionObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import net.minecraft.world.level.Level;

/**
 * 为 {@link net.minecraft.world.level.Level} 暴露物理宿主与任务队列。
 */
public interface PhysicsLevelPatch extends PhysicsHost, PhysicsTaskQueue {
    @Override
    default PhysicsLevel getPhysicsLevel() {
        // Throws ClassCastException if the implementing object is not a Level.
        return PhysicsLevels.of((Level) (Object) this);
    }

    @Override
    default Map<String, PhysicsCollisionObject> getAllPhysicsBodies() {
        return PhysicsLevels.bodiesOf((Level) (Object) this);
    }

    /** Tasks submitted on the level run on its physics level. */
    @Override
    default ConcurrentHashMap<PhysicsTaskPhase, ConcurrentLinkedDeque<Function0<Unit>>> getImmediateQueue() {
        return getPhysicsLevel().getImmediateQueue();
    }
}
