package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.LevelNavWorld
import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import cn.velvatec.npc.ai.navigation.core.PathSmoothingConfig
import cn.velvatec.npc.ai.navigation.provider.DefaultAutoProvider
import cn.velvatec.npc.ai.navigation.provider.SkillAvailabilityProvider
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3

/**
 * Walks a mob along a planned path, one component per mob. Each mob tick it advances past the
 * nodes it has reached, asks the skill provider before skill edges (jump, vault, ...) and has the
 * edge executed, reports gaps and getting stuck, and hands the smoothed movement toward the
 * lookahead point to the mob's locomotion driver. Reaching the last node completes the path.
 */
class PathFollowingComponent private constructor(
    private val mob: Mob,
    private val provider: SkillAvailabilityProvider,
) {
    private var path: Path? = null
    private var index = 0
    private var paused = false
    private var smoothing = NpcPathLocomotionSmoother.State()
    /**
     * -1 matches no node index, so the first skill edge of a new path is always asked.
     */
    private var lastExecutedEdgeIndex = -1
    private val stuckDetector = StuckDetector(mob)
    private val gapDetector = GapDetector(mob)

    val isActive: Boolean
        get() = path != null && !paused

    /**
     * Starts on a new path, replacing any current one. The nodes are smoothed first when the
     * config allows it; the smoothing is reported when it changed the path.
     */
    fun startFollowing(path: Path, agent: NavAgentProfile, filter: NavFilter, smoothingConfig: PathSmoothingConfig) {
        val smoothedNodes = PathSmoother.smooth(path.nodes, LevelNavWorld(mob.level()), agent, filter, smoothingConfig, mob.uuid)
        if (smoothedNodes != path.nodes) {
            PathEventBus.emit(
                PathEventBus.PathEvent.PathSmoothed(mob.uuid, path.nodes, smoothedNodes, PathSmoother.getAnchorPoints(path.nodes))
            )
        }
        // Only the nodes are replaced; the path's other fields are kept, and all per-path progress
        // is reset below.
        this.path = path.copy(nodes = smoothedNodes)
        index = 0
        paused = false
        lastExecutedEdgeIndex = -1
        smoothing = NpcPathLocomotionSmoother.State()
    }

    /** Drops the path and lets the mob come to rest. Returns false when it had none. */
    fun stop(): Boolean {
        val had = path != null
        path = null
        paused = false
        if (had) NpcLocomotionDriver.getOrCreate(mob).stop("path_stopped")
        return had
    }

    fun tick() {
        val current = path ?: return
        // Paths are only followed on the server. A paused component keeps its path and index for
        // resume.
        if (paused || mob.level().isClientSide) return
        // stop() runs before the event, so listeners see the component already without a path.
        if (current.isExpired()) {
            stop()
            PathEventBus.emit(PathEventBus.PathEvent.Failed(mob.uuid, "path_expired"))
            return
        }
        advance(current)
        // Completion clears the path directly instead of calling stop(), so the driver gets
        // releasePath rather than stop.
        if (index >= current.nodes.size) {
            path = null
            NpcLocomotionDriver.getOrCreate(mob).releasePath("path_completed", false)
            PathEventBus.emit(PathEventBus.PathEvent.Completed(mob.uuid, current))
            return
        }
        executeEdge(current)
        // A denied edge has stopped the path inside executeEdge; nothing more runs this tick.
        if (path == null) return
        gapDetector.check(current, index)?.let { PathEventBus.emit(PathEventBus.PathEvent.GapDetected(mob.uuid, it)) }
        stuckDetector.check()?.let { (pos, duration) -> PathEventBus.emit(PathEventBus.PathEvent.Stuck(mob.uuid, pos, duration)) }

        val gait = NpcLocomotionGait.WALK
        val result = NpcPathLocomotionSmoother.resolve(
            currentPosition = mob.position(),
            path = current,
            currentIndex = index,
            nodePosition = ::nodePosition,
            gait = gait,
            previous = smoothing,
        )
        smoothing = result.state
        NpcLocomotionDriver.getOrCreate(mob).requestPathMove(
            NpcLocomotionRequest(
                target = result.target,
                desiredVelocity = result.desiredVelocity,
                desiredYawDeg = result.desiredYawDeg,
                gait = gait,
                speedMultiplier = PathCrowdManager.speedFactor(mob),
                rootMotionPlanar = false,
            )
        )
    }

    /** Moves the node index past every node the mob stands on or has passed. */
    private fun advance(current: Path) {
        // Several nodes can be passed in one tick. A node counts as reached within 0.5 blocks
        // horizontally of its bottom centre and 1 block vertically; a mob at (10.3, 64, 5.5) and
        // node (10, 64, 5), point (10.5, 64, 5.5), give 0.2 squared = 0.04 <= 0.25.
        while (index < current.nodes.size) {
            val node = nodePosition(current.nodes[index])
            val dx = node.x - mob.x
            val dz = node.z - mob.z
            val reached = dx * dx + dz * dz <= REACH_DISTANCE_SQR && abs(node.y - mob.y) <= REACH_HEIGHT
            if (!reached) return
            index++
        }
    }

    /**
     * Before a skill edge (or a step up) the provider is asked once; an allowed edge is executed
     * and the decision is reported. A denied edge fails the path; a delayed one is asked again
     * next tick.
     */
    private fun executeEdge(current: Path) {
        val node = current.nodes[index]
        val edge = node.edgeTag
        if (!edge.requiresSkill && edge != Path.EdgeTag.STEP_UP) return
        // An executed edge is not asked again while the index stays on it; DELAY leaves this
        // unset, so the edge is asked again next tick.
        if (lastExecutedEdgeIndex == index) return
        // The first node has no predecessor, so its edge starts at the mob's block.
        val from = current.nodes.getOrNull(index - 1)?.pos ?: mob.blockPosition()
        val decision = provider.canUseSkillForTraversal(edge, from, node.pos)
        val executed = decision == SkillAvailabilityProvider.Decision.ALLOW
        if (executed) {
            EdgeExecutionManager.execute(mob, edge, from, node.pos)
            lastExecutedEdgeIndex = index
        }
        // DELAY is not reported, so an edge kept waiting emits nothing until it is allowed or
        // denied.
        if (decision != SkillAvailabilityProvider.Decision.DELAY) {
            PathEventBus.emit(PathEventBus.PathEvent.TraversalResult(mob.uuid, edge, decision, executed))
        }
        if (decision == SkillAvailabilityProvider.Decision.DENY) {
            stop()
            PathEventBus.emit(PathEventBus.PathEvent.Failed(mob.uuid, "traversal_denied:${edge.name.lowercase()}"))
        }
    }

    private fun nodePosition(node: Path.PathNode): Vec3 = Vec3.atBottomCenterOf(node.pos)

    companion object {
        private const val REACH_DISTANCE_SQR = 0.5 * 0.5
        private const val REACH_HEIGHT = 1.0

        // Keyed by mob UUID; an entry stays, even with no path, until remove() is called.
        private val components = ConcurrentHashMap<UUID, PathFollowingComponent>()

        /** The mob's component; provider is only used when this creates it. */
        fun getOrCreate(mob: Mob, provider: SkillAvailabilityProvider = DefaultAutoProvider()): PathFollowingComponent =
            components.computeIfAbsent(mob.uuid) { PathFollowingComponent(mob, provider) }

        fun hasActivePath(entityId: UUID): Boolean = components[entityId]?.isActive == true

        fun stop(entityId: UUID): Boolean = components[entityId]?.stop() ?: false

        fun pause(entityId: UUID): Boolean {
            val component = components[entityId] ?: return false
            // Only a component that is following and not yet paused can pause. Path and index are
            // kept, but locomotion is stopped.
            if (component.path == null || component.paused) return false
            component.paused = true
            NpcLocomotionDriver.getOrCreate(component.mob).stop("path_paused")
            return true
        }

        fun resume(entityId: UUID): Boolean {
            val component = components[entityId] ?: return false
            if (component.path == null || !component.paused) return false
            // Following continues from the kept index on the next tick(), which still checks
            // expiry first.
            component.paused = false
            return true
        }

        fun tick(mob: Mob) {
            components[mob.uuid]?.tick()
        }

        fun remove(mob: Mob) {
            components.remove(mob.uuid)
        }
    }
}
