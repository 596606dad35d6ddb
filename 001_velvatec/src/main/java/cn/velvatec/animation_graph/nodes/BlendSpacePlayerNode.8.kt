package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceSample
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import kotlin.math.abs

/**
 * 混合空间 Player 节点
 * 支持 1D 和 2D 混合空间
 * 根据输入参数动态计算采样点权重，并混合多个动画采样
 * 同时处理 Root Motion 的混合和传播
 * 
 * 内部采样播放：混合空间内部的样本是完整的 AnimationPlaybackInstance，
 * 但不受 clip 外部约束，只保留本节点的权重，由本节点根据输入参数动态控制权重
 */
class BlendSpacePlayerNode : NodeInstance() {
  private var blendSpaceDefinition: BlendSpaceDefinition? = null

  /**
   * Null until an input has been smoothed; the debug data then reports null.
   */
  private var smoothedX: Float? = null
  private var smoothedY: Float? = null
  private var smoothedWeights: FloatArray? = null

  private var triangles: List<Triangle>? = null

  /**
   * Keyed by sample index; each sample keeps its own previous time and last root motion between
   * ticks.
   */
  private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()

  private data class InternalSampleState(
    var prevAnimTime: Float = 0f,
    var hasInitializedTime: Boolean = false,
    var lastRootMotion: RootMotionData = RootMotionData.ZERO
  )

  private fun updateInternalSampleRootMotion(
    sampleIndex: Int,
    instance: AnimationPlaybackInstance,
    context: GraphContext
  ) {
    val sampleState = internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
    
    // An idle sample contributes zero root motion but keeps its stored time, so resuming continues
    // from that time.
    if (instance.state == AnimationPlaybackState.IDLE) {
      sampleState.lastRootMotion = RootMotionData.ZERO
      return
    }

    val animController = context.animController
    val rootBoneName = animController.resolveRootMotionBoneName(
      context.modelController.model?.origin, instance
    )

    // A clip with no track for the root bone still records its time, so a later tick does not take
    // the first-tick path and measure from time 0.
    if (instance.origin.getBoneAnimation(rootBoneName) == null) {
      sampleState.lastRootMotion = RootMotionData.ZERO
      sampleState.prevAnimTime = instance.typedTime
      sampleState.hasInitializedTime = true
      return
    }

    val currentTime = instance.typedTime

    // On the first tick the delta runs from prevAnimTime's default 0 to the current time, so a
    // sample that starts mid-clip reports the motion from clip start in one step.
    val rootMotionData = if (!sampleState.hasInitializedTime) {
      sampleState.hasInitializedTime = true
      computeRootMotionDelta(
        instance, rootBoneName, sampleState.prevAnimTime, currentTime,
        context.modelController.model?.origin
      )
    } else {
      if (isLoopSeam(sampleState.prevAnimTime, currentTime)) {
        computeLoopRootMotionDelta(
          instance, rootBoneName, sampleState.prevAnimTime, currentTime,
          context.modelController.model?.origin
        )
      } else {
        computeRootMotionDelta(
          instance, rootBoneName, sampleState.prevAnimTime, currentTime,
          context.modelController.model?.origin
        )
      }
    }

    sampleState.prevAnimTime = currentTime
    sampleState.lastRootMotion = rootMotionData
  }

  private fun computeRootMotionDelta(
    instance: AnimationPlaybackInstance,
    rootBoneName: String,
    startTime: Float,
    endTime: Float,
    modelOrigin: ModelOrigin?
  ): RootMotionData {
    val startRootPose = sampleRootBoneAt(instance, rootBoneName, startTime, modelOrigin)
    val endRootPose = sampleRootBoneAt(instance, rootBoneName, endTime, modelOrigin)

    // If either pose cannot be sampled, this tick contributes no motion instead of a partial
    // delta.
    if (startRootPose == null || endRootPose == null) {
      return RootMotionData.ZERO
    }

    val deltaPos = endRootPose.position.subtract(startRootPose.position)
    val deltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)

