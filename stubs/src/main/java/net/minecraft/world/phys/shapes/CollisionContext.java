// Stand-in for Minecraft (the host, not served here): who asks for block shapes.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return new EntityCollisionContext(null); }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    record EntityCollisionContext(Entity entity) implements CollisionContext {}
}
