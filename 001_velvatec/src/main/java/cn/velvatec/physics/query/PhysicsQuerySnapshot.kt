/*
 * Keeps a second Bullet physics space that holds kinematic copies of live rigid bodies, so that
 * ray, sweep and contact queries run against a published state rather than the live simulation.
 * The enqueue methods put structural changes on a concurrent queue. The owner thread calls
 * publish, which drains that queue under the write lock, matches entries to the given live
 * objects, builds any requested query shapes, copies poses and bumps the generation. Queries take
 * the read lock, and a second lock keeps them from entering the native space at the same time.
 * After close, which also runs on the owner thread, every query returns empty and enqueue calls
 * are dropped.
 */
package cn.velvatec.physics.query

import cn.velvatec.npc.DbeNpc
import cn.velvatec.physics.body.getOwner

import com.jme3.bounding.BoundingBox
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.PhysicsRayTestResult
import com.jme3.bullet.collision.PhysicsSweepTestResult
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.ConvexShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Transform
import com.jme3.math.Vector3f

import java.util.Collections
import java.util.IdentityHashMap
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

import net.minecraft.world.entity.Entity

internal class PhysicsQuerySnapshot : PhysicsQueryTypes {
    /**
     * Captured at construction; publish and close fail their check when called from any other
     * thread.
     */
    private val ownerThread: Thread = Thread.currentThread()
    private val lock = ReentrantReadWriteLock()
    // Serializes calls into the native physics space between concurrent readers.
    private val nativeQueryLock = ReentrantLock()
    /**
     * Set to false once, by close; queries test it before taking the read lock and, in some cases,
     * again inside it.
     */
    private val acceptingQueries = AtomicBoolean(true)
    /**
     * Starts at 0 and is raised by each publish and once by close, so isReady stays false until
     * the first publish.
     */
    private val generationCounter = AtomicLong(0L)
    /**
     * Stays -1 until the first publish, which stores the caller's sequence, and goes back to -1 on
     * close.
     */
    private val publishedSequenceCounter = AtomicLong(-1L)
    /**
     * Source of stable object ids; incrementAndGet makes the first id 1.
     */
    private val stableObjectSequence = AtomicLong(0L)
    private val commands = ConcurrentLinkedQueue<PhysicsQueryStructureCommand>()
    /**
     * Shapes that readers asked for but that are not yet cached; readers cannot write the cache
     * under the read lock, so publish builds them.
     */
    private val pendingQueryShapes = ConcurrentHashMap.newKeySet<PhysicsQueryCollisionShapeRef>()
    private val space = PhysicsSpace(
        Vector3f(-Int.MAX_VALUE.toFloat(), -1_000.0f, -Int.MAX_VALUE.toFloat()),
        Vector3f(Int.MAX_VALUE.toFloat(), 15_000.0f, Int.MAX_VALUE.toFloat()),
        PhysicsSpace.BroadphaseType.DBVT,
    )
    /**
     * Both identity maps are updated together in ensureEntry and removeEntry; this one is keyed by
     * the live object.
     */
    private val entriesByLive = IdentityHashMap<PhysicsCollisionObject, PhysicsQuerySnapshotEntry>()
    /**
     * Query results report snapshot bodies, so this map leads from a result back to its entry and
     * metadata.
     */
    private val entriesBySnapshot = IdentityHashMap<PhysicsCollisionObject, PhysicsQuerySnapshotEntry>()
    /**
     * Outlives entry removal so a re-created snapshot keeps its id; publish prunes it to the
     * current live set.
     */
    private val stableIds = IdentityHashMap<PhysicsCollisionObject, Long>()
    /**
     * Keyed by descriptor equality and used by sweep and contact queries; it keeps the first
     * native shape built for each descriptor.
     */
    private val queryShapeCache = HashMap<PhysicsQueryCollisionShapeRef, CollisionShape>()
    /**
     * Replaced as a whole on each publish; contactTest reads only this list, not the native space.
     */
    private var publishedBounds: List<PhysicsQueryPublishedBounds> = emptyList()
    private var lastUnsupportedWarningNanos = Long.MIN_VALUE

    override val generation: Long
        get() = generationCounter.get()

    override val publishedPhysicsSequence: Long
        get() = publishedSequenceCounter.get()

    /**
     * Example: publish(objects, 0) raises the generation but leaves the sequence at 0, so this
     * still returns false.
     */
    override fun isReady(): Boolean =
        acceptingQueries.get() && generation > 0L && publishedPhysicsSequence > 0L

