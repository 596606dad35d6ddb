/*
 * Lets an entity expose its previous-frame position as a mutable property.
 */
package cn.velvatec.entity

import net.minecraft.world.phys.Vec3

public interface EntityLastPositionPatch {
    public var lastPosO: Vec3
}
