package cn.velvatec.physics.terrain

import cn.velvatec.physics.level.PhysicsLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.world.phys.AABB
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps static terrain collision around the bodies and players of one physics level. Each request
 * builds the sections a demand's build boxes touch (at most [BUILD_BUDGET] new ones a frame), puts
 * the sections its activation boxes touch into the physics space, takes the others out, and drops
 * sections no box has touched for [IDLE_FRAMES_BEFORE_REMOVAL] frames. Runs on the physics thread.
 */
class PhysicsTerrainChunkManager(private val level: PhysicsLevel) {
    data class PhysicsTerrainFrameStats(
        val demandedSections: Int,
        val builtSections: Int,
        val rebuiltSections: Int,
        val activatedSections: Int,
        val deactivatedSections: Int,
        val removedSections: Int,
        val deferredSections: Int,
    )

    data class PhysicsTerrainStats(
        val sections: Int,
        val activeSections: Int,
        val sectionsWithBody: Int,
        val builtTotal: Long,
        val removedTotal: Long,
    )

    private class Entry(val section: PhysicsTerrainChunkSection) {
        var lastDemandFrame = 0L
    }

    /** The level's shape manager, created right after this manager. */
    private val shapes: PhysicsTerrainBlockShapeManager get() = level.terrainBlockShapeManager
    /**
     * Keyed by SectionPos.asLong. Only the update and destroy calls touch this map; dirtySections
     * is the one set written from other threads.
     */
    private val entries = HashMap<Long, Entry>()
    private val dirtySections = ConcurrentHashMap.newKeySet<Long>()
    private var frame = 0L
    private var builtTotal = 0L
    private var removedTotal = 0L
    private var rebuiltSinceLastFrame = 0

    val stats: PhysicsTerrainStats
        get() = PhysicsTerrainStats(
            entries.size,
            entries.values.count { it.section.active },
            entries.values.count { it.section.body != null },
            builtTotal,
            removedTotal,
        )

    /** Marks the section holding [pos] for a rebuild at the next request. Thread-safe. */
    fun markDirty(pos: BlockPos) {
        // shr 4 floors, so negative blocks land in negative sections. For example, x = -17 gives
        // section -2.
        dirtySections += SectionPos.asLong(pos.x shr 4, pos.y shr 4, pos.z shr 4)
    }

    /** Rebuilds the built sections whose blocks changed. */
    fun updateDirtySections() {
        var rebuilt = 0
        val iterator = dirtySections.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // Each key is removed before its rebuild, so a change marked during the rebuild stays
            // queued for the next call.
            iterator.remove()
            // Sections that are not built yet are skipped, because their first build reads the
            // current blocks anyway.
            val entry = entries[key] ?: continue
            entry.section.rebuild(shapes)
            rebuilt++
        }
        rebuiltSinceLastFrame += rebuilt
    }

    fun updateTerrain(demand: PhysicsTerrainDemand): PhysicsTerrainFrameStats {
        frame++
        val buildKeys = sectionsOf(demand.buildBoxes)
        val activationKeys = sectionsOf(demand.activationBoxes)
        // Activation keys come first in iteration order, so the build budget reaches them before
        // build-only sections.
        val demanded = LinkedHashSet<Long>(activationKeys).apply { addAll(buildKeys) }
        var built = 0
        var deferred = 0
        var activated = 0
        var deactivated = 0
        for (key in demanded) {
            var entry = entries[key]
            if (entry == null) {
                // Activation boxes are served first, since a body may already be touching them.
                if (built >= BUILD_BUDGET) {
                    // Over budget, a new section waits for a later frame. With an unchanged
                    // demand, 20 new sections are built over three frames as 8, 8 and 4.
                    deferred++
                    continue
                }
                entry = Entry(PhysicsTerrainChunkSection(level, key))
                entry.section.rebuild(shapes)
                entries[key] = entry
                built++
            }
            // Only built sections are stamped; a deferred section has no entry to age.
            entry.lastDemandFrame = frame
        }
        builtTotal += built
        for ((key, entry) in entries) {
            // A built section outside the activation boxes leaves the space but keeps its body, so
            // it can return without a rebuild.
            val shouldBeActive = key in activationKeys
            if (shouldBeActive != entry.section.active) {
                entry.section.setActive(shouldBeActive)
                if (shouldBeActive) activated++ else deactivated++
            }
        }
        var removed = 0
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next().value
            // Idle time counts frames without demand. A section last demanded at frame 100 is
            // removed at frame 301.
            if (frame - entry.lastDemandFrame > IDLE_FRAMES_BEFORE_REMOVAL) {
                // The section is taken out of the space before it is forgotten, so its body does
                // not stay in the space once the manager drops it.
                entry.section.setActive(false)
                iterator.remove()
                removed++
            }
        }
        removedTotal += removed
        // This count covers every updateDirtySections call since the previous frame.
        val rebuilt = rebuiltSinceLastFrame
        rebuiltSinceLastFrame = 0
        return PhysicsTerrainFrameStats(demanded.size, built, rebuilt, activated, deactivated, removed, deferred)
    }

    /** Takes every section out of the physics space and forgets it. */
    fun destroy() {
        for (entry in entries.values) {
            entry.section.setActive(false)
        }
        // Destroyed sections count toward removedTotal.
        removedTotal += entries.size
        entries.clear()
        dirtySections.clear()
    }

    private fun sectionsOf(boxes: List<AABB>): Set<Long> {
        val keys = LinkedHashSet<Long>()
        // Y is clamped to the build height. For example, minBuildHeight -64 gives section -4, and
        // maxBuildHeight 320 gives section 19.
        val minY = level.mcLevel.minBuildHeight shr 4
        val maxY = (level.mcLevel.maxBuildHeight - 1) shr 4
        for (box in boxes) {
            // NaN or infinite bounds are skipped instead of being turned into section coordinates.
            if (!box.minX.isFinite() || !box.maxX.isFinite() || !box.minY.isFinite() ||
                !box.maxY.isFinite() || !box.minZ.isFinite() || !box.maxZ.isFinite()
            ) continue
            val x0 = SectionPos.blockToSectionCoord(box.minX)
            val x1 = SectionPos.blockToSectionCoord(box.maxX)
            val y0 = SectionPos.blockToSectionCoord(box.minY).coerceAtLeast(minY)
            // A box entirely above or below the world ends with y0 > y1, which gives an empty
            // range.
            val y1 = SectionPos.blockToSectionCoord(box.maxY).coerceAtMost(maxY)
            val z0 = SectionPos.blockToSectionCoord(box.minZ)
            val z1 = SectionPos.blockToSectionCoord(box.maxZ)
            // A box wider than MAX_SECTIONS_PER_AXIS sections on an axis is skipped rather than
            // building a huge area.
            if (x1 - x0 >= MAX_SECTIONS_PER_AXIS || y1 - y0 >= MAX_SECTIONS_PER_AXIS || z1 - z0 >= MAX_SECTIONS_PER_AXIS) continue
            // Only sections of loaded chunks are demanded, so unloaded terrain is neither built
            // nor kept alive.
            for (x in x0..x1) for (y in y0..y1) for (z in z0..z1) {
                if (level.mcLevel.hasChunk(x, z)) keys += SectionPos.asLong(x, y, z)
            }
        }
        return keys
    }

    private companion object {
        const val BUILD_BUDGET = 8
        const val IDLE_FRAMES_BEFORE_REMOVAL = 200L
        const val MAX_SECTIONS_PER_AXIS = 16
    }
}