    /**
     * Commands are applied at the next publish, before the entries are matched to the live list.
     */
    fun enqueueAdd(live: PhysicsCollisionObject) {
        if (acceptingQueries.get()) {
            commands.add(PhysicsQueryStructureCommand.Add(live))
        }
    }

    fun enqueueRemove(live: PhysicsCollisionObject) {
        if (acceptingQueries.get()) {
            commands.add(PhysicsQueryStructureCommand.Remove(live))
        }
    }

    fun enqueueShapeReplacement(live: PhysicsCollisionObject) {
        if (acceptingQueries.get()) {
            commands.add(PhysicsQueryStructureCommand.ReplaceShape(live))
        }
    }

    /**
     * Commands are drained first and then overridden by liveObjects: an Add for an object missing
     * from that list is removed again in the same call.
     */
    fun publish(liveObjects: Collection<PhysicsCollisionObject>, physicsSequence: Long) {
        requireOwnerThread()
        if (!acceptingQueries.get()) {
            return
        }
        lock.write {
            drainCommands()
            // An identity set, so distinct bodies that compare equal are still kept apart.
            val liveSet = Collections.newSetFromMap(IdentityHashMap<PhysicsCollisionObject, Boolean>())
            liveSet.addAll(liveObjects)

            entriesByLive.keys.toList()
                .filterNot(liveSet::contains)
                .forEach(::removeEntry)
            liveObjects.forEach(::ensureEntry)
            // Ids of objects that are no longer live are dropped; if such an object comes back
            // later, it gets a fresh id.
            stableIds.keys.retainAll(liveSet)
            // Iterates over a copy because readers can add to the set meanwhile; a ref whose shape
            // cannot be created stays pending and is retried on the next publish.
            pendingQueryShapes.toList().forEach { ref ->
                if (queryShapeCache.containsKey(ref)) {
                    pendingQueryShapes.remove(ref)
                    return@forEach
                }
                PhysicsQueryShapeCodec.create(ref)?.let { shape ->
                    queryShapeCache[ref] = shape
                    pendingQueryShapes.remove(ref)
                }
            }

            // Iterates over a copy because removeEntry and replaceEntry change the map. A changed
            // descriptor rebuilds the snapshot, an undescribable shape drops the entry, and
            // otherwise only the pose is copied.
            entriesByLive.values.toList().forEach { entry ->
                val currentRef = PhysicsQueryShapeCodec.describe(entry.live.collisionShape)
                when {
                    currentRef == null -> {
                        removeEntry(entry.live)
                        warnUnsupported(entry.live.collisionShape)
                    }

                    currentRef != entry.shapeRef -> replaceEntry(entry.live)
                    else -> copyObjectState(entry)
                }
            }

            // The generation is raised before the bounds are built so that each carries the new
            // value, and the sequence is set last, all under the write lock.
            val nextGeneration = generationCounter.incrementAndGet()
            publishedBounds = entriesByLive.values.map { entry ->
                PhysicsQueryPublishedBounds(
                    meta = entry.meta,
                    bounds = PhysicsQueryBounds.from(entry.snapshot.boundingBox(null)),
                    generation = nextGeneration,
                )
            }
            publishedSequenceCounter.set(physicsSequence)
        }
    }

    /**
     * The check outside the lock skips locking after close, and the check inside catches a close
     * that finished while this call was waiting. Example: from (0,0,0) to (10,0,0) with a hit at
     * fraction 0.3 gives distance 3.0.
     */
    override fun rayTest(from: Vector3f, to: Vector3f): List<PhysicsQueryHit> {
        if (!acceptingQueries.get()) {
            return emptyList()
        }
        return lock.read {
            if (!acceptingQueries.get()) {
                return emptyList()
            }
            // Several readers can hold the read lock at once; this lock lets only one of them call
            // into the space at a time.
            nativeQueryLock.withLock {
                val results = ArrayList<PhysicsRayTestResult>()
                space.rayTest(from.clone(), to.clone(), results)
                val fullDistance = from.distance(to).toDouble()
                val generation = generationCounter.get()
                // Hits on bodies with no entry are skipped, and results are sorted nearest first.
                results.mapNotNull { result ->
                    val entry = entriesBySnapshot[result.collisionObject] ?: return@mapNotNull null
                    result.toQueryHit(entry.meta, fullDistance, generation)
                }.sortedBy(PhysicsQueryHit::fraction)
            }
        }
    }

