/*
 * Runs a Bullet physics world for one Minecraft level on its own single-thread executor, fed once
 * per game tick by requestStep. On the game thread, requestStep refreshes the entity list, fires
 * body tick events, updates cached body state and builds terrain demand boxes, then sends a step
 * request through a conflated channel. The coroutine launched by start receives each request and
 * advances the world in three substeps of 1/60 s; the listener callbacks around each substep fire
 * body and bus events, run queued tasks, dispatch entity ticks serially or as parallel animation
 * batches, and publish the query snapshot after the last substep. The RUNNING/IDLE state, guarded
 * by stepStateLock, keeps game-thread preparation and a running step apart. start must run before
 * requestStep does anything, and close and restart tear down and rebuild the executors and scope.
 */
package cn.velvatec.physics.level

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.playback.apply.AnimationPlaybackApplier
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.scheduling.AnimationBatchAdmissionDiagnostics
import cn.velvatec.animation_graph.scheduling.AnimationBatchAdmissionReason
import cn.velvatec.animation_graph.scheduling.AnimationBatchCircuitBreaker
import cn.velvatec.animation_graph.scheduling.AnimationBatchStage
import cn.velvatec.animation_graph.scheduling.AnimationBatchStageContext
import cn.velvatec.animation_graph.scheduling.AnimationBatchStageOrder
import cn.velvatec.animation_graph.scheduling.AnimationBatchTiming
import cn.velvatec.animation_graph.scheduling.AnimationBatchTimingDiagnostics
import cn.velvatec.animation_graph.scheduling.classifyAnimationBatchAdmission
import cn.velvatec.animation_graph.scheduling.parallelMapOrdered
import cn.velvatec.animation_graph.scheduling.shouldRunParallelBatch
import cn.velvatec.animation_graph.scheduling.supportsAnimationBatch
import cn.velvatec.npc.DbeNpc
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.body.PhysicsBodyEvent
import cn.velvatec.physics.body.PhysicsRigidBodyEntity
import cn.velvatec.physics.body.owner
import cn.velvatec.physics.body.stateOf
import cn.velvatec.physics.event.PhysicsEntityTickEvent
import cn.velvatec.physics.event.PhysicsLevelTickEvent
import cn.velvatec.physics.query.PhysicsQuerySnapshot
import cn.velvatec.physics.query.PhysicsQueryTypes
import cn.velvatec.physics.terrain.PhysicsTerrainChunkManager
import cn.velvatec.physics.terrain.PhysicsTerrainChunkSection
import cn.velvatec.physics.terrain.PhysicsTerrainDemand
import cn.velvatec.physics.terrain.PhysicsTerrainDemandPolicy
import cn.velvatec.physics.terrain.PhysicsTerrainMutation
import cn.velvatec.physics.terrain.PhysicsTerrainMutationInbox
import cn.velvatec.physics.terrain.PhysicsTerrainMutationWakePolicy
import cn.velvatec.physics.terrain.PhysicsTerrainMutationWakeStats
import cn.velvatec.physics.terrain.PhysicsTerrainPendingMutation
import cn.velvatec.physics.terrain.PhysicsTerrainBlockShapeManager
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import cn.velvatec.tools.util.InlineEventHandler
import cn.velvatec.tools.util.math.toAABB
import cn.velvatec.tools.util.math.toVec3
import cn.velvatec.tools.util.triggerEvent
import cn.velvatec.physics.body.isColliding
import cn.velvatec.physics.body.name
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.PhysicsTickListener
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.joints.New6Dof
import com.jme3.bullet.objects.PhysicsRigidBody
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.neoforged.neoforge.common.NeoForge
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

/**
 * Subclasses supply only requestEntities. Every other member is shared between the game thread
 * (requestStep, registration, terrain mutation enqueueing) and the physics thread (run and the two
 * listener callbacks).
 */
