package cn.velvatec.physics;

import cn.velvatec.physics.level.PhysicsLevel;
import cn.velvatec.physics.level.PhysicsLevels;
import cn.velvatec.physics.level.PhysicsTaskQueue;
import com.jme3.bullet.collision.PhysicsCollisionObject;
import java.util.Map;
import net.minecraft.world.level.Level;

/**
 * 为 {@link net.minecraft.world.level.Level} 暴露物理宿主与任务队列。
 */
public interface PhysicsLevelPatch extends PhysicsHost, PhysicsTaskQueue {
    @Override
    default PhysicsLevel getPhysicsLevel() {
        return PhysicsLevels.of((Level) (Object) this);
    }

    @Override
    default Map<String, PhysicsCollisionObject> getAllPhysicsBodies() {
        return PhysicsLevels.bodiesOf((Level) (Object) this);
    }
}