    /**
     * Returns true only when the shape is cached; otherwise it queues the shape for the next
     * publish, so a caller can poll until it gets true.
     */
    override fun prepareShape(shape: PhysicsQueryCollisionShapeRef): Boolean {
        if (!acceptingQueries.get()) {
            return false
        }
        return lock.read {
            if (!acceptingQueries.get()) {
                false
            } else if (queryShapeCache.containsKey(shape)) {
                true
            } else {
                pendingQueryShapes.add(shape)
                false
            }
        }
    }

    override fun sweepTest(
        shape: PhysicsQueryCollisionShapeRef,
        from: Transform,
        to: Transform,
    ): List<PhysicsQueryHit> {
        if (!acceptingQueries.get()) {
            return emptyList()
        }
        return lock.read {
            // A cached shape that is not convex also returns empty; publish then drops it from the
            // pending set because it is already cached.
            val nativeShape = queryShapeCache[shape] as? ConvexShape
            if (nativeShape == null) {
                pendingQueryShapes.add(shape)
                return emptyList()
            }
            nativeQueryLock.withLock {
                val results = ArrayList<PhysicsSweepTestResult>()
                // The final argument is the allowed penetration, set to zero here; the transforms
                // are copied so the native call gets its own vectors.
                space.sweepTest(
                    nativeShape,
                    copyTransform(from),
                    copyTransform(to),
                    results,
                    0.0f,
                )
                // The distance is measured between the translations only, so rotation does not add
                // to it.
                val fullDistance = from.translation.distance(to.translation).toDouble()
                val generation = generationCounter.get()
                results.mapNotNull { result ->
                    val entry = entriesBySnapshot[result.collisionObject] ?: return@mapNotNull null
                    result.toQueryHit(entry.meta, fullDistance, generation)
                }.sortedBy(PhysicsQueryHit::fraction)
            }
        }
    }

    /**
     * No native contact test is run: hits are overlaps between the query shape's axis-aligned box
     * and the published boxes. Example: group 0b0010 with query mask 0b0110 passes, and 0b0001 is
     * dropped.
     */
    override fun contactTest(query: PhysicsQueryShape): List<PhysicsQueryHit> {
        if (!acceptingQueries.get()) {
            return emptyList()
        }
        return lock.read {
            val nativeShape = queryShapeCache[query.shapeRef]
            if (nativeShape == null) {
                pendingQueryShapes.add(query.shapeRef)
                return emptyList()
            }
            val transform = query.transform.toTransform()
            // The native bounds call is serialized like the other native calls, since the cached
            // shape is shared by concurrent queries.
            val queryBounds = nativeQueryLock.withLock {
                val bounds = BoundingBox()
                nativeShape.boundingBox(
                    transform.translation,
                    transform.rotation.toRotationMatrix(),
                    bounds,
                )
                PhysicsQueryBounds.from(bounds)
            }
            val generation = generationCounter.get()
            publishedBounds.asSequence()
                .filter { it.meta.stableObjectId != query.ignoredStableObjectId }
                .filter { (it.meta.collisionGroup and query.collisionGroup) != 0 }
                .filter { it.bounds.intersects(queryBounds) }
                .map { it.meta.toContactHit(generation) }
                .toList()
        }
    }

    /**
     * compareAndSet lets only the first call proceed. Setting the sequence to -1 makes isReady
     * false, and bodies are removed before the space is destroyed.
     */
    fun close() {
        requireOwnerThread()
        if (!acceptingQueries.compareAndSet(true, false)) {
            return
        }
        lock.write {
            generationCounter.incrementAndGet()
            publishedSequenceCounter.set(-1L)
            entriesByLive.keys.toList().forEach(::removeEntry)
            entriesBySnapshot.clear()
            stableIds.clear()
            queryShapeCache.clear()
            pendingQueryShapes.clear()
            commands.clear()
            publishedBounds = emptyList()
            space.destroy()
        }
    }

    private fun requireOwnerThread() {
        check(Thread.currentThread() === ownerThread) {
            "physics query snapshot native state must stay on its owner thread"
        }
    }

    /**
     * Polls until the queue is empty in FIFO order, so commands that other threads add during the
     * drain are applied too.
     */
    private fun drainCommands() {
        while (true) {
            when (val command = commands.poll() ?: return) {
                is PhysicsQueryStructureCommand.Add -> ensureEntry(command.live)
                is PhysicsQueryStructureCommand.Remove -> removeEntry(command.live)
                is PhysicsQueryStructureCommand.ReplaceShape -> replaceEntry(command.live)
            }
        }
    }