abstract class PhysicsLevel(val name: String, open val mcLevel: Level) : AutoCloseable,
    PhysicsTaskQueue,
    PhysicsTickListener {
    /**
     * Single-thread executor that owns the physics world. close closes it and restart replaces it,
     * so it is a var with a private setter.
     */
    var dispatcher: ExecutorCoroutineDispatcher = createPhysicsDispatcher()
        private set
    /**
     * Pool of up to four threads for the evaluate stage of parallel animation batches. close shuts
     * it down only when it is executor-backed.
     */
    var animGraphDispatcher: CoroutineDispatcher = createAnimGraphDispatcher()
        private set
    /**
     * Its executor runs the update stage of parallel animation batches through parallelMapOrdered.
     */
    private var entityAnimationBatchDispatcher = createEntityAnimationBatchDispatcher()
    /**
     * Consulted on every substep through isEnabled. A failed parallel batch calls
     * disableAfterFailure, after which entities fall back to serial dispatch.
     */
    private val animationBatchCircuitBreaker = AnimationBatchCircuitBreaker()
    /**
     * Built from dispatcher, so every coroutine launched here runs on the physics thread. Uncaught
     * failures are routed to handleException.
     */
    var scope = createPhysicsScope()
        private set
    /**
     * Holds RUNNING from just before the first substep until the last substep finishes, and IDLE
     * otherwise. requestStep reads it to choose between the overload warning and the preparation
     * path.
     */
    private val stateFlow = MutableStateFlow(PhysicsLevelState.IDLE)
    val state = stateFlow.asStateFlow()
    /**
     * A success is recorded after each completed step, and a failure decides whether
     * handleException restarts the level.
     */
    private val crashRecoveryTracker = PhysicsLevelCrashRecoveryTracker()
    /**
     * Advanced once per substep, so three times per step. Every throttle interval below (20, 1800)
     * counts substeps, not game ticks.
     */
    var tickCount = 0
    /**
     * Issues step requests, accepts or drops them on receipt, and records completion or failure.
     * Its epoch is opened in start and closed in close.
     */
    private val physicsStepSequencer = PhysicsLevelStepSequencer()
    /**
     * Conflated, so at most one unreceived request exists. A newer send replaces a pending one
     * instead of queueing behind it.
     */
    private val physicsTickChannel = Channel<PhysicsLevelStepRequest>(Channel.CONFLATED)
    /**
     * run sends each step completion here. Being conflated, that send never suspends and only the
     * latest unread completion is kept.
     */
    private val stepCompletedChannel = Channel<PhysicsLevelStepCompletion>(Channel.CONFLATED)
    // Guards the IDLE check in requestStep against the physics thread entering RUNNING.
    private val stepStateLock = Any()
    /**
     * Set on the physics thread only after the world, snapshot and terrain managers exist. close
     * clears it under stepStateLock, which is the same lock requestStep checks it under.
     */
    @Volatile
    private var physicsWorldReady = false

    /**
     * Assigned inside the coroutine launched by start. Code that may run earlier guards on
     * ::world.isInitialized.
     */
    lateinit var world: PhysicsWorld
        private set
    /**
     * Cleared by close. Nothing in this class adds entries to it.
     */
    val hostManager = ConcurrentHashMap<PhysicsHost, Map<String, PhysicsCollisionObject>>()
    /**
     * Tasks keyed by phase and then by a string key. queuedTaskCount counts them and close clears
     * them.
     */
    val taskMap = ConcurrentHashMap<PhysicsTaskPhase, ConcurrentHashMap<String, () -> Unit>>()
    /**
     * Per-phase FIFO deques required by PhysicsTaskQueue. They are counted and cleared the same
     * way as taskMap.
     */
    override val immediateQueue = ConcurrentHashMap<PhysicsTaskPhase, ConcurrentLinkedDeque<() -> Unit>>()

    /**
     * nanoTime taken at the end of the last completed step.
     */
    var lastPhysicsTickTime = System.nanoTime()
    /**
     * Wall-clock length of the last completed step, in nanoseconds, covering all three substeps.
     */
    var lastStepTickTime = 0L
    /**
     * Decremented on every requestStep call and set to 40 after an overload warning, so a warning
     * is logged at most once per 40 calls while overloaded.
     */
    var overloadWarnCooldown = 0
    /**
     * Baselines for the added and removed object deltas in the overload detail log, advanced each
     * time that log is written.
     */
    private var lastOverloadAddedObjectCount = 0L
    private var lastOverloadRemovedObjectCount = 0L
    @Volatile
    private var currentStepStartNanos = 0L
    @Volatile
    private var lastStepDiagnostics = PhysicsStepDiagnostics.EMPTY
    /**
     * This and the other currentStep* fields are zeroed by resetStepDiagnostics at the start of
     * each step. The callbacks add to them with += on every substep, so they hold totals for all
     * three substeps.
     */
    private var currentStepPreEventNanos = 0L
    private var currentStepPreTaskNanos = 0L
    private var currentStepEntityEventNanos = 0L
    private var currentStepEntityEventCount = 0
    private var currentStepSlowestEntityEventNanos = 0L
    private var currentStepSlowestEntityEventLabel = "none"
    /**
     * Holds at most ENTITY_EVENT_TOP_LIMIT samples, kept sorted slowest first by
     * recordEntityEventSample.
     */
    private var currentStepEntityEventTop = mutableListOf<PhysicsLevelEntityEventSample>()
    private var currentStepPostEventNanos = 0L
    private var currentStepPostTaskNanos = 0L
    /**
     * These four are measured on the game thread in requestStep and only appear in the step
     * diagnostics log.
     */
    private var currentRequestEntitiesNanos = 0L
    private var currentRequestEntityCount = 0
    private var currentRequestPlayerCount = 0
    private var currentRequestAnimatableCount = 0
    /**
     * Entities registered for physics ticks. registeredEntityPhysicsTicks filters out entities
     * that are removed or belong to another level.
     */
    private val entityPhysicsTickRegistry = ConcurrentHashMap.newKeySet<Entity>()
    /**
     * The subset of registered entities whose tick event must fire on every substep, not only on
     * the first.
     */
    private val allSubstepEntityPhysicsTickRegistry = ConcurrentHashMap.newKeySet<Entity>()
    /**
     * Index of the running substep (0 to 2 during a step). Outside a step, run resets the pair to
     * 0 and 1.
     */
    private var currentPhysicsSubstepIndex = 0
    private var currentPhysicsSubstepCount = 1
    /**
     * Read once at construction. Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case.
     */
    private val entityEventAllSubsteps = java.lang.Boolean.getBoolean("dbe.physics_entity_event_all_substeps")
    /**
     * Makes the cadence and batch configuration log appear once per instance. restart does not
     * reset it.
     */
    private var entityEventCadenceLogged = false
    /**
     * Starts far in the past so the first interval check in each throttled log passes immediately.
     */
    private var lastDiagnosticsLogTick = -1_000_000
    private var lastResourceDiagnosticsTick = -1_000_000
    /**
     * Last substep tick at which each entity label was detail-logged, used to log a given entity
     * at most once per 20 substeps.
     */
    private val lastEntityEventDetailLogTick = ConcurrentHashMap<String, Int>()
    /**
     * Keeps up to 36,000 step samples and ignores the first 200 steps after each reset.
     */
    private val physicsPerformanceRecorder = PhysicsLevelPerformanceRecorder(
        PHYSICS_PERF_SAMPLE_CAPACITY,
        PHYSICS_PERF_WARMUP_BATCHES
    )
    /**
     * Replaced by requestStep on every call and read by prePhysicsTick and the diagnostics on the
     * physics thread.
     */
    var entities: List<Entity> = emptyList()
    private set
    /**
     * Created in start's coroutine. markTerrainDirty, requestStep and the logs check isInitialized
     * before using it.
     */
    lateinit var terrainManager: PhysicsTerrainChunkManager
    lateinit var terrainBlockShapeManager: PhysicsTerrainBlockShapeManager

    /**
     * Gives each enqueued terrain mutation a strictly increasing id.
     */
    private val terrainMutationSequence = AtomicLong()
    /**
     * Holds pending mutations, bounded to TERRAIN_MUTATION_MAX_PENDING_SECTIONS sections.
     */
    private val terrainMutationInbox = PhysicsTerrainMutationInbox(TERRAIN_MUTATION_MAX_PENDING_SECTIONS)
    /**
     * Mutations currently being matched against bodies. A batch is kept until one full pass over
     * the bodies completes, which may take several steps.
     */
    private var activePhysicsTerrainMutationBatch = emptyList<PhysicsTerrainPendingMutation>()
    /**
     * Position in the body list where the next scan resumes. It wraps modulo the list size.
     */
    private var activePhysicsTerrainMutationScanCursor = 0
    /**
     * Bodies still to visit for the active batch. It is set to the body count when a batch starts,
     * so each body is scanned once per batch.
     */
    private var activePhysicsTerrainMutationScansRemaining = 0
    /**
     * Running totals since construction, published through terrainMutationWakeStats.
     */
    private var terrainMutationDeferredCount = 0L
    private var terrainMutationBodiesScanned = 0L
    private var terrainMutationBodiesWoken = 0L
    private var terrainMutationWakeNanos = 0L
    @Volatile
    var terrainMutationWakeStats = PhysicsTerrainMutationWakeStats.EMPTY
        private set
    @Volatile
    private var querySnapshot: PhysicsQuerySnapshot? = null
    /**
     * Incremented before each publish. freshAnimationQueryView compares it with the snapshot's own
     * published sequence.
     */
    private val querySnapshotPublishSequence = AtomicLong()
    @Volatile
    private var querySnapshotPublishedGameTick = Long.MIN_VALUE
    /**
     * Returns the snapshot whenever it reports ready, without the sequence and age checks that
     * freshAnimationQueryView applies.
     */
    val physicsQueryView: PhysicsQueryTypes?
        get() {
            val snapshot = querySnapshot ?: return null
            return snapshot.takeIf { it.isReady() }
        }

    /** Rebuilds the terrain section holding [pos] at the next request. */
    fun markTerrainDirty(pos: BlockPos) {
        // Before start has created the terrain manager, the position is silently dropped.
        if (::terrainManager.isInitialized) terrainManager.markDirty(pos)
    }

    fun getPhysicsStepSequenceStats(): PhysicsLevelStepSequenceStats = physicsStepSequencer.stats()

    /**
     * Returns the snapshot only if it is ready, its published sequence equals the latest publish
     * counter, and it was published no more than maxAgeTicks game ticks ago. For example,
     * published at gameTime 500: at 501 the age is 1 and the snapshot is returned with the default
     * of 1, while at 502 it is null. A publish that did not become ready leaves the sequences
     * unequal, which also yields null.
     */
    internal fun freshAnimationQueryView(maxAgeTicks: Long = 1L): PhysicsQueryTypes? {
        val snapshot = querySnapshot ?: return null
        val ageTicks = mcLevel.gameTime - querySnapshotPublishedGameTick
        return snapshot.takeIf {
            it.isReady() &&
                it.publishedPhysicsSequence == querySnapshotPublishSequence.get() &&
                ageTicks in 0L..maxAgeTicks
        }
    }

    /**
     * These three hooks forward world changes to the snapshot's queues. They do nothing while the
     * snapshot is null.
     */
    internal fun onPhysicsObjectAdded(pco: PhysicsCollisionObject) {
        querySnapshot?.enqueueAdd(pco)
    }

    internal fun onPhysicsObjectRemoved(pco: PhysicsCollisionObject) {
        querySnapshot?.enqueueRemove(pco)
    }

    internal fun onPhysicsObjectShapeReplaced(pco: PhysicsCollisionObject) {
        querySnapshot?.enqueueShapeReplacement(pco)
    }

    /**
     * Declared as an extension on CoroutineScope, so isActive reflects the scope's job and
     * cancelling the scope ends the loop. receive suspends until requestStep signals.
     */
    suspend fun CoroutineScope.run() {
        val physicsTimeStep = 1f / TPS
        // Three substeps of 1/60 s advance the world by 0.05 s per accepted request.
        val updateCount = 3
        while (isActive) {
            val request = physicsTickChannel.receive()
            // The sequencer may reject a request. In that case it is dropped and the loop waits
            // for the next one.
            val acceptedRequest = physicsStepSequencer.accept(request, System.nanoTime()) ?: continue
            val start = System.nanoTime()
            currentStepStartNanos = start
            // Zeroes the accumulators before RUNNING is published, so the callbacks only add time
            // from this step.
            resetStepDiagnostics()
            // Taken under the same lock that requestStep holds across its whole preparation
            // branch, so a step cannot start while the game thread is updating body state and
            // terrain.
            synchronized(stepStateLock) { stateFlow.value = PhysicsLevelState.RUNNING }
            // Read by the callbacks to decide entity event cadence and when to publish the
            // snapshot.
            currentPhysicsSubstepCount = updateCount
            try {
                repeat(updateCount) { substepIndex ->
                    currentPhysicsSubstepIndex = substepIndex
                    tickCount++
                    processPhysicsTerrainMutationWakes()
                    world.update(physicsTimeStep, 0, false, true, false)
                }
            } catch (throwable: Throwable) {
                physicsStepSequencer.fail(acceptedRequest)
                throw throwable
            }
            // Restores the outside-a-step defaults, index 0 and count 1.
            currentPhysicsSubstepIndex = 0
            currentPhysicsSubstepCount = 1
            // Written outside the lock. Going to IDLE only widens what requestStep may do.
            stateFlow.value = PhysicsLevelState.IDLE
            lastStepTickTime = System.nanoTime() - start
            lastPhysicsTickTime = System.nanoTime()
            // physicsStepNanos is the remainder once the measured callback phases are taken away.
            // For example, with 12 ms total, 1 ms pre events, 0.5 ms pre tasks, 6 ms entity
            // events, 1 ms post events and 0.5 ms post tasks, 3 ms is attributed to the solver. It
            // is floored at 0.
            lastStepDiagnostics = PhysicsStepDiagnostics(
                totalNanos = lastStepTickTime,
                physicsStepNanos = (
                    lastStepTickTime -
                    currentStepPreEventNanos -
                    currentStepPreTaskNanos -
                    currentStepEntityEventNanos -
                    currentStepPostEventNanos -
                    currentStepPostTaskNanos
                ).coerceAtLeast(0L),
                preEventNanos = currentStepPreEventNanos,
                preTaskNanos = currentStepPreTaskNanos,
                entityEventNanos = currentStepEntityEventNanos,
                entityEventCount = currentStepEntityEventCount,
                slowestEntityEventNanos = currentStepSlowestEntityEventNanos,
                slowestEntityEventLabel = currentStepSlowestEntityEventLabel,
                entityEventTop = currentStepEntityEventTop.toList(),
                postEventNanos = currentStepPostEventNanos,
                postTaskNanos = currentStepPostTaskNanos,
                steps = updateCount
            )
            // When the sequencer declines to complete the request, the step's performance record,
            // logs, completion message and crash-tracker success are all skipped.
            val completion = physicsStepSequencer.complete(acceptedRequest, System.nanoTime(), updateCount) ?: continue
            if (diagnosticsEnabled()) {
                physicsPerformanceRecorder.record(
                    lastStepDiagnostics.totalNanos,
                    lastStepDiagnostics.physicsStepNanos,
                    world.pcoList.size
                )
                if (physicsPerformanceRecorder.shouldLogAt(PHYSICS_PERF_LOG_INTERVAL_BATCHES)) {
                    logPhysicsPerformanceSummary("periodic")
                }
            }
            logCompletedStepDiagnostics(lastStepDiagnostics)
            logResourceDiagnostics()
            // Conflated, so this send never suspends the physics loop.
            stepCompletedChannel.send(completion)
            // Recorded only after the step completed and its completion was sent.
            crashRecoveryTracker.recordSuccess()
        }
    }

    /**
     * Logs at most once per 1800 substeps, which is 600 steps, and only when diagnostics are
     * enabled.
     */
    private fun logResourceDiagnostics() {
        if (!diagnosticsEnabled()) {
            return
        }
        if (tickCount - lastResourceDiagnosticsTick < 1800) {
            return
        }
        lastResourceDiagnosticsTick = tickCount
        val runtime = Runtime.getRuntime()
        // Used heap is committed minus free memory, in whole MiB. For example, 512 MiB committed
        // with 200 MiB free reports 312.
        val usedHeapMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
        DbeNpc.LOGGER.info(
            "[PhysicsResourceDiag] name={} tick={} chunks={} heapUsedMb={} heapCommittedMb={} heapMaxMb={} entities={} bodies={} queuedTasks={} terrainStats={}",
            name,
            tickCount,
            mcLevel.chunkSource.loadedChunksCount,
            usedHeapMb,
            runtime.totalMemory() / 1024 / 1024,
            runtime.maxMemory() / 1024 / 1024,
            entities.size,
            if (::world.isInitialized) world.pcoList.size else 0,
            queuedTaskCount(),
            if (::terrainManager.isInitialized) terrainManager.stats else "uninitialized"
        )
    }

    /**
     * Called once per game tick. If a step is still RUNNING, it only logs an overload warning and
     * re-signals; it does not rebuild terrain demand. Otherwise it updates body state and terrain
     * from this thread before signalling the next step. It does nothing until start has created
     * the world and the terrain managers it reads.
     */
    fun requestStep() {
        // All three must exist. They are created together in start's coroutine, and until then a
        // call does nothing, not even the entity refresh.
        if (!::world.isInitialized || !::terrainManager.isInitialized || !::terrainBlockShapeManager.isInitialized) return
        val requestEntityCollectStart = System.nanoTime()
        // The entity list and its counts refresh on every call, even when a step is still running.
        entities = requestEntities()
        currentRequestEntitiesNanos = System.nanoTime() - requestEntityCollectStart
        currentRequestEntityCount = entities.size
        currentRequestPlayerCount = entities.count { it is Player }
        currentRequestAnimatableCount = entities.count { it is AnimationEntityAnimatable<*> }
        // Decremented before the lock, so the cooldown counts calls rather than warnings.
        if (overloadWarnCooldown > 0) {
            overloadWarnCooldown--
        }
        // Held for the whole branch, which keeps run from switching to RUNNING while bodies and
        // terrain are being updated below.
        synchronized(stepStateLock) {
        // Rechecked under the lock because close clears it under the same lock, so preparation
        // never starts against resources being destroyed.
        if (!physicsWorldReady) return
        if (stateFlow.value == PhysicsLevelState.RUNNING) {
            if (overloadWarnCooldown <= 0) {
                // Sums each animatable's last graph evaluation time. Controllers whose graph
                // lookup throws count as 0.
                val animGraphTime = collectAnimGraphTime()
                // Floored at zero in case currentStepStartNanos was written after this thread read
                // nanoTime.
                val runningNanos = (System.nanoTime() - currentStepStartNanos).coerceAtLeast(0L)
                val queuedTasks = queuedTaskCount()
                val diag = lastStepDiagnostics
                DbeNpc.LOGGER.warn(
                    "{} overloaded, running for: {}ms, last tick time: {}ms, last physics step: {}ms, preEvent: {}ms, preTask: {}ms, entityEvent: {}ms, entityEvents: {}, slowestEntity: {}ms {}, postEvent: {}ms, postTask: {}ms, queuedTasks: {}, AnimGraph time: {}ms, rigid body in world: {} with {}, while {} chunks loaded.",
                    name,
                    runningNanos / 1_000_000,
                    lastStepTickTime / 1_000_000,
                    diag.physicsStepNanos / 1_000_000,
                    diag.preEventNanos / 1_000_000,
                    diag.preTaskNanos / 1_000_000,
                    diag.entityEventNanos / 1_000_000,
                    diag.entityEventCount,
                    diag.slowestEntityEventNanos / 1_000_000,
                    diag.slowestEntityEventLabel,
                    diag.postEventNanos / 1_000_000,
                    diag.postTaskNanos / 1_000_000,
                    queuedTasks,
                    animGraphTime / 1_000_000,
                    world.pcoList.size,
                    terrainManager.stats,
                    mcLevel.chunkSource.loadedChunksCount
                )
                // The detailed object breakdown walks every body, so it runs only when both the
                // detail trace and debug logging are on.
                if (DbeRuntimeDiagnostics.physicsDetailTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled) {
                    val objectStats = collectPhysicsObjectStats()
                    // Counts are deltas since the previous detailed warning, and the baselines
                    // advance right after.
                    val addedSinceLastLog = world.addedObjectCount - lastOverloadAddedObjectCount
                    val removedSinceLastLog = world.removedObjectCount - lastOverloadRemovedObjectCount
                    lastOverloadAddedObjectCount = world.addedObjectCount
                    lastOverloadRemovedObjectCount = world.removedObjectCount
                    DbeNpc.LOGGER.debug(
                        "{} object detail: total={}, rigid={}, static={}, kinematic={}, addedSinceLastWarn={}, removedSinceLastWarn={}, categories=[{}], topOwners=[{}]",
                        name,
                        objectStats.total,
                        objectStats.rigidBodies,
                        objectStats.staticBodies,
                        objectStats.kinematicBodies,
                        addedSinceLastLog,
                        removedSinceLastLog,
                        objectStats.categorySummary,
                        objectStats.topOwnersSummary
                    )
                }
                overloadWarnCooldown = 40
            }
            // Re-signals while the step is still running. The conflated channel keeps only this
            // newest request, which run picks up after the current step ends.
            signalPhysicsStep()
        } else {
            val totalStart = System.nanoTime()
            val objectUpdateStart = totalStart
            // Read on every call. Split mode builds terrain from velocity-predicted boxes
            // separately from activation boxes, while the default derives both from the activation
            // boxes.
            val useSplitPhysicsTerrainDemand = terrainSplitDemandEnabled()
            val physicsTerrainBoxes = ArrayList<AABB>()
            val activationBoxes = ArrayList<AABB>()
            // Every body, including static and terrain bodies, gets the Tick event and a
            // cached-state refresh on this thread before the step runs.
            for (pco in world.pcoList) {
                // Send Tick Event
                (pco as InlineEventHandler).triggerEvent(PhysicsBodyEvent.Tick)
                // Update PCO cached state
                stateOf(pco).update()
                val owner = pco.owner
                // A body adds terrain demand only if it is not static, is not a terrain section,
                // has bit 1 set in collideWithGroups, and, when owned by a rigid-body entity, that
                // entity is active. For example, collideWithGroups 0b0110 masks to 0 and is
                // skipped.
                if (
                    !pco.isStatic &&
                    owner !is PhysicsTerrainChunkSection &&
                    (pco.collideWithGroups and 1) != 0 &&
                    (owner !is PhysicsRigidBodyEntity || owner.isActive)
                ) {
                    val boundingBox = stateOf(pco).cachedBoundingBox.toAABB()
                    activationBoxes += boundingBox

                    if (useSplitPhysicsTerrainDemand) {
                        // Rigid bodies get a box widened by the policy along their linear
                        // velocity. Any other collision object uses its current box.
                        val buildBox = (pco as? PhysicsRigidBody)?.let { rigidBody ->
                            PhysicsTerrainDemandPolicy.predictedDynamicBodyBox(
                                boundingBox,
                                rigidBody.getLinearVelocity(null).toVec3(),
                                60
                            )
                        } ?: boundingBox
                        physicsTerrainBoxes += buildBox
                    }
                }
            }
            val objectUpdateNanos = System.nanoTime() - objectUpdateStart
            // Collect all active AABB for physics terrain activation
            val playerBoxStart = System.nanoTime()
            if (entities.isNotEmpty()) {
                // On the client, only the local player adds demand. On the server, every player in
                // the entity list does.
                if (mcLevel.isClientSide) {
                    val clientPlayer = entities.firstOrNull { it is Player && it.isLocalPlayer } as Player?
                    if (clientPlayer != null) {
                        if (useSplitPhysicsTerrainDemand) {
                            val demand = PhysicsTerrainDemandPolicy.splitPlayerDemand(
                                clientPlayer.boundingBox,
                                clientPlayer.deltaMovement,
                                clientPlayer.lookAngle,
                            )
                            physicsTerrainBoxes += demand.buildBox
                            activationBoxes += demand.activationBox
                        } else {
                            activationBoxes += PhysicsTerrainDemandPolicy.legacyPlayerBox(
                                clientPlayer.boundingBox,
                                clientPlayer.deltaMovement,
                                clientPlayer.lookAngle,
                            )
                        }
                    }
                } else {
                    entities.asSequence().filterIsInstance<Player>().forEach { player ->
                        if (useSplitPhysicsTerrainDemand) {
                            val demand = PhysicsTerrainDemandPolicy.splitPlayerDemand(
                                player.boundingBox,
                                player.deltaMovement,
                                player.lookAngle,
                            )
                            physicsTerrainBoxes += demand.buildBox
                            activationBoxes += demand.activationBox
                        } else {
                            activationBoxes += PhysicsTerrainDemandPolicy.legacyPlayerBox(
                                player.boundingBox,
                                player.deltaMovement,
                                player.lookAngle,
                            )
                        }
                    }
                }
            }
            val playerBoxNanos = System.nanoTime() - playerBoxStart
            val dirtySectionsStart = System.nanoTime()
            // Dirty sections are refreshed before updateTerrain, so the terrain update sees
            // sections rebuilt from recent block changes.
            terrainManager.updateDirtySections()
            val dirtySectionsNanos = System.nanoTime() - dirtySectionsStart
            // Update terrain physics
            val terrainStart = System.nanoTime()
            // In split mode, build and activation boxes go in separately. Otherwise one shared
            // demand is built from the activation boxes alone.
            val terrainDemand = if (useSplitPhysicsTerrainDemand) {
                PhysicsTerrainDemand(
                    physicsTerrainBoxes,
                    activationBoxes
                )
            } else {
                PhysicsTerrainDemand.shared(activationBoxes)
            }
            val terrainFrameStats = terrainManager.updateTerrain(terrainDemand)
            val terrainNanos = System.nanoTime() - terrainStart
            val totalNanos = System.nanoTime() - totalStart
            logRequestStepDiagnostics(
                totalNanos = totalNanos,
                objectUpdateNanos = objectUpdateNanos,
                playerBoxNanos = playerBoxNanos,
                dirtySectionsNanos = dirtySectionsNanos,
                terrainNanos = terrainNanos,
                activationBoxCount = activationBoxes.size,
                terrainFrameStats = terrainFrameStats
            )
            // Signalled only after preparation finishes and while the lock is still held.
            signalPhysicsStep()
        }
        }
    }

    /**
     * The sequencer may decline to create a request, and then nothing is sent. A trySend that
     * fails on the conflated channel is reported back to the sequencer.
     */
    private fun signalPhysicsStep() {
        val request = physicsStepSequencer.createRequest(mcLevel.gameTime, System.nanoTime()) ?: return
        val accepted = physicsTickChannel.trySend(request).isSuccess
        if (!accepted) {
            physicsStepSequencer.recordSendFailure(request)
        }
    }

    /**
     * When the local AABB refresh property is set, the world swaps the shape and refreshes the
     * body's bounds. Otherwise only the shape is assigned.
     */
    fun replaceTerrainCollisionShape(body: PhysicsRigidBody, newShape: CollisionShape) {
        if (localAabbRefreshEnabled()) {
            world.replaceCollisionShapeAndRefreshAabb(body, newShape)
        } else {
            body.collisionShape = newShape
        }
    }

    /**
     * Does nothing unless the wake property is set. The position is copied so a mutable BlockPos
     * changed later by the caller cannot alter the queued mutation.
     */
    fun enqueuePhysicsTerrainMutation(pos: BlockPos, gameTick: Long) {
        if (!terrainMutationWakeEnabled()) return
        terrainMutationInbox.enqueue(
            PhysicsTerrainMutation(
                BlockPos(pos.x, pos.y, pos.z),
                terrainMutationSequence.incrementAndGet(),
                gameTick
            )
        )
    }

    /**
     * Runs only on the first substep of a step, so one step scans bodies at most once.
     */
    private fun processPhysicsTerrainMutationWakes() {
        if (!terrainMutationWakeEnabled() || currentPhysicsSubstepIndex != 0) return

        val wakeStart = System.nanoTime()
        // A new batch of up to TERRAIN_MUTATION_SECTION_BUDGET sections is taken only when no
        // batch is in progress. The scan then restarts at index 0 with every current body still to
        // visit.
        if (activePhysicsTerrainMutationBatch.isEmpty()) {
            activePhysicsTerrainMutationBatch = terrainMutationInbox.snapshot(
                TERRAIN_MUTATION_SECTION_BUDGET
            )
            if (activePhysicsTerrainMutationBatch.isEmpty()) return
            activePhysicsTerrainMutationScanCursor = 0
            activePhysicsTerrainMutationScansRemaining = world.pcoList.size
        }
        // Each mutation becomes an AABB grown by TERRAIN_MUTATION_WAKE_RADIUS around its position.
        val wakeBoxes = activePhysicsTerrainMutationBatch.map {
            it.wakeBox(TERRAIN_MUTATION_WAKE_RADIUS)
        }
        // Copied so indices stay stable during the scan. The body count can differ from the
        // batch's starting count, which is why remaining and size are both capped below.
        val bodies = world.pcoList.toList()
        var scanned = 0
        var woken = 0
        // With no bodies the batch counts as fully scanned and is acknowledged at once.
        var completedFullScan = bodies.isEmpty()
        if (bodies.isNotEmpty()) {
            // Capped by the per-pass budget, the bodies still owed to this batch, and the list
            // size. For example, 5,000 bodies are scanned as 4,096 in one step and 904 in the
            // next.
            val scanLimit = minOf(
                TERRAIN_MUTATION_BODY_SCAN_BUDGET,
                activePhysicsTerrainMutationScansRemaining.coerceAtLeast(0),
                bodies.size
            )
            // Also stops after TERRAIN_MUTATION_WAKE_BUDGET wakes, leaving the remaining bodies
            // for later steps.
            while (scanned < scanLimit && woken < TERRAIN_MUTATION_WAKE_BUDGET) {
                // Wraps around the list. With 10 bodies, cursor 8 and three scans, it visits
                // indices 8, 9 and 0.
                val body = bodies[(activePhysicsTerrainMutationScanCursor + scanned) % bodies.size]
                if (
                    body is PhysicsRigidBody &&
                    body.owner !is PhysicsTerrainChunkSection
                ) {
                    val bodyBox = stateOf(body).cachedBoundingBox.toAABB()
                    if (
                        PhysicsTerrainMutationWakePolicy.shouldWake(
                            body.isStatic,
                            body.isKinematic,
                            body.isActive,
                            body.collideWithGroups,
                            bodyBox,
                            wakeBoxes
                        )
                    ) {
                        // Forces the body awake, so it re-evaluates contacts against the changed
                        // terrain.
                        body.activate(true)
                        woken++
                    }
                }
                scanned++
            }
            activePhysicsTerrainMutationScanCursor =
                (activePhysicsTerrainMutationScanCursor + scanned) % bodies.size
            activePhysicsTerrainMutationScansRemaining =
                (activePhysicsTerrainMutationScansRemaining - scanned).coerceAtLeast(0)
            completedFullScan = activePhysicsTerrainMutationScansRemaining == 0
        }
        // Only after a full pass are the batch's mutations acknowledged to the inbox and the scan
        // state cleared, so an interrupted batch resumes next step.
        if (completedFullScan) {
            activePhysicsTerrainMutationBatch.forEach(terrainMutationInbox::acknowledge)
            activePhysicsTerrainMutationBatch = emptyList()
            activePhysicsTerrainMutationScanCursor = 0
            activePhysicsTerrainMutationScansRemaining = 0
        }

        terrainMutationBodiesScanned += scanned
        terrainMutationBodiesWoken += woken
        terrainMutationWakeNanos += System.nanoTime() - wakeStart
        val inboxStats = terrainMutationInbox.stats()
        // Adds the inbox's pending section count on every pass that either left the batch
        // unfinished or left sections waiting.
        if (!completedFullScan || inboxStats.pendingSections > 0) {
            terrainMutationDeferredCount += inboxStats.pendingSections
        }
        terrainMutationWakeStats = PhysicsTerrainMutationWakeStats(
            inboxStats.received,
            inboxStats.merged,
            terrainMutationDeferredCount,
            inboxStats.dropped,
            inboxStats.pendingSections,
            terrainMutationBodiesScanned,
            terrainMutationBodiesWoken,
            terrainMutationWakeNanos
        )
    }

    /**
     * Sets up the native capability policy on the caller's thread. The world, query snapshot and
     * terrain managers are built inside the physics coroutine, so they belong to the single
     * physics thread. onInitialized runs on that thread before the first step. requestStep stays a
     * no-op until the world and the terrain managers exist.
     */
    fun start(onInitialized: (() -> Unit)? = null) {
        PhysicsRigidBody.logger2.level = java.util.logging.Level.WARNING
        // The epoch is opened before the coroutine launches, so the sequencer is ready by the time
        // requestStep first signals.
        physicsStepSequencer.openEpoch()
        physicsPerformanceRecorder.reset()
        New6Dof.logger2.level = java.util.logging.Level.WARNING
        // The probe and policy decision run on the calling thread, and only the policy is handed
        // to the world.
        val multithreadedSpaceCapabilities = PhysicsLevelNativeCapabilities.probe()
        val multithreadedSpacePolicy = PhysicsLevelNativeCapabilities.decideMultithreadedSpace(
            PhysicsLevelNativeCapabilities.multithreadedSpaceRequested(),
            multithreadedSpaceCapabilities
        )
        DbeNpc.LOGGER.info(
            "[PhysicsLevelNativeCapabilities] name={} expectedVersion={} actualVersion={} versionMatches={} threadSafe={} debugBuild={} threadCount={} eligible={} reason={} probeFailure={}",
            name,
            multithreadedSpaceCapabilities.expectedVersion,
            multithreadedSpaceCapabilities.actualVersion ?: "unavailable",
            multithreadedSpaceCapabilities.versionMatches,
            multithreadedSpaceCapabilities.threadSafe,
            multithreadedSpaceCapabilities.debugBuild,
            multithreadedSpaceCapabilities.threadCount,
            multithreadedSpaceCapabilities.multithreadedEligible,
            multithreadedSpaceCapabilities.eligibilityReason,
            multithreadedSpaceCapabilities.probeFailure ?: "none"
        )
        scope.launch {
            // Recorded so close can tell whether it is already running on the physics thread.
            physicsOwnerThread = Thread.currentThread()
            world = PhysicsWorld(this@PhysicsLevel, multithreadedSpacePolicy)
            DbeNpc.LOGGER.info(
                "[PhysicsMultithreadedSpace] name={} requested={} admitted={} reason={} property={} mode={} solverCount={}",
                name,
                multithreadedSpacePolicy.requested,
                multithreadedSpacePolicy.admitted,
                multithreadedSpacePolicy.reason,
                "dbe.physics_multithreaded_space",
                world.spaceMode.name.lowercase(),
                world.solverCount
            )
            if (diagnosticsEnabled()) {
                DbeNpc.LOGGER.info(
                    "[PhysicsPerfConfig] name={} side={} mode={} solverCount={} warmupBatches={} sampleCapacity={} summaryIntervalBatches={}",
                    name,
                    if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                    world.spaceMode.name.lowercase(),
                    world.solverCount,
                    PHYSICS_PERF_WARMUP_BATCHES,
                    PHYSICS_PERF_SAMPLE_CAPACITY,
                    PHYSICS_PERF_LOG_INTERVAL_BATCHES
                )
            }
            querySnapshot = if (physicsQuerySnapshotEnabled()) PhysicsQuerySnapshot() else null
            terrainManager = PhysicsTerrainChunkManager(this@PhysicsLevel)
            terrainBlockShapeManager = PhysicsTerrainBlockShapeManager(this@PhysicsLevel)
            // Set only after the world, snapshot and both terrain managers exist, and before
            // onInitialized, so requestStep never sees partly built state.
            physicsWorldReady = true
            onInitialized?.invoke()
            // Suspends in the request loop until the scope is cancelled or a step throws.
            run()
        }
    }

    /**
     * Lets only the first close run. restart resets it so the next close works again.
     */
    private val closeStarted = AtomicBoolean(false)
    @Volatile
    private var physicsOwnerThread: Thread? = null

    /**
     * Closes the sequencer epoch and clears the mutation inbox first, then destroys physics
     * resources on the physics thread, and finally cancels the scope and closes all three
     * executors.
     */
    override fun close() {
        if (!closeStarted.compareAndSet(false, true)) {
            return
        }
        physicsStepSequencer.closeEpoch()
        terrainMutationInbox.clear()
        val cleanupPhysicsResources = {
            synchronized(stepStateLock) { physicsWorldReady = false }
            if (::terrainManager.isInitialized) {
                terrainManager.destroy()
            }
            if (::terrainBlockShapeManager.isInitialized) {
                terrainBlockShapeManager.SHAPE_CACHE.clear()
            }
            querySnapshot?.close()
            querySnapshot = null
            querySnapshotPublishedGameTick = Long.MIN_VALUE
            if (::world.isInitialized) {
                logPhysicsPerformanceSummary("close")
                val lifecycle = world.drainCollisionObjects()
                DbeNpc.LOGGER.info(
                    "[PhysicsWorldLifecycle] name={} added={} removed={} live={} expectedLive={} accounted={} drained={} reason={}",
                    name,
                    lifecycle.added,
                    lifecycle.removed,
                    lifecycle.live,
                    lifecycle.expectedLive,
                    lifecycle.accounted,
                    lifecycle.drained,
                    lifecycle.reason
                )
                world.destroy()
            }
        }
        try {
            // When close runs on the physics thread itself, for example through handleException
            // and restart, cleanup runs inline. Using runBlocking with the single-thread
            // dispatcher from that thread would wait on a task queued behind itself.
            if (Thread.currentThread() === physicsOwnerThread) {
                cleanupPhysicsResources()
            } else {
                // From any other thread, the caller blocks until the physics thread runs cleanup.
                // That waits for any in-progress step to finish first.
                runBlocking {
                    withContext(dispatcher) {
                        cleanupPhysicsResources()
                    }
                }
            }
        } finally {
            // Runs even when cleanup throws, so state, registries, queues, scope and executors are
            // always released.
            physicsOwnerThread = null
            stateFlow.value = PhysicsLevelState.IDLE
            hostManager.clear()
            entityPhysicsTickRegistry.clear()
            allSubstepEntityPhysicsTickRegistry.clear()
            activePhysicsTerrainMutationBatch = emptyList()
            activePhysicsTerrainMutationScanCursor = 0
            activePhysicsTerrainMutationScansRemaining = 0
            taskMap.clear()
            immediateQueue.clear()
            // Cancelling the scope ends run's loop, and the executors are closed afterwards.
            scope.cancel("物理线程已关闭")
            dispatcher.close()
            (animGraphDispatcher as? ExecutorCoroutineDispatcher)?.close()
            entityAnimationBatchDispatcher.close()
        }
    }

    /**
     * Closed executors and a cancelled scope cannot be reused, so new ones are built before start.
     * Passing false keeps the consecutive-crash count across an automatic restart.
     */
    fun restart(resetCrashCount: Boolean = true) {
        close()
        dispatcher = createPhysicsDispatcher()
        animGraphDispatcher = createAnimGraphDispatcher()
        entityAnimationBatchDispatcher = createEntityAnimationBatchDispatcher()
        scope = createPhysicsScope()
        closeStarted.set(false)
        start()
        if (resetCrashCount) crashRecoveryTracker.reset()
    }

    /**
     * Called before each substep, so everything here runs three times per step.
     */
    override fun prePhysicsTick(space: PhysicsSpace, timeStep: Float) {
        // Logs the cadence and batch configuration once, on the first substep this instance runs.
        if (!entityEventCadenceLogged) {
            entityEventCadenceLogged = true
            DbeNpc.LOGGER.info(
                "[PhysicsLevelEntityEventCadence] name={} allSubsteps={} defaultFirstSubstepOnly={}",
                name,
                entityEventAllSubsteps,
                !entityEventAllSubsteps
            )
            DbeNpc.LOGGER.info(
                "[PhysicsAnimationBatchConfig] name={} side={} directAnimation={} configuredBatch={} effectiveBatch={} workers={} adaptiveNpcCadence={} maxNpcCadence={}",
                name,
                if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                directAnimationEntityDispatchEnabled(),
                entityAnimationBatchParallelEnabled(),
                animationBatchCircuitBreaker.isEnabled(entityAnimationBatchParallelEnabled()),
                entityAnimationBatchWorkerCount(),
                AnimationPlaybackController.npcGraphAdaptiveCadenceEnabled(),
                AnimationPlaybackController.npcGraphMaxCadenceTicks()
            )
        }
        val preEventStart = System.nanoTime()
        // Each body's isColliding flag is cleared and its Pre event fired before the level-wide
        // Pre event is posted.
        for (pco in world.pcoList) {
            pco.isColliding = false
            (pco as InlineEventHandler).triggerEvent(PhysicsBodyEvent.PhysicsTick.Pre())
        }
        // Post pre physics tick event
        NeoForge.EVENT_BUS.post(PhysicsLevelTickEvent.Pre(this))
        currentStepPreEventNanos += System.nanoTime() - preEventStart
        val preTaskStart = System.nanoTime()
        // The ALL phase runs here and again in physicsTick, so it is processed both before and
        // after each substep.
        processTasks(PhysicsTaskPhase.ALL)
        processTasks(PhysicsTaskPhase.PRE)
        currentStepPreTaskNanos += System.nanoTime() - preTaskStart
        val entityEventStart = System.nanoTime()
        // The switches are read on every substep, so a property change applies from the next
        // substep on.
        val useDirectAnimationDispatch = directAnimationEntityDispatchEnabled()
        val configuredParallelBatch = entityAnimationBatchParallelEnabled()
        val useParallelBatch = animationBatchCircuitBreaker.isEnabled(configuredParallelBatch)
        val batchWorkerCount = entityAnimationBatchWorkerCount()
        val timingEnabled = AnimationBatchTimingDiagnostics.isEnabled()
        val admissionDiagnosticsEnabled = AnimationBatchAdmissionDiagnostics.isEnabled()
        val diagnosticSide = if (mcLevel.isClientSide) "CLIENT" else "SERVER"
        // Collects a run of consecutive batch-eligible entities. An ineligible entity flushes the
        // run first, so dispatch follows the order of the entities list.
        val pendingBatch = ArrayList<Entity>()

        // Animatables go straight to the playback applier when direct dispatch is on. Every other
        // case posts a PhysicsEntityTickEvent on the bus.
        fun dispatchSerial(entity: Entity) {
            if (useDirectAnimationDispatch && entity is AnimationEntityAnimatable<*>) {
                AnimationPlaybackApplier.dispatchPhysicsEntityTick(
                    entity,
                    currentPhysicsSubstepIndex,
                    currentPhysicsSubstepCount
                )
            } else {
                NeoForge.EVENT_BUS.post(
                    PhysicsEntityTickEvent(
                        entity,
                        currentPhysicsSubstepIndex,
                        currentPhysicsSubstepCount
                    )
                )
            }
        }

        // Times one entity and feeds the count, the slowest entity, the top list and the
        // slow-entity log.
        fun dispatchAndRecordSerial(entity: Entity) {
            val singleStart = System.nanoTime()
            dispatchSerial(entity)
            val singleNanos = System.nanoTime() - singleStart
            currentStepEntityEventCount++
            if (singleNanos > currentStepSlowestEntityEventNanos) {
                currentStepSlowestEntityEventNanos = singleNanos
                currentStepSlowestEntityEventLabel = entityDiagnosticLabel(entity)
            }
            recordEntityEventSample(entity, singleNanos)
            logSlowEntityEvent(entity, singleNanos)
        }

        // The batch is copied and pendingBatch cleared before dispatch, so the list is empty again
        // however the batch ends.
        fun flushPendingAnimationBatch() {
            if (pendingBatch.isEmpty()) return
            val batch = pendingBatch.toList()
            pendingBatch.clear()
            // Batches that shouldRunParallelBatch rejects for their size and worker count are
            // dispatched serially.
            if (!shouldRunParallelBatch(batch.size, batchWorkerCount)) {
                if (admissionDiagnosticsEnabled) {
                    AnimationBatchAdmissionDiagnostics.recordSmallBatch(diagnosticSide, batch.size)
                }
                batch.forEach(::dispatchAndRecordSerial)
                return
            }
            try {
                val batchStart = System.nanoTime()
                val stageOrderOracle = if (timingEnabled) AnimationBatchStageOrder() else null
                var stageStart = if (timingEnabled) batchStart else 0L
                // Every entity in a batch shares the batch start time, so its recorded duration
                // runs from the start of capture to its own commit.
                val entityStarts = batch.associateWith { batchStart }
                stageOrderOracle?.enter(AnimationBatchStage.CAPTURE)
                // Capture runs serially on this thread. If any controller throws, the whole batch
                // falls back to serial dispatch without tripping the circuit breaker.
                val prepared = try {
                    batch.map { entity ->
                        val animatable = entity as AnimationEntityAnimatable<*>
                        val controller = animatable.animController
                        controller.markPhysicsSubstepForDiagnostics(
                            currentPhysicsSubstepIndex,
                            currentPhysicsSubstepCount
                        )
                        entity to controller.prepareCrossEntityPhysicsBatch()
                    }
                } catch (exception: Exception) {
                    DbeNpc.LOGGER.warn(
                        "[PhysicsAnimationBatchCaptureFallback] name={} side={} batchSize={} fallback=serial_current_batch",
                        name,
                        if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                        batch.size,
                        exception
                    )
                    batch.forEach(::dispatchAndRecordSerial)
                    return
                }
                val captureNanos = if (timingEnabled) System.nanoTime() - stageStart else 0L
                if (timingEnabled) stageStart = System.nanoTime()
                stageOrderOracle?.enter(AnimationBatchStage.UPDATE)
                // Update runs on the batch executor, and results come back in the order of the
                // prepared list.
                val updated = prepared.parallelMapOrdered(
                    entityAnimationBatchDispatcher.executor,
                    AnimationBatchStageContext(name, diagnosticSide, "update")
                ) { (entity, ticket) ->
                    entity to (entity as AnimationEntityAnimatable<*>).animController
                        .updateCrossEntityPhysicsBatch(ticket)
                }
                val updateBarrierNanos = if (timingEnabled) System.nanoTime() - stageStart else 0L
                if (timingEnabled) stageStart = System.nanoTime()
                stageOrderOracle?.enter(AnimationBatchStage.FINISH_UPDATE)
                // Finishing the update is serial on the physics thread, between the two parallel
                // stages.
                val ready = updated.map { (entity, ticket) ->
                    entity to (entity as AnimationEntityAnimatable<*>).animController
                        .finishCrossEntityPhysicsBatchUpdate(ticket)
                }
                val finishUpdateNanos = if (timingEnabled) System.nanoTime() - stageStart else 0L
                if (timingEnabled) stageStart = System.nanoTime()
                stageOrderOracle?.enter(AnimationBatchStage.EVALUATE)
                // Evaluate every entity of the batch concurrently and wait for all of them
                val evaluated = runBlocking {
                    ready.map { (entity, ticket) ->
                        async(animGraphDispatcher) {
                            entity to (entity as AnimationEntityAnimatable<*>).animController
                                .evaluateCrossEntityPhysicsBatch(ticket)
                        }
                    }.awaitAll()
                }
                val evaluateBarrierNanos = if (timingEnabled) System.nanoTime() - stageStart else 0L
                if (timingEnabled) stageStart = System.nanoTime()
                stageOrderOracle?.enter(AnimationBatchStage.COMMIT)
                // Commit is serial in batch order, and each entity's duration is taken right after
                // its own commit.
                evaluated.forEach { (entity, ticket) ->
                    (entity as AnimationEntityAnimatable<*>).animController
                        .commitCrossEntityPhysicsBatch(ticket)
                    val singleNanos = System.nanoTime() - checkNotNull(entityStarts[entity])
                    currentStepEntityEventCount++
                    if (singleNanos > currentStepSlowestEntityEventNanos) {
                        currentStepSlowestEntityEventNanos = singleNanos
                        currentStepSlowestEntityEventLabel = entityDiagnosticLabel(entity)
                    }
                    recordEntityEventSample(entity, singleNanos)
                    logSlowEntityEvent(entity, singleNanos)
                }
                val commitNanos = if (timingEnabled) System.nanoTime() - stageStart else 0L
                if (timingEnabled) {
                    stageOrderOracle?.complete()
                    AnimationBatchTimingDiagnostics.record(
                        AnimationBatchTiming(
                            name,
                            if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                            batch.size,
                            captureNanos,
                            updateBarrierNanos,
                            finishUpdateNanos,
                            evaluateBarrierNanos,
                            commitNanos
                        )
                    )
                }
                if (admissionDiagnosticsEnabled) {
                    AnimationBatchAdmissionDiagnostics.recordParallelBatch(diagnosticSide, batch.size)
                }
            } catch (exception: Exception) {
                if (animationBatchCircuitBreaker.disableAfterFailure()) {
                    DbeNpc.LOGGER.error(
                        "[PhysicsAnimationBatchDisabled] name={} side={} reason=batch_failure fallback=serial_after_recovery",
                        name,
                        if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                        exception
                    )
                }
                throw exception
            }
        }

        // Iterates the entity list from requestStep, not the registration set.
        entities.forEach { entity ->
            val animatable = entity as? AnimationEntityAnimatable<*>
            val animController = animatable?.animController
            // An entity needs every substep if it was registered that way, its controller has the
            // IK snapshot enabled, or its graph definition enables the rig pass.
            val requiresAllSubsteps = requiresAllSubstepPhysicsEntityEvents(
                entity in allSubstepEntityPhysicsTickRegistry,
                animController?.enableIkSnapshot ?: false,
                animController?.graphAnimationController?.graphInstance
                    ?.definition?.rigPassEnabled ?: false
            )
            // Entities not due on this substep are skipped here, before any batch admission work.
            if (
                !shouldDispatchPhysicsEntityTickEvent(
                    currentPhysicsSubstepIndex,
                    currentPhysicsSubstepCount,
                    entityEventAllSubsteps,
                    requiresAllSubsteps
                )
            ) {
                return@forEach
            }
            // The controller is asked for its own admission reason only when every cheaper gate
            // already allows batching, and otherwise ELIGIBLE is passed through.
            val outerGatesPassed = useParallelBatch &&
                useDirectAnimationDispatch &&
                animController != null &&
                entity !is Player &&
                !requiresAllSubsteps
            val controllerReason = if (outerGatesPassed) {
                checkNotNull(animController).crossEntityPhysicsBatchAdmissionReason()
            } else {
                AnimationBatchAdmissionReason.ELIGIBLE
            }
            val admissionReason = classifyAnimationBatchAdmission(
                useParallelBatch,
                useDirectAnimationDispatch,
                animController != null,
                entity is Player,
                requiresAllSubsteps,
                controllerReason
            )
            // Eligibility depends on the same gates plus the classified reason. Diagnostics record
            // ELIGIBLE when admitted and the specific reason otherwise.
            val controllerSafe = admissionReason == AnimationBatchAdmissionReason.ELIGIBLE
            val eligibleForDirectBatch = supportsAnimationBatch(
                useParallelBatch,
                useDirectAnimationDispatch,
                animController != null,
                entity is Player,
                requiresAllSubsteps,
                controllerSafe
            )
            if (admissionDiagnosticsEnabled) {
                AnimationBatchAdmissionDiagnostics.recordAdmission(
                    diagnosticSide,
                    if (eligibleForDirectBatch) AnimationBatchAdmissionReason.ELIGIBLE else admissionReason
                )
            }

            if (eligibleForDirectBatch) {
                pendingBatch.add(entity)
            } else {
                flushPendingAnimationBatch()
                dispatchAndRecordSerial(entity)
            }
        }
        // Flushes whatever run of eligible entities is still pending at the end of the list.
        flushPendingAnimationBatch()
        currentStepEntityEventNanos += System.nanoTime() - entityEventStart
    }

    /**
     * Called after each substep. It fires Post events to bodies and on the bus, then runs ALL and
     * POST tasks.
     */
    override fun physicsTick(space: PhysicsSpace, timeStep: Float) {
        val postEventStart = System.nanoTime()
        for (pco in world.pcoList) {
            (pco as InlineEventHandler).triggerEvent(PhysicsBodyEvent.PhysicsTick.Post())
        }
        // Post post physics tick event
        NeoForge.EVENT_BUS.post(PhysicsLevelTickEvent.Post(this))
        currentStepPostEventNanos += System.nanoTime() - postEventStart
        val postTaskStart = System.nanoTime()
        processTasks(PhysicsTaskPhase.ALL)
        processTasks(PhysicsTaskPhase.POST)
        // Publishes only after the last substep. The game tick is recorded only when the publish
        // became ready under the sequence just issued.
        if (currentPhysicsSubstepIndex == currentPhysicsSubstepCount - 1) {
            querySnapshot?.let { snapshot ->
                val publishSequence = querySnapshotPublishSequence.incrementAndGet()
                snapshot.publish(world.pcoList, publishSequence)
                if (snapshot.isReady() && snapshot.publishedPhysicsSequence == publishSequence) {
                    querySnapshotPublishedGameTick = mcLevel.gameTime
                }
            }
        }
        currentStepPostTaskNanos += System.nanoTime() - postTaskStart
    }

    /**
     * Counts bodies by category in a fixed order and lists the five owners with the most bodies.
     * Terrain bodies are left out of the owner counts.
     */
    private fun collectPhysicsObjectStats(): PhysicsObjectStats {
        val categoryCounts = linkedMapOf(
            "terrain" to 0,
            "model" to 0,
            "hitbox" to 0,
            "rigid_entity" to 0,
            "entity" to 0,
            "host" to 0,
            "unknown" to 0
        )
        val ownerCounts = HashMap<String, Int>()
        var rigidBodyCount = 0
        var staticBodyCount = 0
        var kinematicBodyCount = 0

        for (pco in world.pcoList) {
            val owner = pco.owner as? PhysicsHost
            val objectName = pco.name.orEmpty()
            val category = physicsObjectCategory(pco, owner, objectName)
            categoryCounts[category] = (categoryCounts[category] ?: 0) + 1
            if (pco.isStatic) {
                staticBodyCount++
            }
            if (pco is PhysicsRigidBody) {
                rigidBodyCount++
                if (pco.isKinematic) {
                    kinematicBodyCount++
                }
            }
            if (owner != null && category != "terrain") {
                val ownerLabel = physicsOwnerLabel(owner)
                ownerCounts[ownerLabel] = (ownerCounts[ownerLabel] ?: 0) + 1
            }
        }

        val categorySummary = categoryCounts.entries.joinToString(", ") { (category, count) ->
            "$category=$count"
        }
        val topOwnersSummary = ownerCounts.entries
            .sortedByDescending { it.value }
            .take(5)
            .joinToString(", ") { (owner, count) ->
                "$owner=$count"
            }
            .ifBlank { "none" }

        return PhysicsObjectStats(
            total = world.pcoList.size,
            rigidBodies = rigidBodyCount,
            staticBodies = staticBodyCount,
            kinematicBodies = kinematicBodyCount,
            categorySummary = categorySummary,
            topOwnersSummary = topOwnersSummary
        )
    }

    /**
     * The first matching rule wins. For example, a body named "section_3" counts as terrain even
     * without a terrain-section owner.
     */
    private fun physicsObjectCategory(pco: PhysicsCollisionObject, owner: PhysicsHost?, objectName: String): String {
        return when {
            owner is PhysicsTerrainChunkSection || objectName.startsWith("section_") -> "terrain"
            objectName.startsWith("omodel:") -> "model"
            objectName.startsWith("hitbox:") ||
                objectName.startsWith("hitbox-debug:") ||
                owner?.javaClass?.simpleName == "HitboxSensorOwner" -> "hitbox"
            owner is PhysicsRigidBodyEntity -> "rigid_entity"
            owner is Entity -> "entity"
            owner != null -> "host"
            else -> "unknown"
        }
    }

    /**
     * Entities are labelled by type key and id, and other hosts by simple class name, falling back
     * to the full class name when that is blank.
     */
    private fun physicsOwnerLabel(owner: PhysicsHost): String {
        return if (owner is Entity) {
            "${owner.type.descriptionId}#${owner.id}"
        } else {
            owner.javaClass.simpleName.ifBlank { owner.javaClass.name }
        }
    }

    /**
     * Reached through the scope's exception handler. The tracker decides whether to restart or to
     * stop recovering, and the restart keeps the crash count.
     */
    protected fun handleException(context: CoroutineContext, exception: Throwable) {
        DbeNpc.LOGGER.error("物理线程崩溃！尝试重启...", exception)
        if (crashRecoveryTracker.recordFailureAndShouldRestart()) {
            restart(false)
        } else {
            DbeNpc.LOGGER.error("物理线程连续崩溃，停止恢复！")
        }
    }

    /**
     * Registers an entity to be ticked on every substep.
     */
    fun registerEntityPhysicsTick(entity: Entity) {
        registerEntityPhysicsTick(entity, true)
    }

    /**
     * Entities from another level are ignored. Re-registering an entity with false does not remove
     * it from the all-substep set.
     */
    fun registerEntityPhysicsTick(entity: Entity, requiresAllSubsteps: Boolean) {
        if (entity.level() != mcLevel) {
            return
        }
        entityPhysicsTickRegistry.add(entity)
        if (requiresAllSubsteps) {
            allSubstepEntityPhysicsTickRegistry.add(entity)
        }
    }

    /**
     * Removes the entity from both sets. Removing an entity that was never registered does
     * nothing.
     */
    fun unregisterEntityPhysicsTick(entity: Entity) {
        entityPhysicsTickRegistry.remove(entity)
        allSubstepEntityPhysicsTickRegistry.remove(entity)
    }

    /**
     * Animatables and players are registered for the default cadence, and any other entity is
     * ignored.
     */
    fun registerBuiltInEntityPhysicsTick(entity: Entity) {
        if (entity is AnimationEntityAnimatable<*> || entity is Player) {
            registerEntityPhysicsTick(entity, requiresAllSubsteps = false)
        }
    }

    /**
     * Entities removed from the world or moved to another level are left out of the returned list
     * without being deleted from the registry.
     */
    protected fun registeredEntityPhysicsTicks(): List<Entity> {
        return entityPhysicsTickRegistry.filter { !it.isRemoved && it.level() == mcLevel }
    }

    abstract fun requestEntities(): List<Entity>

    /**
     * Any failure reading a controller's graph instance counts as zero time for that entity.
     */
    private fun collectAnimGraphTime(): Long {
        var total = 0L
        for (entity in entities) {
            val animatable = entity as? AnimationEntityAnimatable<*> ?: continue
            val animController = animatable.animController ?: continue
            val instance = try {
                animController.graphInstance
            } catch (e: Exception) {
                null
            }
            total += instance?.lastEvaluateTime ?: 0L
        }
        return total
    }

    private fun resetStepDiagnostics() {
        currentStepPreEventNanos = 0L
        currentStepPreTaskNanos = 0L
        currentStepEntityEventNanos = 0L
        currentStepEntityEventCount = 0
        currentStepSlowestEntityEventNanos = 0L
        currentStepSlowestEntityEventLabel = "none"
        currentStepEntityEventTop = mutableListOf()
        currentStepPostEventNanos = 0L
        currentStepPostTaskNanos = 0L
    }

    /**
     * Sums the sizes of every per-phase task map and immediate deque.
     */
    private fun queuedTaskCount(): Int {
        return taskMap.values.sumOf { it.size } + immediateQueue.values.sumOf { it.size }
    }

    /**
     * Slow steps always log. Otherwise the step log appears at most once per 20 substeps, and this
     * interval is shared with the request log.
     */
    private fun logCompletedStepDiagnostics(diag: PhysicsStepDiagnostics) {
        if (!diagnosticsEnabled()) return
        val slowStep = diag.totalNanos >= diagnosticsSlowThresholdNanos() ||
            diag.entityEventNanos >= diagnosticsSlowThresholdNanos()
        if (!slowStep && tickCount - lastDiagnosticsLogTick < 20) return
        lastDiagnosticsLogTick = tickCount
        DbeNpc.LOGGER.info(
            "[PhysicsDiagStep] name={} tick={} total={}ms physicsStep={}ms preEvent={}ms preTask={}ms entityEvent={}ms postEvent={}ms postTask={}ms steps={} requestEntities={}ms entities={} players={} animatables={} bodies={} terrainStats={} queuedTasks={}",
            name,
            tickCount,
            nanosToMs(diag.totalNanos),
            nanosToMs(diag.physicsStepNanos),
            nanosToMs(diag.preEventNanos),
            nanosToMs(diag.preTaskNanos),
            nanosToMs(diag.entityEventNanos),
            nanosToMs(diag.postEventNanos),
            nanosToMs(diag.postTaskNanos),
            diag.steps,
            nanosToMs(currentRequestEntitiesNanos),
            currentRequestEntityCount,
            currentRequestPlayerCount,
            currentRequestAnimatableCount,
            world.pcoList.size,
            terrainManager.stats,
            queuedTaskCount()
        )
        // The average uses integer division, so 7 ms over 3 entities logs 2 ms.
        if (diag.entityEventNanos > 0L) {
            DbeNpc.LOGGER.info(
                "[PhysicsDiagEntity] name={} tick={} total={}ms count={} avg={}ms expectedRepeats={} slowest={}ms entity={} top={}",
                name,
                tickCount,
                nanosToMs(diag.entityEventNanos),
                diag.entityEventCount,
                if (diag.entityEventCount > 0) nanosToMs(diag.entityEventNanos / diag.entityEventCount) else 0L,
                diag.steps,
                nanosToMs(diag.slowestEntityEventNanos),
                diag.slowestEntityEventLabel,
                diag.entityEventTop.joinToString("|") {
                    "${nanosToMs(it.durationNanos)}ms ${it.label}"
                }
            )
        }
    }

    /**
     * Does nothing before the world exists or when the recorder has no summary yet. Times are
     * logged in microseconds.
     */
    private fun logPhysicsPerformanceSummary(reason: String) {
        if (!diagnosticsEnabled() || !::world.isInitialized) return
        val summary = physicsPerformanceRecorder.snapshot() ?: return
        DbeNpc.LOGGER.info(
            "[PhysicsPerfSummary] name={} side={} mode={} solverCount={} reason={} observedBatches={} warmupSkipped={} recordedBatches={} windowSamples={} sampleCapacity={} peakBodies={} batchAvgUs={} batchP50Us={} batchP95Us={} batchP99Us={} batchMaxUs={} solveAvgUs={} solveP50Us={} solveP95Us={} solveP99Us={} solveMaxUs={}",
            name,
            if (mcLevel.isClientSide) "CLIENT" else "SERVER",
            world.spaceMode.name.lowercase(),
            world.solverCount,
            reason,
            summary.observedBatches,
            summary.warmupSkipped,
            summary.recordedBatches,
            summary.windowSamples,
            summary.capacity,
            summary.peakBodies,
            summary.batchAverageNanos / 1_000,
            summary.batchP50Nanos / 1_000,
            summary.batchP95Nanos / 1_000,
            summary.batchP99Nanos / 1_000,
            summary.batchMaxNanos / 1_000,
            summary.solveAverageNanos / 1_000,
            summary.solveP50Nanos / 1_000,
            summary.solveP95Nanos / 1_000,
            summary.solveP99Nanos / 1_000,
            summary.solveMaxNanos / 1_000
        )
    }

    private fun logRequestStepDiagnostics(
        totalNanos: Long,
        objectUpdateNanos: Long,
        playerBoxNanos: Long,
        dirtySectionsNanos: Long,
        terrainNanos: Long,
        activationBoxCount: Int,
        terrainFrameStats: PhysicsTerrainChunkManager.PhysicsTerrainFrameStats
    ) {
        if (!diagnosticsEnabled()) return
        val slowRequest = totalNanos >= diagnosticsSlowThresholdNanos() ||
            dirtySectionsNanos >= diagnosticsSlowThresholdNanos() ||
            terrainNanos >= diagnosticsSlowThresholdNanos()
        // Shares lastDiagnosticsLogTick with the step log, so one of the two can push back the
        // other's next periodic line.
        if (!slowRequest && tickCount - lastDiagnosticsLogTick < 20) return
        lastDiagnosticsLogTick = tickCount
        DbeNpc.LOGGER.info(
            "[PhysicsDiagRequest] name={} tick={} total={}ms bodyUpdate={}ms playerBoxes={}ms dirtySections={}ms terrainUpdate={}ms activationBoxes={} bodies={} chunksLoaded={} terrainFrame=[{}] terrainStats={}",
            name,
            tickCount,
            nanosToMs(totalNanos),
            nanosToMs(objectUpdateNanos),
            nanosToMs(playerBoxNanos),
            nanosToMs(dirtySectionsNanos),
            nanosToMs(terrainNanos),
            activationBoxCount,
            world.pcoList.size,
            mcLevel.chunkSource.loadedChunksCount,
            terrainFrameStats,
            terrainManager.stats
        )
    }

    /**
     * Includes block position, so the same entity at a new position gets a new throttle key in
     * logSlowEntityEvent.
     */
    private fun entityDiagnosticLabel(entity: Entity): String {
        return "${entity.type.descriptionId}#${entity.id}@${entity.blockPosition().toShortString()}"
    }

    private fun logSlowEntityEvent(entity: Entity, durationNanos: Long) {
        if (!diagnosticsEnabled() || durationNanos < diagnosticsSlowThresholdNanos()) return
        val label = entityDiagnosticLabel(entity)
        val lastLogTick = lastEntityEventDetailLogTick[label]
        // Limits detail logging of any one label to once per 20 substeps.
        if (lastLogTick != null && tickCount - lastLogTick < 20) return
        lastEntityEventDetailLogTick[label] = tickCount

        val velocity = entity.deltaMovement
        DbeNpc.LOGGER.info(
            "[PhysicsDiagEntityDetail] name={} tick={} entity={} duration={}ms side={} pos={} velocity=({}, {}, {}) passengers={} vehicle={} chunksLoaded={} bodies={} terrainStats={}",
            name,
            tickCount,
            label,
            nanosToMs(durationNanos),
            if (mcLevel.isClientSide) "CLIENT" else "SERVER",
            entity.blockPosition().toShortString(),
            formatDiagDouble(velocity.x),
            formatDiagDouble(velocity.y),
            formatDiagDouble(velocity.z),
            entity.passengers.size,
            entity.vehicle?.type?.descriptionId ?: "none",
            mcLevel.chunkSource.loadedChunksCount,
            if (::world.isInitialized) world.pcoList.size else 0,
            if (::terrainManager.isInitialized) terrainManager.stats.toString() else "uninitialized"
        )
    }

    /**
     * Appends, sorts slowest first and drops the fastest once the list exceeds the limit. With the
     * limit of 5, adding a 2 ms sample to five samples of at least 3 ms sorts it last and removes
     * it.
     */
    private fun recordEntityEventSample(entity: Entity, durationNanos: Long) {
        if (!diagnosticsEnabled()) return
        currentStepEntityEventTop += PhysicsLevelEntityEventSample(entityDiagnosticLabel(entity), durationNanos)
        if (currentStepEntityEventTop.size > 1) {
            currentStepEntityEventTop.sortByDescending { it.durationNanos }
        }
        if (currentStepEntityEventTop.size > ENTITY_EVENT_TOP_LIMIT) {
            currentStepEntityEventTop.removeAt(currentStepEntityEventTop.lastIndex)
        }
    }

    /**
     * Truncates toward zero, so 1,999,999 ns logs as 1 ms.
     */
    private fun nanosToMs(nanos: Long): Long = nanos / 1_000_000

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the system locale.
     */
    private fun formatDiagDouble(value: Double): String = "%.3f".format(Locale.ROOT, value)

    private fun createPhysicsDispatcher(): ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Uses one thread per processor, capped at four.
     */
    private fun createAnimGraphDispatcher(): ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors().coerceAtMost(4)
    ).asCoroutineDispatcher()

    private fun createEntityAnimationBatchDispatcher(): ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(
        entityAnimationBatchWorkerCount()
    ).asCoroutineDispatcher()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the handler turns
     * uncaught failures into handleException calls.
     */
    private fun createPhysicsScope() = CoroutineScope(
        dispatcher + CoroutineName(name) + SupervisorJob() +
            CoroutineExceptionHandler { context, exception -> handleException(context, exception) }
    )

    /**
     * The switches below read system properties on every call instead of caching them.
     */
    companion object {
        const val TPS = 60
        private const val DIAG_PROPERTY = "dbe.physics_diag"
        private const val DIAG_SLOW_MS_PROPERTY = "dbe.physics_diag_slow_ms"
        private const val DEFAULT_DIAG_SLOW_MS = 30L
        private const val PHYSICS_PERF_SAMPLE_CAPACITY = 36_000
        private const val PHYSICS_PERF_WARMUP_BATCHES = 200
        private const val PHYSICS_PERF_LOG_INTERVAL_BATCHES = 1_200L
        private const val TERRAIN_SPLIT_DEMAND_PROPERTY = "dbe.physics_terrain_split_demand"
        private const val PHYSICS_LOCAL_AABB_REFRESH_PROPERTY = "dbe.physics_local_aabb_refresh"
        private const val PHYSICS_QUERY_SNAPSHOT_PROPERTY = "dbe.physics_query_snapshot"
        private const val TERRAIN_MUTATION_WAKE_PROPERTY = "dbe.physics_terrain_mutation_wake"
        private const val ENTITY_EVENT_DIRECT_ANIMATION_PROPERTY =
            "dbe.physics_entity_event_direct_animation"
        private const val ENTITY_ANIMATION_BATCH_PARALLEL_PROPERTY =
            "dbe.physics_entity_animation_batch_parallel"
        private const val ENTITY_ANIMATION_BATCH_WORKERS_PROPERTY =
            "dbe.physics_entity_animation_batch_workers"
        private const val TERRAIN_MUTATION_WAKE_RADIUS = 1.5
        private const val TERRAIN_MUTATION_WAKE_BUDGET = 64
        private const val TERRAIN_MUTATION_BODY_SCAN_BUDGET = 4_096
        private const val TERRAIN_MUTATION_MAX_PENDING_SECTIONS = 4_096
        private const val TERRAIN_MUTATION_SECTION_BUDGET = 32
        private const val ENTITY_EVENT_TOP_LIMIT = 5
        // parseBoolean is true only for "true", ignoring case. A missing property reads as false.
        private fun diagnosticsEnabled(): Boolean = java.lang.Boolean.parseBoolean(System.getProperty(DIAG_PROPERTY, "false"))
        private fun terrainSplitDemandEnabled(): Boolean =
            java.lang.Boolean.parseBoolean(System.getProperty(TERRAIN_SPLIT_DEMAND_PROPERTY, "false"))

        private fun localAabbRefreshEnabled(): Boolean =
            java.lang.Boolean.parseBoolean(
                System.getProperty(PHYSICS_LOCAL_AABB_REFRESH_PROPERTY, "false")
            )

        // Without an explicit setting the snapshot follows the parallel animation batch switch
        private fun physicsQuerySnapshotEnabled(): Boolean =
            System.getProperty(PHYSICS_QUERY_SNAPSHOT_PROPERTY)
                ?.let { java.lang.Boolean.parseBoolean(it) }
                ?: entityAnimationBatchParallelEnabled()

        private fun terrainMutationWakeEnabled(): Boolean =
            java.lang.Boolean.parseBoolean(System.getProperty(TERRAIN_MUTATION_WAKE_PROPERTY, "false"))

        private fun directAnimationEntityDispatchEnabled(): Boolean =
            java.lang.Boolean.parseBoolean(
                System.getProperty(ENTITY_EVENT_DIRECT_ANIMATION_PROPERTY, "false")
            )

        private fun entityAnimationBatchParallelEnabled(): Boolean =
            java.lang.Boolean.parseBoolean(
                System.getProperty(ENTITY_ANIMATION_BATCH_PARALLEL_PROPERTY, "false")
            )

        // The configured count is clamped to 1..32, with 4 for a missing or non-numeric value, and
        // then capped at the processor count. For example, "64" on 8 processors gives 8, and "abc"
        // gives 4.
        private fun entityAnimationBatchWorkerCount(): Int {
            val configured = System.getProperty(ENTITY_ANIMATION_BATCH_WORKERS_PROPERTY, "4")
                .toIntOrNull()
                ?.coerceIn(1, 32)
                ?: 4
            return configured.coerceAtMost(
                Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
            )
        }
        // A value below 1 becomes 1 ms, and a missing or unparsable value uses 30 ms. The result
        // is in nanoseconds.
        private fun diagnosticsSlowThresholdNanos(): Long {
            val thresholdMs = System.getProperty(DIAG_SLOW_MS_PROPERTY)
                ?.toLongOrNull()
                ?.coerceAtLeast(1L)
                ?: DEFAULT_DIAG_SLOW_MS
            return thresholdMs * 1_000_000
        }
    }

    /**
     * Immutable per-step totals built once at the end of run, covering all substeps of that step.
     */
    private data class PhysicsStepDiagnostics(
        val totalNanos: Long,
        val physicsStepNanos: Long,
        val preEventNanos: Long,
        val preTaskNanos: Long,
        val entityEventNanos: Long,
        val entityEventCount: Int,
        val slowestEntityEventNanos: Long,
        val slowestEntityEventLabel: String,
        val entityEventTop: List<PhysicsLevelEntityEventSample>,
        val postEventNanos: Long,
        val postTaskNanos: Long,
        val steps: Int
    ) {
        companion object {
            /**
             * Stands in until the first step completes, so the overload warning can read it before
             * any step has finished.
             */
            val EMPTY = PhysicsStepDiagnostics(
                totalNanos = 0L,
                physicsStepNanos = 0L,
                preEventNanos = 0L,
                preTaskNanos = 0L,
                entityEventNanos = 0L,
                entityEventCount = 0,
                slowestEntityEventNanos = 0L,
                slowestEntityEventLabel = "none",
                entityEventTop = emptyList(),
                postEventNanos = 0L,
                postTaskNanos = 0L,
                steps = 0
            )
        }
    }

    /**
     * One entity's dispatch time, labelled with type, id and block position.
     */
    private data class PhysicsLevelEntityEventSample(
        val label: String,
        val durationNanos: Long
    )

    /**
     * Counts from one pass over the world's objects. The two summaries are already formatted for
     * the overload detail log.
     */
    private data class PhysicsObjectStats(
        val total: Int,
        val rigidBodies: Int,
        val staticBodies: Int,
        val kinematicBodies: Int,
        val categorySummary: String,
        val topOwnersSummary: String
    )
}
