package cn.velvatec.animation.root_motion.runtime

import cn.velvatec.animation.root_motion.source.RootMotionAccumulateMode
import cn.velvatec.animation.root_motion.source.RootMotionContext
import cn.velvatec.animation.root_motion.source.RootMotionFrame
import cn.velvatec.animation.root_motion.source.RootMotionSource

/**
 * The root motion sources of one controller. Each step runs every source from the lowest priority
 * to the highest: an OVERRIDE source replaces what the lower ones produced, an ADDITIVE source adds
 * to it. Finished sources are dropped after the step. Each dropped source leaves a removal record
 * with its reason until [consumeRemoval] takes it.
 */
class RootMotionSourceGroup {
    private val sources = ArrayList<RootMotionSource>()
    private var nextId = 1
    private var elapsedTime = 0.0
    private val removals = HashMap<Int, RootMotionSourceRemoval>()

    @Synchronized
    fun generateId(): Int = nextId++

    /** Adds [source], replacing one with the same id; returns its id. */
    @Synchronized
    fun addSource(source: RootMotionSource): Int {
        // The replaced source leaves no removal record, and the new one goes to the end of the
        // list.
        sources.removeAll { it.id == source.id }
        sources.add(source)
        return source.id
    }

    @Synchronized
    fun removeSource(id: Int): Boolean = drop(RootMotionSourceRemovalReason.EXPLICIT) { it.id == id }

    @Synchronized
    fun getSource(id: Int): RootMotionSource? = sources.firstOrNull { it.id == id }

    /** Returns and forgets the removal record of source [id], or null when there is none. */
    @Synchronized
    fun consumeRemoval(id: Int): RootMotionSourceRemoval? = removals.remove(id)

    @Synchronized
    fun getSourceCount(): Int = sources.size

    @Synchronized
    fun reset() {
        // Old records are cleared first, so after a reset only the CLEARED records of this reset
        // remain.
        removals.clear()
        drop(RootMotionSourceRemovalReason.CLEARED) { true }
        elapsedTime = 0.0
    }

    @Synchronized
    fun prepareRootMotion(deltaTime: Double, context: RootMotionContext): RootMotionFrame {
        // Sources get the group's total time since the last reset as tickTime, not a per-source
        // time.
        elapsedTime += deltaTime
        var deltaPos = RootMotionFrame.ZERO.deltaPosWorld
        var deltaYaw = 0.0
        // sortedBy is stable, so sources of equal priority run in list order; a source replaced
        // through addSource moves behind its equals.
        for (source in sources.sortedBy { it.priority }) {
            // A source finished or marked between steps contributes nothing now and is dropped
            // below.
            if (source.isFinished || source.status.markedForRemoval) continue
            val frame = source.step(deltaTime, elapsedTime, context)
            when (source.mode) {
                RootMotionAccumulateMode.OVERRIDE -> {
                    deltaPos = frame.deltaPosWorld
                    deltaYaw = frame.deltaYaw
                }
                RootMotionAccumulateMode.ADDITIVE -> {
                    deltaPos = deltaPos.add(frame.deltaPosWorld)
                    deltaYaw += frame.deltaYaw
                }
            }
        }
        // This drop runs first, so a source both finished and marked is recorded as FINISHED.
        drop(RootMotionSourceRemovalReason.FINISHED) { it.isFinished }
        drop(RootMotionSourceRemovalReason.MARKED_FOR_REMOVAL) { it.status.markedForRemoval }
        return RootMotionFrame(deltaPos, deltaYaw)
    }

    private fun drop(reason: RootMotionSourceRemovalReason, predicate: (RootMotionSource) -> Boolean): Boolean {
        val dropped = sources.filter(predicate)
        dropped.forEach { removals[it.id] = RootMotionSourceRemoval(it.id, reason) }
        return sources.removeAll(dropped)
    }

    @Synchronized
    fun toDebugString(): String = sources.joinToString(prefix = "[", postfix = "]") {
        "${it.javaClass.simpleName}(id=${it.id}, priority=${it.priority}, mode=${it.mode}, finished=${it.isFinished})"
    }
}
