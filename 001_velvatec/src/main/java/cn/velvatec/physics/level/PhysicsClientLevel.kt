/*
 * Picks which registered physics entities the client physics thread should simulate and gives a
 * render interpolation factor. requestEntities keeps entities whose boxes touch the camera box
 * grown by the render distance, and shouldRequestClientPhysicsEntity makes the keep-or-drop
 * decision. getPartialTicks measures the time since lastPhysicsTickTime.
 */
package cn.velvatec.physics.level

import cn.velvatec.animation.AnimationEntityAnimatable
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntitySelector
import net.minecraft.world.entity.player.Player

/**
 * Client-side physics world.
 */
class PhysicsClientLevel(override val mcLevel: ClientLevel) : PhysicsLevel("Client PhysicsThread", mcLevel) {

    override fun requestEntities(): List<Entity> {
        val mc = Minecraft.getInstance()
        val renderDistance = mc.gameRenderer.renderDistance

        // Only entities within render distance of the camera are requested
        val aabb = mc.cameraEntity?.boundingBox?.inflate(renderDistance.toDouble()) ?: return emptyList()

        return registeredEntityPhysicsTicks().filter { entity ->
            shouldRequestClientPhysicsEntity(
                insideRenderBounds = aabb.intersects(entity.boundingBox),
                stillAlive = EntitySelector.ENTITY_STILL_ALIVE.test(entity),
                animationOwner = !entity.isRemoved && (entity is AnimationEntityAnimatable<*> || entity is Player)
            )
        }
    }

    /**
     * Returns the interpolation factor partialTicks [0.0, 1.0].
     */
    fun getPartialTicks(): Float {
        val currentTime = System.nanoTime()
        // Example: 0.025 s elapsed gives 0.5, and 50 ms or more clamps to 1.
        val elapsedSinceLastTick = (currentTime - lastPhysicsTickTime) / 1_000_000_000f
        // Minecraft internal tick interval is about 0.05s (20 TPS), calculate the float between 0-1
        return (elapsedSinceLastTick * 20).coerceIn(0f, 1f)
    }
}

/**
 * An entity outside the render box is always dropped. Inside it, an entity that fails the
 * still-alive test is kept only if it is not removed and is animatable or a player.
 */
internal fun shouldRequestClientPhysicsEntity(
    insideRenderBounds: Boolean,
    stillAlive: Boolean,
    animationOwner: Boolean,
): Boolean = insideRenderBounds && (stillAlive || animationOwner)
