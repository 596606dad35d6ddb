package cn.velvatec.animation_graph.debug.buffer

import cn.velvatec.animation_graph.debug.FrameDebugData
import java.util.ArrayDeque

/** Size of the frame buffer; [compressionEnabled] is reported to the debug clients. */
data class DebugBufferConfig(
    val capacity: Int,
    val compressionEnabled: Boolean,
)

/** The last [DebugBufferConfig.capacity] frames, oldest first, for seeking back through them. */
class DebugDataBuffer(private val config: DebugBufferConfig) {
    /**
     * ArrayDeque is not thread-safe. Every access below is synchronized on this buffer.
     */
    private val frames = ArrayDeque<FrameDebugData>()

    fun getConfig(): DebugBufferConfig = config

    @Synchronized
    fun add(frame: FrameDebugData) {
        frames.addLast(frame)
        // A capacity below 1 is treated as 1. The oldest frames are dropped first, so the newest
        // is always kept.
        while (frames.size > config.capacity.coerceAtLeast(1)) frames.removeFirst()
    }

    @Synchronized
    fun getSize(): Int = frames.size

    /** -1 when the buffer is empty. */
    @Synchronized
    fun getOldestFrameId(): Long = frames.peekFirst()?.frameId ?: -1L

    /** -1 when the buffer is empty. */
    @Synchronized
    fun getLatestFrameId(): Long = frames.peekLast()?.frameId ?: -1L

    /**
     * Linear scan. Frame ids need not be contiguous, because sampled ids step by the sampling
     * rate, so an id that was never buffered returns null.
     */
    @Synchronized
    fun getFrame(frameId: Long): FrameDebugData? = frames.firstOrNull { it.frameId == frameId }

    /** Frames whose id lies in [fromId]..[toId], oldest first. */
    @Synchronized
    fun getFrameRange(fromId: Long, toId: Long): List<FrameDebugData> = frames.filter { it.frameId in fromId..toId }

    /** The newest [count] frames, oldest first. */
    @Synchronized
    fun getLatestFrames(count: Int): List<FrameDebugData> = frames.toList().takeLast(count.coerceAtLeast(0))

    @Synchronized
    fun clear() = frames.clear()
}
