package cn.velvatec.animation.root_motion.runtime

import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.world.phys.Vec3

/**
 * The registered [RootMotionApplicationWrapper]s. [wrap] passes a frame through each in the order
 * they were added, every one seeing the movement the previous one returned.
 */
object RootMotionApplicationWrappers {
    /**
     * Iteration works on a snapshot, so a wrapper added during wrap only takes part from the next
     * call.
     */
    private val wrappers = CopyOnWriteArrayList<RootMotionApplicationWrapper>()

    /** Registers [wrapper] once; adding it again changes nothing. */
    fun add(wrapper: RootMotionApplicationWrapper) {
        wrappers.addIfAbsent(wrapper)
    }

    /**
     * With no wrappers the frame's own combined movement comes back unchanged.
     */
    fun wrap(frame: RootMotionApplicationFrame): Vec3 =
        wrappers.fold(frame.combinedDeltaMovement) { movement, wrapper ->
            wrapper.wrap(frame.copy(combinedDeltaMovement = movement))
        }
}