    /**
     * Only PhysicsRigidBody objects are mirrored, and others are skipped without a warning. The
     * snapshot gets a fresh shape built from the descriptor and is a kinematic body with zero
     * mass.
     */
    private fun ensureEntry(live: PhysicsCollisionObject) {
        if (entriesByLive.containsKey(live)) {
            return
        }
        val rigidBody = live as? PhysicsRigidBody ?: return
        val shapeRef = PhysicsQueryShapeCodec.describe(rigidBody.collisionShape)
        if (shapeRef == null) {
            warnUnsupported(rigidBody.collisionShape)
            return
        }
        val clonedShape = PhysicsQueryShapeCodec.create(shapeRef) ?: return
        val snapshotBody = PhysicsRigidBody(clonedShape, 0.0f).apply {
            isKinematic = true
        }
        // Ids stay the same for a live object across re-creation of its snapshot body.
        val stableId = stableIds.getOrPut(live) { stableObjectSequence.incrementAndGet() }
        val owner = live.getOwner()
        val ownerEntity = owner as? Entity
        val meta = PhysicsQuerySnapshotMeta(
            stableObjectId = stableId,
            ownerEntityId = ownerEntity?.id,
            ownerEntityUuid = ownerEntity?.uuid,
            collisionGroup = live.collisionGroup,
            isStatic = live.isStatic,
            isKinematic = rigidBody.isKinematic,
        )
        val entry = PhysicsQuerySnapshotEntry(
            live = live,
            snapshot = snapshotBody,
            shapeRef = shapeRef,
            meta = meta,
        )
        // State is copied before the body is added, so it enters the space at the live pose.
        copyObjectState(entry)
        space.addCollisionObject(snapshotBody)
        entriesByLive[live] = entry
        entriesBySnapshot[snapshotBody] = entry
        // Later entries with the same descriptor keep their own clone, while the cache keeps the
        // first one.
        queryShapeCache.putIfAbsent(shapeRef, clonedShape)
    }

    /**
     * The stable id survives through stableIds; if the new shape cannot be described or created,
     * the object is left without an entry.
     */
    private fun replaceEntry(live: PhysicsCollisionObject) {
        removeEntry(live)
        ensureEntry(live)
    }

    private fun removeEntry(live: PhysicsCollisionObject) {
        // Removing an unknown object does nothing. The stable id is kept while the object stays
        // live, so that a re-add reuses it.
        val entry = entriesByLive.remove(live) ?: return
        entriesBySnapshot.remove(entry.snapshot)
        space.removeCollisionObject(entry.snapshot)
    }

    /**
     * Copies the pose and both group masks and refreshes the mutable metadata; the stable id and
     * owner fields keep their values from creation.
     */
    private fun copyObjectState(entry: PhysicsQuerySnapshotEntry) {
        val live = entry.live
        val snapshot = entry.snapshot
        snapshot.setPhysicsLocation(live.getPhysicsLocation(null))
        snapshot.setPhysicsRotation(live.getPhysicsRotation(null))
        snapshot.collisionGroup = live.collisionGroup
        snapshot.setCollideWithGroups(live.getCollideWithGroups())
        entry.meta = entry.meta.copy(
            collisionGroup = live.collisionGroup,
            isStatic = live.isStatic,
            isKinematic = (live as? PhysicsRigidBody)?.isKinematic ?: false,
        )
    }

    // Logs at most once per minute.
    private fun warnUnsupported(shape: CollisionShape) {
        // 60_000_000_000 ns is 60 s. Example: a warning at t suppresses a second one at t+30 s,
        // whatever its shape type, and one at t+61 s is logged.
        val now = System.nanoTime()
        if (lastUnsupportedWarningNanos != Long.MIN_VALUE &&
            now - lastUnsupportedWarningNanos < 60_000_000_000L
        ) {
            return
        }
        lastUnsupportedWarningNanos = now
        DbeNpc.LOGGER.warn(
            "[PhysicsQuerySnapshot] omitting unsupported shape type={}",
            shape::class.java.name,
        )
    }

    private fun PhysicsRayTestResult.toQueryHit(
        meta: PhysicsQuerySnapshotMeta,
        fullDistance: Double,
        generation: Long,
    ): PhysicsQueryHit {
        // A missing normal becomes the zero vector, and clamping happens in toHit.
        val normal = getHitNormalLocal(null) ?: Vector3f.ZERO
        val fraction = hitFraction.toDouble()
        return meta.toHit(fraction, fullDistance, normal, generation)
    }

