/*
 * Feeds animation JSON for a model with a single camera node through the pack's camera track
 * module and checks what it registers. scan wraps the given animations object in a file body whose
 * camera has fov 60 and a default position of (0, 1, 0), and scans it under the rigcam/entity/rig
 * segments. Tracks are then fetched from the registry by the file name without its suffix, a dot,
 * and the animation name. The tests cover baking, sampling between keys, holding past the end,
 * looping, step keys, and diagnostics for keys the module cannot read.
 */
package cn.velvatec.animation.camera

import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.modules.PackCameraTrackModule
import net.minecraft.resources.ResourceLocation
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CameraTrackTest {
    /**
     * Uses the same namespace, type and path as the segments scan passes, since this index is what
     * the registry lookups below take.
     */
    private val model = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("rigcam", "rig"))

    /** Read as the pack's animation module reads an `.animation.json` under `<namespace>/<type>/<path>/`. */
    private fun scan(fileName: String, animations: String) = PackCameraTrackModule().scan(
        listOf("rigcam", "entity", "rig"), fileName,
        """{"nodes":{"cam":{"type":"camera","uuid":"rig-cam","name":"cam","fov":60,
              "default_transform":{"position":[0,1,0],"rotation":[0,0,0]}}},
            "animations":$animations}""".toByteArray(),
    )

    private fun assertNear(expected: Vector3f, actual: Vector3f) =
        assertTrue(expected.distance(actual) < 1e-4f, "expected $expected, got $actual")

    @Test
    fun aCameraAnimationIsBakedRegisteredAndSampledBetweenItsKeys() {
        val result = scan("rigcam_dolly.animation.json", """{"dolly":{"length":1.0,"animators":{"rig-cam":[
            {"channel":"position","time":0,"value":[0,0,0]},
            {"channel":"position","time":1,"value":[16,0,0]},
            {"channel":"fov","time":0,"value":[30]},
            {"channel":"fov","time":1,"value":[90]}]}}}""")
        assertEquals(emptyList<String>(), result.diagnostics)

        val track = CameraBlockbenchTrackRegistry.get(model, "rigcam_dolly.dolly")!!
        // 21 frames over the 1 s length is one frame every 0.05 s, with both ends included.
        assertEquals(21, track.frames.size)
        // the camera's own place plus the animated offset, in model units with x mirrored
        val middle = track.sample(0.5f)
        // The key at 1 s moves x by 16 and samples as -1 at the end, so 16 units make 1 and x is
        // mirrored; halfway that gives -0.5, added to the default position's y of 1.
        assertNear(Vector3f(-0.5f, 1f, 0f), middle.position)
        // Halfway between the fov keys 30 and 90 is 60, which comes from the keys here and not
        // from the node's own fov.
        assertEquals(60f, middle.fov, 1e-4f)
        // 3 s lies past the 1 s length of a track with no loop set, so the last keys hold.
        val end = track.sample(3f)
        assertNear(Vector3f(-1f, 1f, 0f), end.position)
        assertEquals(90f, end.fov, 1e-4f)
    }

    @Test
    fun loopsWrapStepsHoldAndUnreadableKeysAreReported() {
        // The first key is a step key at 0, so its value is held until 0.5 s rather than blended
        // toward 40.
        scan("rigcam_loop.animation.json", """{"spin":{"length":1.0,"loop":"loop","animators":{"rig-cam":[
            {"channel":"rotation","time":0,"value":[0,0,0],"interpolation":"step"},
            {"channel":"rotation","time":0.5,"value":[40,0,0]},
            {"channel":"rotation","time":1,"value":[80,0,0]}]}}}""")
        val track = CameraBlockbenchTrackRegistry.get(model, "rigcam_loop.spin")!!
        assertEquals(CameraTrackLoopMode.LOOP, track.loopMode)
        val pitch = { t: Float -> Math.toDegrees(track.sample(t).rotation.getEulerAnglesZYX(Vector3f()).x.toDouble()) }
        assertEquals(0.0, pitch(0.45f), 1e-3, "a step key holds its value until the next key")
        assertEquals(-40.0, pitch(0.5f), 1e-3)
        // Between 0.5 s and 1 s the keys run from 40 to 80, so 0.75 s gives 60, read back negated.
        assertEquals(-60.0, pitch(0.75f), 1e-3)
        // In loop mode 1.75 s wraps to 0.75 s and must sample the same pitch.
        assertEquals(pitch(0.75f), pitch(1.75f), 1e-3)

        val broken = scan("rigcam_broken.animation.json", """{"bad":{"animators":{"rig-cam":[
            {"channel":"position","time":0,"value":[0,0,0],"interpolation":"smooth"}]}}}""")
        // This file gives exactly one diagnostic, and nothing is registered under its name.
        assertEquals(1, broken.diagnostics.size)
        assertEquals(null, CameraBlockbenchTrackRegistry.get(model, "rigcam_broken.bad"))
        // A file whose name does not end in .animation.json gives no tracks.
        assertEquals(0, scan("rigcam.bbmodel.json", "{}").tracks.size)
    }
}