    return RootMotionData(deltaPos, deltaRot, 1.0f, 1.0f)
  }

  private fun computeLoopRootMotionDelta(
    instance: AnimationPlaybackInstance,
    rootBoneName: String,
    prevTime: Float,
    currentTime: Float,
    modelOrigin: ModelOrigin?
  ): RootMotionData {
    val startRootPose = sampleRootBoneAt(instance, rootBoneName, 0f, modelOrigin)
    val endRootPose = sampleRootBoneAt(instance, rootBoneName, instance.maxLength, modelOrigin)
    val prevRootPose = sampleRootBoneAt(instance, rootBoneName, prevTime, modelOrigin)
    val currentRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, modelOrigin)

    if (startRootPose == null || endRootPose == null || 
        prevRootPose == null || currentRootPose == null) {
      return RootMotionData.ZERO
    }

    // Across a loop seam the motion is split into the tail (prev to clip end) plus the head (clip
    // start to current). Example: prev at 0.9, current at 0.1 on a clip of length 1 gives
    // pose(1)-pose(0.9) + pose(0.1)-pose(0).
    val deltaPos = endRootPose.position.subtract(prevRootPose.position)
      .add(currentRootPose.position.subtract(startRootPose.position))

    val loopDeltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
    val deltaPrevToCurrent = computeDeltaRotation(prevRootPose.rotation, currentRootPose.rotation)

    // The rotation is the full-loop rotation composed with the plain prev-to-current rotation, not
    // a split of tail and head like the position.
    val deltaRot = Quaternionf(loopDeltaRot).mul(deltaPrevToCurrent)

    return RootMotionData(deltaPos, deltaRot, 1.0f, 1.0f)
  }


  private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
    val dt = currentTime - prevTime
    // Time only counts as wrapped when it moves backwards by more than 1e-4; smaller backward
    // jitter is treated as an ordinary forward delta.
    if (dt < -1e-4f) {
      return true
    }
    return false
  }

  private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
    val prevQuat = Quaternionf().rotateZYX(prevRot.z.toFloat(), prevRot.y.toFloat(), prevRot.x.toFloat())
    val currentQuat = Quaternionf().rotateZYX(currentRot.z.toFloat(), currentRot.y.toFloat(), currentRot.x.toFloat())
    // Yields the rotation that takes prevQuat to currentQuat; Euler angles are composed in Z, Y, X
    // order.
    val deltaRot = Quaternionf(prevQuat).invert().premul(currentQuat)
    return deltaRot
  }

  private fun buildDelaunayTriangulation(samples: List<BlendSpaceSample>): List<Triangle> {
    data class Edge(
      val x0: Float, val y0: Float, val idx0: Int,
      val x1: Float, val y1: Float, val idx1: Int
    ) {
      fun matches(other: Edge): Boolean {
        return (idx0 == other.idx0 && idx1 == other.idx1) ||
               (idx0 == other.idx1 && idx1 == other.idx0)
      }
    }

    // Fewer than three samples cannot form a triangle, so no triangulation is built.
    if (samples.size < 3) return emptyList()

    // Sorting by x, then y, then original index makes insertion order deterministic for equal
    // coordinates; indexMapping maps back to the caller's sample indices.
    val indexedSamples = samples.mapIndexed { i, sample -> Pair(i, sample) }
      .sortedWith(
        compareBy(
          { it.second.x },
          { it.second.y },
          { it.first }
        )
      )

    val sortedSamples = indexedSamples.map { it.second }
    val indexMapping = indexedSamples.map { it.first }

    val minX = sortedSamples.minOf { it.x }
    val maxX = sortedSamples.maxOf { it.x }
    val minY = sortedSamples.minOf { it.y }
    val maxY = sortedSamples.maxOf { it.y }

    val dx = maxX - minX
    val dy = maxY - minY
    // The super triangle extends ten times the larger extent (at least 1) beyond the centre so
    // every sample lies strictly inside it, even when all samples share one coordinate.
    val deltaMax = maxOf(dx, dy, 1f) * 10f
    val midX = (minX + maxX) / 2f
    val midY = (minY + maxY) / 2f

    // Negative indices -1, -2, -3 mark super-triangle vertices; any triangle touching them is
    // dropped at the end.
    val superTriangle = Triangle(
      midX - deltaMax, midY - deltaMax, -1,
      midX, midY + deltaMax, -2,
      midX + deltaMax, midY - deltaMax, -3
    ).ensureCCW()

    val triangulation = mutableListOf(superTriangle)

    for ((sortedIndex, sample) in sortedSamples.withIndex()) {
      val originalIndex = indexMapping[sortedIndex]
      
      val badTriangles = triangulation.filter { triangle ->
        triangle.isPointInCircumcircle(sample.x, sample.y)
      }

      val edges = badTriangles.flatMap { triangle ->
        listOf(
          Edge(triangle.x0, triangle.y0, triangle.listIndex0, triangle.x1, triangle.y1, triangle.listIndex1),
          Edge(triangle.x1, triangle.y1, triangle.listIndex1, triangle.x2, triangle.y2, triangle.listIndex2),
          Edge(triangle.x2, triangle.y2, triangle.listIndex2, triangle.x0, triangle.y0, triangle.listIndex0)
        )
      }

      // 只属于一个坏三角形的边构成空洞的边界
      val uniqueEdges = edges.filter { edge ->
        edges.count { it.matches(edge) } == 1
      }

      triangulation.removeAll(badTriangles)

      for (edge in uniqueEdges) {
        val newTriangle = Triangle(
          edge.x0, edge.y0, edge.idx0,
          edge.x1, edge.y1, edge.idx1,
          sample.x, sample.y, originalIndex
        ).ensureCCW()
        val area = newTriangle.signedArea()
        // Near-degenerate triangles, such as those from collinear points, are discarded so later
        // barycentric weights never divide by a near-zero area.
        if (abs(area) > 1e-4f) {
          triangulation.add(newTriangle)
        }
      }
    }

    // Only triangles made entirely of real samples are returned; with all samples collinear this
    // list can be empty.
    return triangulation.filter { triangle ->
      triangle.listIndex0 >= 0 && triangle.listIndex1 >= 0 && triangle.listIndex2 >= 0
    }
  }

  private fun triangleArea(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float {
    return 0.5f * ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0))
  }

  override fun getDebugCustomData(): Map<String, Any?> {
    return mapOf(
      "blendSpaceId" to blendSpaceDefinition?.id,
      "type" to blendSpaceDefinition?.type?.name,
      "x" to smoothedX,
      "y" to smoothedY,
      "weights" to smoothedWeights?.toList(),
      "activeSamples" to activeSampleDebugSummary(),
      "sampleCount" to blendSpaceDefinition?.sampleCount,
      "triangleCount" to triangles?.size,
      "targetWeightInterpolationSpeedPerSec" to blendSpaceDefinition?.effectiveTargetWeightInterpolationSpeedPerSec
    )
  }
}
