/*
 * Tests the IK path from model to pose: a caliko chain is built from a bone path on the default
 * humanoid, synced from a pose, solved toward a target, and its result is written back into pose
 * data. Another test checks that paths which cannot form a chain, and definitions that are invalid
 * or have zero influence, change nothing. A third test takes a pose to component space and back,
 * and the last bends a hand-built three-bone leg with a pole target. The model is read fresh
 * through a getter on each use, and every pose uses the same three-bone arm path.
 */
package cn.velvatec.animation.ik

import au.edu.federation.caliko.FabrikBone3D
import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.apply.IkApplier
import cn.velvatec.animation.ik.apply.IkPoleTargetApplier
import cn.velvatec.animation.ik.solver.IkCalikoStructureBuilder
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.ModelDefaultHumanoid
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IkChainSolveTest {
    private val model get() = ModelDefaultHumanoid.nativeOrigin
    /**
     * Three bone names give a chain of two bones, one for each pair of neighbouring pivots.
     */
    private val arm = listOf("body", "rightArm", "rightItem")

    /**
     * Every bone of the path gets a default key, which is the rest pose in local space.
     */
    private fun restPose() = PoseData(GraphPoseSpace.LOCAL, arm.associateWith { AnimationPlaybackKeyData() })

    /** The IK node's caliko path: chain built from the model, synced from the pose, solved, written back. */
    @Test
    fun armChainReachesTheTargetAndTheEndBoneLandsOnIt() {
        val definition = IkChainDefinition("rig_arm", arm, solveDistanceThreshold = 0.001f)
        // The first argument is null here; a null result would mean the path could not form a
        // chain, so !! fails the test at this point.
        val chain = IkCalikoStructureBuilder.buildChainFromPath(null, definition.chainId, arm, model)!!
        // The definition's solve limits are copied onto the chain before solving, as the IK node
        // does.
        chain.maxIterationAttempts = definition.maxIterationAttempts
        chain.solveDistanceThreshold = definition.solveDistanceThreshold
        assertEquals(2, chain.numBones)
        // Bone lengths are taken before the solve so that the test can check the solve does not
        // stretch any bone.
        val lengths = (0 until 2).map { Vec3f.distanceBetween(chain.getBone(it).startLocation, chain.getBone(it).endLocation) }

        val input = restPose()
        IkApplier.syncChainFromPose(chain, input, arm, model)
        val target = Vec3f(0.3125f, 1.2f, 0.5f)
        chain.solveForTarget(target)

        assertTrue(Vec3f.distanceBetween(chain.effectorLocation, target) < 0.02f)
        // The base of the chain stays at (0, 1.5, 0) through the solve.
        assertEquals(0f, Vec3f.distanceBetween(chain.getBone(0).startLocation, Vec3f(0f, 1.5f, 0f)), 1e-5f)
        (0 until 2).forEach { i ->
            assertEquals(lengths[i], Vec3f.distanceBetween(chain.getBone(i).startLocation, chain.getBone(i).endLocation), 1e-4f)
        }

        // The pose is taken to component space first, because the solved locations are in model
        // space.
        val result = IkApplier.applyIkResultToPoseData(input.toComponentSpace(model), chain, definition, model)
        // Result positions are offsets from each bone's pivot, so the end bone's place in the
        // model is its pivot plus that offset.
        val endPivot = model.getBone("rightItem")!!.pivot.add(result.getBoneTransform("rightItem")!!.position)
        assertEquals(chain.effectorLocation.x.toDouble(), endPivot.x, 1e-5)
        assertEquals(chain.effectorLocation.y.toDouble(), endPivot.y, 1e-5)
        assertEquals(chain.effectorLocation.z.toDouble(), endPivot.z, 1e-5)
        assertFalse(result.getBoneTransform("body")!!.rotation.lengthSqr() < 1e-8, "the root bone turns toward the target")
    }

    @Test
    fun chainsThatCannotBeBuiltOrHaveNoInfluenceLeaveThePoseAlone() {
        // A path of one bone has no segment, so it gives no chain.
        assertNull(IkCalikoStructureBuilder.buildChainFromPath(null, "rig_short", listOf("body"), model))
        // A name that is not in the model also gives null.
        assertNull(IkCalikoStructureBuilder.buildChainFromPath(null, "rig_missing", listOf("body", "tail"), model))
        // head and body turn about the same pivot, so there is no bone between them
        assertNull(IkCalikoStructureBuilder.buildChainFromPath(null, "rig_flat", listOf("body", "head"), model))
        // A path that repeats a bone is not a valid definition.
        assertFalse(IkChainDefinition("rig_dup", listOf("body", "body")).isValid)
        // A blank chain id also makes the definition invalid.
        assertFalse(IkChainDefinition(" ", arm).isValid)

        val chain = IkCalikoStructureBuilder.buildChainFromPath(null, "rig_arm", arm, model)!!
        chain.solveForTarget(Vec3f(0.3f, 1.0f, 0.4f))
        val pose = restPose().toComponentSpace(model)
        // With influence 0 the applier hands back the very same pose object, not a copy.
        assertSame(pose, IkApplier.applyIkResultToPoseData(pose, chain, IkChainDefinition("rig_arm", arm, influence = 0f), model))
    }

    /** The IK node returns its component-space result to local space; a bone under two posed ancestors comes back as it was. */
    @Test
    fun aPoseTakenToComponentSpaceComesBackToItsLocalTransforms() {
        // Each bone gets the same 0.1 lift and 0.2 turn about x, so rightItem sits under two posed
        // ancestors.
        val local = PoseData(GraphPoseSpace.LOCAL, arm.associateWith { AnimationPlaybackKeyData(Vec3(0.0, 0.1, 0.0), Vec3(0.2, 0.0, 0.0)) })
        val back = local.toComponentSpace(model).toLocalSpace(model)
        arm.forEach { bone ->
            assertEquals(0.1, back.getBoneTransform(bone)!!.position.y, 1e-9, bone)
            assertEquals(0.2, back.getBoneTransform(bone)!!.rotation.x, 1e-9, bone)
        }
    }

    /** A pole target on a leg of three bones bends it toward the pole; the bones stay joined end to start. */
    @Test
    fun aPoleTargetOnAThreeBoneChainKeepsItsJointsTogether() {
        // The leg is a straight line along y, from 3 down to 0, made of three bones of length 1.
        val chain = FabrikChain3D("rig_leg")
        chain.addBone(FabrikBone3D(Vec3f(0f, 3f, 0f), Vec3f(0f, 2f, 0f)))
        chain.addBone(FabrikBone3D(Vec3f(0f, 2f, 0f), Vec3f(0f, 1f, 0f)))
        chain.addBone(FabrikBone3D(Vec3f(0f, 1f, 0f), Vec3f(0f, 0f, 0f)))
        // The pole at z = 2 lies beside the middle of the straight leg, so bending toward it can
        // only push the joints toward +z.
        IkPoleTargetApplier.applyPoleTarget(chain, Vec3f(0f, 1.5f, 2f), 0f)
        // Both ends of the leg stay where they were; only the inner joints move.
        assertEquals(0f, Vec3f.distanceBetween(chain.getBone(0).startLocation, Vec3f(0f, 3f, 0f)), 1e-5f)
        assertEquals(0f, Vec3f.distanceBetween(chain.getBone(2).endLocation, Vec3f(0f, 0f, 0f)), 1e-5f)
        assertTrue(chain.getBone(1).startLocation.z > 0.1f, "the middle bone moves toward the pole")
        (0 until 2).forEach { i ->
            assertEquals(0f, Vec3f.distanceBetween(chain.getBone(i).endLocation, chain.getBone(i + 1).startLocation), 1e-5f, "joint $i")
        }
    }
}
