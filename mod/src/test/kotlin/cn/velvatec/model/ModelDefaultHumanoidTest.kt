/*
 * Checks the bundled humanoid geometry from ModelDefaultHumanoid: the order of its bones, the
 * parent chain and the conversion from pixels to model units. It also checks that
 * ModelOrigin.CODEC re-reads what it writes and rejects a document that holds only a format
 * version. The last test covers how ModelIndex prints, parses and crosses its JSON and stream
 * codecs, and how player indexes are mapped. The tests only read shared objects and change no
 * state, so they can run in any order.
 */
package cn.velvatec.model

import cn.velvatec.model.origin.ModelOrigin
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelDefaultHumanoidTest {
    /**
     * Compares by Euclidean distance under 1e-9, so converted values such as 1.9 / 16 = 0.11875
     * need not match bit for bit.
     */
    private fun assertNear(expected: Vec3, actual: Vec3) =
        assertTrue(expected.distanceTo(actual) < 1e-9, "expected $expected, got $actual")

    @Test
    fun theBundledHumanoidLoadsAsALinkedSkeletonInModelUnits() {
        val origin = ModelDefaultHumanoid.nativeOrigin
        assertEquals(64, origin.textureWidth)
        // The keys are compared as a list, so the test also fixes their order; a reordered bone
        // list in the bundled file fails here.
        assertEquals(
            listOf("root", "waist", "body", "head", "rightArm", "rightItem", "leftArm", "leftItem", "rightLeg", "rightFoot", "leftLeg", "leftFoot"),
            origin.bones.keys.toList(),
        )
        val foot = origin.getBone("rightFoot")!!
        // generateSequence follows parent links until a null parent. The expected list therefore
        // runs from the nearest ancestor to the top, and root has no parent.
        assertEquals(listOf("rightLeg", "waist", "root"), generateSequence(foot.parent) { it.parent }.map { it.name }.toList())
        // pixels to sixteenths, x mirrored
        assertNear(Vec3(1.9 / 16, 0.0, 0.0), foot.pivot)
        // 1.5 model units is 24 pixels divided by 16.
        assertNear(Vec3(0.0, 1.5, 0.0), origin.getBone("head")!!.pivot)
        val bodyCube = origin.getBone("body")!!.cubes.single()
        // The cube uses the same units: origin (-4, 12, -2) pixels becomes (-0.25, 0.75, -0.125),
        // and size (8, 12, 4) pixels becomes (0.5, 0.75, 0.25).
        assertNear(Vec3(-0.25, 0.75, -0.125), bodyCube.origin)
        assertNear(Vec3(0.5, 0.75, 0.25), bodyCube.size)
        // The snake_case lookup is expected to resolve to the camelCase key, and an unknown name
        // yields null rather than an exception.
        assertEquals("rightFoot", origin.findBoneName("right_foot"))
        assertNull(origin.findBoneName("tail"))
    }

    @Test
    fun geometryRoundTripsThroughItsCodecAndBadFilesAreRefused() {
        val origin = ModelDefaultHumanoid.nativeOrigin
        // The geometry is encoded with JsonOps and parsed back, then compared bone by bone: parent
        // name, pivot, and each cube in order.
        val json = ModelOrigin.CODEC.encodeStart(JsonOps.INSTANCE, origin).getOrThrow()
        val again = ModelOrigin.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow()
        assertEquals(origin.bones.keys, again.bones.keys)
        origin.bones.values.forEach { bone ->
            val copy = again.getBone(bone.name)!!
            assertEquals(bone.parentName, copy.parentName)
            assertNear(bone.pivot, copy.pivot)
            // The cube counts are checked before zip, because zip would silently drop any extra
            // cubes on either side.
            assertEquals(bone.cubes.size, copy.cubes.size)
            bone.cubes.zip(copy.cubes).forEach { (a, b) ->
                assertNear(a.origin, b.origin)
                assertNear(a.size, b.size)
            }
        }

        // A file holding only format_version is refused as a DataResult error, not as a thrown
        // exception.
        assertTrue(ModelOrigin.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("""{"format_version":"1.12.0"}""")).error().isPresent)
        val unknown = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("rig_model", "nothing"))
        // assertSame: an index with no loaded geometry yields the shared EMPTY instance itself,
        // not a fresh empty model.
        assertSame(ModelOrigin.EMPTY, ModelOrigin.getOrEmpty(unknown))
    }

    @Test
    fun modelIndexesParseEncodeAndNameThePlayerModels() {
        val pig = ModelIndex.of(net.minecraft.world.entity.EntityType.PIG)
        // toString writes the kind in brackets, then the registry location.
        assertEquals("[entity]minecraft:pig", pig.toString())
        // parse trims the surrounding spaces, and it returns null when the bracketed kind is
        // missing or empty.
        assertEquals(pig, ModelIndex.parse(" $pig "))
        assertNull(ModelIndex.parse("minecraft:pig"))
        assertNull(ModelIndex.parse("[]minecraft:pig"))

        val json = ModelIndex.CODEC.encodeStart(JsonOps.INSTANCE, pig).getOrThrow().asJsonObject
        // The JSON form stores the location as a string under "path".
        assertEquals("minecraft:pig", json.get("path").asString)
        assertEquals(pig, ModelIndex.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow())

        // The stream round trip uses a fresh unpooled buffer over the built-in registry access.
        val buf = net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), net.minecraft.core.RegistryAccess.BUILTIN)
        ModelIndex.STREAM_CODEC.encode(buf, pig)
        assertEquals(pig, ModelIndex.STREAM_CODEC.decode(buf))

        val slim = ModelDefaultHumanoid.playerSkinIndex(true)
        assertTrue(ModelDefaultHumanoid.isDefault(slim))
        // authoredPlayerModel maps a default player-skin index to animatedPlayerIndex and returns
        // any other index unchanged.
        assertEquals(ModelDefaultHumanoid.animatedPlayerIndex, ModelDefaultHumanoid.authoredPlayerModel(slim))
        assertEquals(pig, ModelDefaultHumanoid.authoredPlayerModel(pig))
        // isDefault also compares the kind, so the same location under "item" does not count.
        assertFalse(ModelDefaultHumanoid.isDefault(ModelIndex("item", ModelDefaultHumanoid.index.location)))
        assertTrue(ModelDefaultHumanoid.supportsHumanoid(ResourceLocation.withDefaultNamespace("zombie")))
        // Only the vanilla namespace counts: the same path "zombie" under another namespace is
        // refused.
        assertFalse(ModelDefaultHumanoid.supportsHumanoid(ResourceLocation.fromNamespaceAndPath("rig_mod", "zombie")))
    }
}
