package cn.velvatec.physics.terrain

import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.body.name
import cn.velvatec.physics.body.owner
import cn.velvatec.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Vector3f
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos

/**
 * The static collision of one 16×16×16 block section: a single body whose compound shape holds a
 * box per collision box of every block. A section without any solid block has no body.
 */
class PhysicsTerrainChunkSection(
    override val physicsLevel: PhysicsLevel,
    val sectionKey: Long,
) : PhysicsHost {
    override val allPhysicsBodies: MutableMap<String, PhysicsCollisionObject> = LinkedHashMap()

    val sectionX: Int get() = SectionPos.x(sectionKey)
    val sectionY: Int get() = SectionPos.y(sectionKey)
    val sectionZ: Int get() = SectionPos.z(sectionKey)

    var body: PhysicsRigidBody? = null
        private set

    /** Whether the body is in the physics space. */
    var active: Boolean = false
        private set

    /** Rebuilds the body from the level's current blocks; the caller re-adds it when active. */
    fun rebuild(shapes: PhysicsTerrainBlockShapeManager) {
        // The old body is taken out before the new one is made, so the space never holds both.
        val wasActive = active
        setActive(false)
        allPhysicsBodies.clear()
        body = null
        val level = physicsLevel.mcLevel
        val originX = sectionX shl 4
        val originY = sectionY shl 4
        val originZ = sectionZ shl 4
        // Sections wholly outside the build height get no body. With minBuildHeight -64, section
        // -5 spans -80..-65 and is skipped.
        if (originY + 16 <= level.minBuildHeight || originY >= level.maxBuildHeight) return
        var compound: CompoundCollisionShape? = null
        val pos = BlockPos.MutableBlockPos()
        for (x in 0 until 16) for (y in 0 until 16) for (z in 0 until 16) {
            pos.set(originX + x, originY + y, originZ + z)
            val boxes = shapes.boxesOf(level.getBlockState(pos), pos)
            if (boxes.isEmpty()) continue
            // The compound is created only at the first solid block, so an all-air section ends
            // with no body.
            val target = compound ?: CompoundCollisionShape().also { compound = it }
            for (box in boxes) {
                // Child offsets are relative to the section origin. A full block at x = 3 has its
                // child at 3.5.
                target.addChildShape(box.shape, box.center.x + x, box.center.y + y, box.center.z + z)
            }
        }
        val shape = compound ?: return
        val newBody = PhysicsRigidBody(shape, PhysicsRigidBody.massForStatic)
        // The body sits at the section's lower corner, which puts the children at their world
        // positions.
        newBody.setPhysicsLocation(Vector3f(originX.toFloat(), originY.toFloat(), originZ.toFloat()))
        newBody.name = "section_${sectionX}_${sectionY}_${sectionZ}"
        newBody.owner = this
        allPhysicsBodies[newBody.name] = newBody
        body = newBody
        // Either early return above leaves active false. The manager's next pass sets the flag
        // again.
        setActive(wasActive)
    }

    /** Adds the body to or removes it from the physics space. */
    fun setActive(value: Boolean) {
        val current = body
        // Without a body only the flag changes, so a later rebuild knows whether to add its new
        // body.
        if (current == null) {
            active = value
            return
        }
        // The body is added or removed only on a change of state, so repeated calls never add it
        // twice.
        if (value && !active) physicsLevel.world.addCollisionObject(current)
        if (!value && active) physicsLevel.world.removeCollisionObject(current)
        active = value
    }
}
