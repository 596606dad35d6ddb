/*
 * Checks that height overrides resize a zombie's bounding box and keep its eye height in
 * proportion, clamp tiny heights and restore 1.95 when cleared. The test also checks that heightOf
 * reports null once the override is cleared or the entity is discarded.
 */
package cn.velvatec.entity

import cn.velvatec.npc.NpcTestWorld.level
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.monster.Zombie
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class EntityHeightOverrideTest {
    @Test
    fun overridesResizeTheBoxThroughTheSizeEventAndClearingRestoresIt() {
        val zombie = Zombie(EntityType.ZOMBIE, level)
        zombie.moveTo(8400.0, 64.0, 8400.0, 0.0F, 0.0F)
        level.addFreshEntity(zombie)
        val eyeShare = zombie.eyeHeight / zombie.bbHeight

        // With the third argument true, the top stays at 65.95 (64 + 1.95), so the feet rise to
        // 64.95.
        EntityHeightOverride.setHeight(zombie, 1.0, true, 0.0)
        assertEquals(1.0F, zombie.bbHeight)
        assertEquals(65.95, zombie.boundingBox.maxY, 1e-4)
        assertEquals(eyeShare, zombie.eyeHeight / zombie.bbHeight, 1e-4F)

        // The delta applies to the base height, not the current one: 1.95 − 0.5 = 1.45; with
        // false, y stays at 64.95.
        EntityHeightOverride.setHeightDelta(zombie, -0.5, false, 0.0)
        assertEquals(1.45F, zombie.bbHeight, 1e-4F)
        assertEquals(64.95, zombie.y, 1e-4)

        // A request of 0.01 comes out as 0.1.
        EntityHeightOverride.setHeight(zombie, 0.01, false, 0.0)
        assertEquals(0.1F, zombie.bbHeight, 1e-4F)
        EntityHeightOverride.clear(zombie)
        assertEquals(1.95F, zombie.bbHeight, 1e-4F)
        assertNull(EntityHeightOverride.heightOf(zombie))

        // With the last argument at 1.0, heightOf still reports 1.95 right after the call, not
        // 3.0.
        EntityHeightOverride.setHeight(zombie, 3.0, false, 1.0)
        assertEquals(1.95F, EntityHeightOverride.heightOf(zombie)!!, 1e-4F)
        zombie.discard()
        assertNull(EntityHeightOverride.heightOf(zombie))
    }
}