    private fun PhysicsSweepTestResult.toQueryHit(
        meta: PhysicsQuerySnapshotMeta,
        fullDistance: Double,
        generation: Long,
    ): PhysicsQueryHit {
        val normal = getHitNormalLocal(null) ?: Vector3f.ZERO
        val fraction = hitFraction.toDouble()
        return meta.toHit(fraction, fullDistance, normal, generation)
    }

    /**
     * The fraction is clamped to [0, 1] before the distance is scaled. Example: fraction 1.2
     * becomes 1.0, so the distance equals fullDistance.
     */
    private fun PhysicsQuerySnapshotMeta.toHit(
        fraction: Double,
        fullDistance: Double,
        normal: Vector3f,
        generation: Long,
    ) = PhysicsQueryHit(
        stableObjectId = stableObjectId,
        ownerEntityId = ownerEntityId,
        ownerEntityUuid = ownerEntityUuid,
        distance = fullDistance * fraction.coerceIn(0.0, 1.0),
        fraction = fraction.coerceIn(0.0, 1.0),
        normal = PhysicsQueryVector3.from(normal),
        collisionGroup = collisionGroup,
        isStatic = isStatic,
        isKinematic = isKinematic,
        generation = generation,
    )

    /**
     * Distance, fraction and normal are zero because only a bounds overlap is known.
     */
    private fun PhysicsQuerySnapshotMeta.toContactHit(
        generation: Long,
    ) = PhysicsQueryHit(
        stableObjectId = stableObjectId,
        ownerEntityId = ownerEntityId,
        ownerEntityUuid = ownerEntityUuid,
        distance = 0.0,
        fraction = 0.0,
        normal = PhysicsQueryVector3.ZERO,
        collisionGroup = collisionGroup,
        isStatic = isStatic,
        isKinematic = isKinematic,
        generation = generation,
    )

    private fun copyTransform(source: Transform): Transform = Transform(
        source.translation.clone(),
        source.rotation.clone(),
        source.scale.clone(),
    )

    /**
     * Each command holds the live object and is applied in order by drainCommands.
     */
    private sealed interface PhysicsQueryStructureCommand {
        data class Add(val live: PhysicsCollisionObject) : PhysicsQueryStructureCommand
        data class Remove(val live: PhysicsCollisionObject) : PhysicsQueryStructureCommand
        data class ReplaceShape(val live: PhysicsCollisionObject) : PhysicsQueryStructureCommand
    }

    /**
     * shapeRef records the descriptor used at creation, and publish compares it with the current
     * shape to detect replacements.
     */
    private data class PhysicsQuerySnapshotEntry(
        val live: PhysicsCollisionObject,
        val snapshot: PhysicsRigidBody,
        val shapeRef: PhysicsQueryCollisionShapeRef,
        var meta: PhysicsQuerySnapshotMeta,
    )

    private data class PhysicsQuerySnapshotMeta(
        val stableObjectId: Long,
        val ownerEntityId: Int?,
        val ownerEntityUuid: UUID?,
        val collisionGroup: Int,
        val isStatic: Boolean,
        val isKinematic: Boolean,
    )

    /**
     * contactTest stamps its hits with the current counter rather than this stored generation.
     */
    private data class PhysicsQueryPublishedBounds(
        val meta: PhysicsQuerySnapshotMeta,
        val bounds: PhysicsQueryBounds,
        val generation: Long,
    )

    private data class PhysicsQueryBounds(
        val minX: Float,
        val minY: Float,
        val minZ: Float,
        val maxX: Float,
        val maxY: Float,
        val maxZ: Float,
    ) {
        /**
         * The comparisons are inclusive, so boxes that only touch count as intersecting: a maxX of
         * 1 meets another box's minX of 1.
         */
        fun intersects(other: PhysicsQueryBounds): Boolean =
            maxX >= other.minX && minX <= other.maxX &&
                maxY >= other.minY && minY <= other.maxY &&
                maxZ >= other.minZ && minZ <= other.maxZ

        companion object {
            /**
             * Each minimum and maximum is the center minus or plus the half-extent on that axis.
             */
            fun from(box: BoundingBox): PhysicsQueryBounds {
                val center = box.getCenter(null)
                return PhysicsQueryBounds(
                    minX = center.x - box.xExtent,
                    minY = center.y - box.yExtent,
                    minZ = center.z - box.zExtent,
                    maxX = center.x + box.xExtent,
                    maxY = center.y + box.yExtent,
                    maxZ = center.z + box.zExtent,
                )
            }
        }
    }
}
