/*
 * Drives the level physics through the running server. Bodies are added to the overworld, game
 * ticks are posted to ask for steps, and queries run on the physics thread through a submitted
 * task. The tests cover contact callbacks, ray and sweep tests, owner group filtering, a step that
 * races a level unload, a step requested on a half-started physics level, and the packaged Bullet
 * natives. Each test reads Launched.commands before touching the server. Bodies and extra physics
 * levels are removed or closed in finally blocks so later tests start with an empty space.
 */
package cn.velvatec.physics

import cn.velvatec.Launched
import cn.velvatec.physics.body.addPhysicsBody
import cn.velvatec.physics.body.collideWithOwnerGroups
import cn.velvatec.physics.body.onCollideProcessed
import cn.velvatec.physics.body.owner
import cn.velvatec.physics.body.removePhysicsBody
import cn.velvatec.physics.level.PhysicsLevel
import cn.velvatec.physics.level.PhysicsLevelMultithreadedSpaceDecision
import cn.velvatec.physics.level.PhysicsLevels
import cn.velvatec.physics.level.PhysicsServerLevel
import cn.velvatec.physics.level.PhysicsWorld
import cn.velvatec.tools.util.InlineEventHandler
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.PhysicsRayTestResult
import com.jme3.bullet.collision.PhysicsSweepTestResult
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.SphereCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.neoforged.fml.ModList
import net.neoforged.fml.ModLoadingException
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.level.LevelEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PhysicsSpaceTest {
    /**
     * A rigid body that inline events reach, as every collision object is in the game's build (the
     * mixin that makes them so is not in the first commit).
     */
    private class Body(shape: CollisionShape, mass: Float, x: Float, y: Float, z: Float) :
        PhysicsRigidBody(shape, mass), InlineEventHandler {
        init { setPhysicsLocation(Vector3f(x, y, z)) }
    }

    /**
     * Read anew on each use, so it follows the current server's overworld.
     */
    private val level get() = ServerLifecycleHooks.getCurrentServer().overworld()

    /** Sends game ticks (each asks the physics level for a step) until [done] holds or 10 s pass. */
    private fun tickUntil(done: () -> Boolean): Boolean {
        // 10_000_000_000 ns is the 10 s limit.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done() && System.nanoTime() < deadline) {
            // Each posted Post tick passes a time check that always answers true. The 20 ms sleep
            // gives the physics thread time to step between ticks.
            NeoForge.EVENT_BUS.post(LevelTickEvent.Post({ true }, level))
            Thread.sleep(20)
        }
        // Checked once more so a condition met during the last sleep still counts.
        return done()
    }

    /** Runs [query] on the physics thread at its next step. */
    private fun <T> onPhysicsThread(query: (PhysicsWorld) -> T): T {
        val physicsLevel = level.physicsLevel
        val result = CompletableFuture<T>()
        // The task completes the future with the query's result or its exception. Ticks must be
        // sent because the task waits for the next step.
        physicsLevel.submitImmediateTask {
            try { result.complete(query(physicsLevel.world)) } catch (t: Throwable) { result.completeExceptionally(t) }
        }
        assertTrue(tickUntil { result.isDone }, "the physics thread ran no task")
        // get rethrows a failed query wrapped in an ExecutionException, which fails the test.
        return result.get()
    }

    @Test
    fun aFallingBodyReportsItsContactWithTheFloorAndRayAndSweepTestsHitTheFloor() {
        Launched.commands
        // Mass 0 makes the floor static. Its half-extents 4 x 0.5 x 4 put its top at y 1000.5 and
        // its x and z span at 6996 to 7004. The ball's bottom starts at 1001.5, so it falls one
        // block before touching the floor.
        val floor = Body(BoxCollisionShape(4f, 0.5f, 4f), 0f, 7000f, 1000f, 7000f)
        val ball = Body(SphereCollisionShape(0.5f), 1f, 7000f, 1002f, 7000f)
        val touched = CopyOnWriteArrayList<PhysicsCollisionObject>()
        ball.onCollideProcessed { touched += it.o2 }
        level.addPhysicsBody(floor)
        level.addPhysicsBody(ball)
        try {
            assertTrue(tickUntil { floor in touched }, "the ball never touched the floor")
            assertTrue(ball.getPhysicsLocation(null).y < 1002f)

            val rayHits = onPhysicsThread { world ->
                mutableListOf<PhysicsRayTestResult>().also {
                    // The ray runs down x = z = 7003, inside the floor but 3 blocks from the ball,
                    // so the floor is its only hit.
                    world.rayTest(Vector3f(7003f, 1010f, 7003f), Vector3f(7003f, 990f, 7003f), it)
                }.map { it.collisionObject }
            }
            assertEquals(listOf<PhysicsCollisionObject>(floor), rayHits)

            val sweepHits = onPhysicsThread { world ->
                mutableListOf<PhysicsSweepTestResult>().also {
                    // The sweeping sphere spans 6996.5 to 6997.5 in x and z, again over the floor
                    // and clear of the ball.
                    world.sweepTest(
                        SphereCollisionShape(0.5f), Transform(Vector3f(6997f, 1010f, 6997f), Quaternion()),
                        Transform(Vector3f(6997f, 990f, 6997f), Quaternion()), it, 0f,
                    )
                }.map { it.collisionObject }
            }
            assertEquals(listOf<PhysicsCollisionObject>(floor), sweepHits)
        } finally {
            level.removePhysicsBody(ball)
            level.removePhysicsBody(floor)
        }
    }

    @Test
    fun partsOfOneOwnerCollideOnlyWhenTheirOwnerGroupsShareABit() {
        Launched.commands
        val host = Any()
        val bodies = mutableListOf<Body>()
        fun pair(x: Float, groupA: Int, groupB: Int, ownerB: Any = host): Pair<Body, CopyOnWriteArrayList<PhysicsCollisionObject>> {
            // A sphere of radius 0.5 and a box of half-extent 0.5 whose centres are 0.9 apart
            // overlap by 0.1, so each pair is in contact from the start.
            val a = Body(SphereCollisionShape(0.5f), 1f, x, 1000f, 7100f).apply { owner = host; collideWithOwnerGroups = groupA }
            val b = Body(BoxCollisionShape(0.5f), 1f, x + 0.9f, 1000f, 7100f).apply { owner = ownerB; collideWithOwnerGroups = groupB }
            val touched = CopyOnWriteArrayList<PhysicsCollisionObject>()
            a.onCollideProcessed { touched += it.o2 }
            bodies += listOf(a, b)
            level.addPhysicsBody(a)
            level.addPhysicsBody(b)
            return b to touched
        }
        // 0b01 and 0b10 share no bit, so these two parts of one owner must not collide, while 0b01
        // and 0b11 share 0b01. The third pair has different owners and groups 0, which shows the
        // filter applies only within one owner. The pairs sit 10 blocks apart in x so they do not
        // touch each other.
        val (apart, apartTouched) = pair(7100f, 0b01, 0b10)
        val (sharing, sharingTouched) = pair(7110f, 0b01, 0b11)
        val (stranger, strangerTouched) = pair(7120f, 0, 0, Any())
        try {
            assertTrue(tickUntil { sharing in sharingTouched && stranger in strangerTouched }, "$sharingTouched $strangerTouched")
            assertFalse(apart in apartTouched)
        } finally {
            bodies.forEach { level.removePhysicsBody(it) }
        }
    }

    @Test
    fun aStepRunningWhileItsLevelUnloadsFindsTheClosingPhysicsLevelAndStartsNoOther() {
        Launched.commands
        val nether = ServerLevel(ServerLifecycleHooks.getCurrentServer(), Level.NETHER)
        // The Load event gives the test nether a physics level to race against.
        NeoForge.EVENT_BUS.post(LevelEvent.Load(nether))
        val physicsLevel = nether.physicsLevel
        val working = CountDownLatch(1)
        val asked = CompletableFuture<PhysicsLevel>()
        // Work on the physics thread (as an entity's physics tick in a step) that asks the level
        // for its physics level once the level has begun to unload.
        physicsLevel.dispatcher.executor.execute {
            working.countDown()
            val deadline = System.nanoTime() + 1_000_000_000L
            // Polls until the unload has taken the physics level out of PhysicsLevels, for at most
            // 1 s, and only then asks the level again.
            while (PhysicsLevels.peek(nether) != null && System.nanoTime() < deadline) Thread.sleep(10)
            asked.complete(nether.physicsLevel)
        }
        assertTrue(working.await(10, TimeUnit.SECONDS))
        NeoForge.EVENT_BUS.post(LevelEvent.Unload(nether))
        try {
            // The closing instance comes back and the registry stays empty, so the request
            // registered no new physics level.
            assertSame(physicsLevel, asked.get(10, TimeUnit.SECONDS))
            assertNull(PhysicsLevels.peek(nether))
        } finally {
            // Removes and closes any entry still left, so the physics thread does not outlive the
            // test.
            PhysicsLevels.remove(nether)?.close()
        }
    }

    @Test
    fun aLevelTickBetweenTheWorldAndTheTerrainManagersOfAStartAsksForNoStep() {
        Launched.commands
        // Built on an end level directly, with no Load event, so its start has not run.
        val physicsLevel = PhysicsServerLevel(ServerLevel(ServerLifecycleHooks.getCurrentServer(), Level.END))
        try {
            // The physics thread's start has made the world, not yet the terrain managers.
            PhysicsLevel::class.java.getDeclaredField("world").apply { isAccessible = true }
                .set(physicsLevel, PhysicsWorld(physicsLevel, PhysicsLevelMultithreadedSpaceDecision(false, false, "test", null)))
            // Only the absence of an exception is checked.
            assertDoesNotThrow { physicsLevel.requestStep() }
        } finally {
            physicsLevel.close()
        }
    }

    @Test
    fun theBuildShipsTheNativeSelectLibNamesForBothLinuxArchesAndAMissingOneFailsTheLoad() {
        Launched.commands
        // The natives are read from the mod's own file under natives/bullet.
        val natives = ModList.get().getModFileById("dbe_npc").file.findResource("natives/bullet")
        listOf("amd64", "aarch64").forEach { arch ->
            assertTrue(Files.isRegularFile(natives.resolve(selectLib("Linux", arch))), arch)
        }
        // A library name that is not packaged makes load throw ModLoadingException.
        assertThrows(ModLoadingException::class.java) { PhysicsNativeLoader.load("bullet", "physics_test_missing.so") }
    }
}
