/*
 * Raises a box shape's margin to a fixed minimum and returns the same shape, so the call can be
 * chained.
 */
package cn.velvatec.physics.body

import com.jme3.bullet.collision.shapes.BoxCollisionShape

/**
 * 实体阻挡用包围盒的窄相 margin 下限。
 */
const val ENTITY_STAIR_CONTACT_MARGIN = 0.08f

/**
 * 若形状的 margin 低于下限，则将其提升至 [ENTITY_STAIR_CONTACT_MARGIN]。
 */
fun BoxCollisionShape.applyEntityStairContactMargin(): BoxCollisionShape {
    // The 1e-6 tolerance leaves a margin just under 0.08 unchanged, while 0.04 becomes 0.08.
    if (margin + 1e-6f < ENTITY_STAIR_CONTACT_MARGIN) margin = ENTITY_STAIR_CONTACT_MARGIN
    return this
}
