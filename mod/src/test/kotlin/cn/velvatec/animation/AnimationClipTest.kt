/*
 * Tests AnimationClipSet loading and JSON parsing: a pack reload that samples a player bone, the
 * accepted clip forms, an encode-and-parse round trip, and keyframe sampling at and between keys.
 */
package cn.velvatec.animation

import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.sampling.AnimationKeyframeSampler
import cn.velvatec.animation.sampling.AnimationNumericKeyframeValueResolver
import cn.velvatec.model.ModelIndex
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.world.entity.EntityType
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnimationClipTest {
    /**
     * Compares each component within 1e-4 and names the component in the message.
     */
    private fun assertVec(x: Float, y: Float, z: Float, actual: Vector3f) {
        assertEquals(x, actual.x, 1e-4f, "x of $actual")
        assertEquals(y, actual.y, 1e-4f, "y of $actual")
        assertEquals(z, actual.z, 1e-4f, "z of $actual")
    }

    @Test
    fun packReloadLoadsTheClipsOfAnAnimationFileAndSamplesABoneAtATime() {
        val (result, out) = ClipTestPack.load()
        // Reload returns 1 on success; its output is the failure message.
        assertEquals(1, result, out)
        val clips = AnimationClipSet.getLoaded(ModelIndex.of(EntityType.PLAYER))!!
        val marked = clips.getAnimation("clipwalk.marked")!!
        // The editor's .meta sidecar supplies loop and timeline over the source file's clip.
        assertEquals(AnimationLoop.ONCE, marked.loop)
        // Both timeline entries at 0.5 s stay in their given order.
        assertEquals(listOf("clip first", "clip second"), marked.timeline[0.5f])

        val sway = AnimationPlaybackInstance(ClipTestPack.player(), AnimationIndex(ModelIndex.of(EntityType.PLAYER), "clipwalk.sway"))
        assertEquals(AnimationLoop.TRUE, sway.origin.loop)
        assertEquals(2.0f, sway.origin.animationLength)
        val body = sway.origin.getBoneAnimation("body")!!
        // Rotation in radians with x and y mirrored; position in blocks with x mirrored; no scale keys.
        assertVec(0f, -Math.toRadians(45.0).toFloat(), 0f, body.getAnimRotAt(0.5f, sway))
        assertVec(-0.5f, 1f, 0f, body.getAnimPosAt(1.0f, sway))
        // With no scale keys the bone keeps scale 1 on every axis.
        assertVec(1f, 1f, 1f, body.getAnimScaleAt(1.0f, sway))
    }

    /**
     * Puts the given JSON under a clip named "c" and parses it, returning the codec result.
     */
    private fun clip(json: String) =
        AnimationClipSet.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("""{"animations":{"c":$json}}"""))

    @Test
    fun clipJsonForms() {
        // No animation_length: the latest key of bones, timeline and sync markers; 1 s without any.
        assertEquals(3.0f, clip("""{"bones":{"b":{"rotation":{"2.5":[0,0,0]}}},"timeline":{"3.0":"x"}}""").getOrThrow().getAnimation("c")!!.animationLength)
        assertEquals(1.0f, clip("""{"bones":{}}""").getOrThrow().getAnimation("c")!!.animationLength)
        assertEquals(AnimationLoop.HOLD_ON_LAST_FRAME, clip("""{"loop":"hold_on_last_frame","bones":{}}""").getOrThrow().getAnimation("c")!!.loop)
        // A boolean loop: false plays once, true loops.
        assertEquals(AnimationLoop.ONCE, clip("""{"loop":false,"bones":{}}""").getOrThrow().getAnimation("c")!!.loop)
        assertEquals(AnimationLoop.TRUE, clip("""{"loop":true,"bones":{}}""").getOrThrow().getAnimation("c")!!.loop)

        // A channel may be one vector or one number (both a single key at 0); vector parts may be
        // query strings, read as their leading number.
        val bone = clip("""{"bones":{"b":{"rotation":[0,90,0],"scale":2,"position":{"0.0":["2.5*q.anim_time","q.x",1]}}}}""")
            .getOrThrow().getAnimation("c")!!.getBoneAnimation("b")!!
        assertEquals(listOf(0.0f), bone.rotation.keys.toList())
        assertEquals(net.minecraft.world.phys.Vec3(0.0, 90.0, 0.0), bone.rotation[0f]!!.post)
        // A single number 2 becomes the same value on all three axes.
        assertEquals(net.minecraft.world.phys.Vec3(2.0, 2.0, 2.0), bone.scale[0f]!!.post)
        assertEquals(net.minecraft.world.phys.Vec3(2.5, 0.0, 1.0), bone.position[0f]!!.post)
        assertTrue(clip("""{"bones":{"b":{"position":{"0.0":["abc",0,0]}}}}""").error().isPresent)
    }

    @Test
    fun aClipTheEditorEncodesReadsBackTheSame() {
        val source = clip("""{"loop":"hold_on_last_frame","bones":{"b":{
            "rotation":{"0.0":[0,0,0],"1.0":{"pre":[0,10,0],"post":[0,20,0],"lerp_mode":"catmullrom"}},"scale":2}},
            "timeline":{"0.5":"one","0.75":["two","three"]},
            "sync_markers":[{"marker_name":"clip_step","time":0.25,"track_index":1,"guid":"00000000-0000-0000-0000-000000000004"}]}""")
            .getOrThrow()
        val json = AnimationClipSet.CODEC.encodeStart(JsonOps.INSTANCE, source).getOrThrow()
        val before = source.getAnimation("c")!!
        val after = AnimationClipSet.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().getAnimation("c")!!
        assertEquals(before.loop, after.loop)
        // The latest key, the rotation key at 1.0, sets the decoded length; the timeline and
        // marker keys come earlier.
        assertEquals(1.0f, after.animationLength)
        assertEquals(before.timeline, after.timeline)
        assertEquals(before.syncMarkers, after.syncMarkers)
        val (b, a) = before.getBoneAnimation("b")!! to after.getBoneAnimation("b")!!
        assertEquals(b.rotation, a.rotation)
        assertEquals(b.scale, a.scale)
        // No position keys were given, so the round trip leaves that channel empty.
        assertTrue(a.position.isEmpty())
    }

    @Test
    fun samplingHoldsOutsideTheKeysAndJumpsAtASteppedKey() {
        val bone = clip("""{"bones":{"b":{"rotation":{"1.0":[0,10,0],"2.0":{"pre":[0,20,0],"post":[0,40,0]},"3.0":[0,40,0]}}}}""")
            .getOrThrow().getAnimation("c")!!.getBoneAnimation("b")!!
        fun yawDeg(time: Float) = AnimationKeyframeSampler.sample(bone.rotation, time, AnimationNumericKeyframeValueResolver, Vector3f()).y
        // Before the first key the value holds at 10.
        assertEquals(10f, yawDeg(0.5f), 1e-3f)
        // Halfway from 10 at 1 s toward the pre value 20 at 2 s gives 15.
        assertEquals(15f, yawDeg(1.5f), 1e-3f)
        // At a key with separate pre and post values the post value, 40, applies.
        assertEquals(40f, yawDeg(2.0f), 1e-3f)
        // After the last key the value holds at 40.
        assertEquals(40f, yawDeg(9.0f), 1e-3f)
    }
}
