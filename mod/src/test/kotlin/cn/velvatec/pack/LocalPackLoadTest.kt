/*
 * Writes pack folders to a temp config root and checks that a reload command feeds their contents
 * into the animation, model and pack graph registries. Packs live at dbe_npc/packs/<id>, with a
 * pack.json naming the id and resources under files/resources/<namespace>/npc/<model>. Each reload
 * goes through the console and must return 1. After each test the property is cleared and one more
 * reload drops the temp packs from the registries, so later tests do not see them.
 */
package cn.velvatec.pack

import cn.velvatec.Launched
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class LocalPackLoadTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun useTempRoot() {
        System.setProperty("dbe_npc.configRoot", dir.toString())
    }

    @AfterEach
    fun reloadWithoutTheTempPacks() {
        System.clearProperty("dbe_npc.configRoot")
        reload()
    }

    /**
     * Fails the test unless the reload command reports success.
     */
    private fun reload() = assertEquals(1, Launched.console("/spark package reload").first)

    /** Writes a pack folder with its pack.json (when given) and one animation file of model `demo_ns:<model>`. */
    private fun writePack(id: String, packJson: String?, model: String, clip: String): Path {
        val pack = dir.resolve("dbe_npc/packs/$id")
        val file = pack.resolve("files/resources/demo_ns/npc/$model/walk.animation.json")
        Files.createDirectories(file.parent)
        packJson?.let { Files.writeString(pack.resolve("pack.json"), it) }
        // The clip key becomes the file stem plus the clip name, so walk.animation.json with clip
        // idle registers walk.idle.
        Files.writeString(file, """{"format_version":"1.8.0","animations":{"$clip":{"loop":true,"animation_length":1.0,"bones":{}}}}""")
        return file
    }

    /**
     * Null when no clip set exists for npc model demo_ns:<model>, which is how an unloaded or
     * removed model shows.
     */
    private fun clips(model: String) =
        AnimationClipSet.ORIGINS[ModelIndex("npc", ResourceLocation.fromNamespaceAndPath("demo_ns", model))]?.animations?.keys

    @Test
    fun aPackFolderOnDiskReachesTheAnimationRegistryAndAReloadPicksUpItsChanges() {
        val file = writePack("demo_pack", """{"id":"demo_pack"}""", "demo_hero", "idle")
        reload()
        // A loaded pack appears as an origin node named dbe:<pack id>.
        assertTrue(ResourceLocation.fromNamespaceAndPath("dbe", "demo_pack") in PackLoader.graph.originNodes)
        assertEquals(setOf("walk.idle"), clips("demo_hero"))

        // The rewrite drops format_version and renames the clip. After the reload only walk.run
        // remains.
        Files.writeString(file, """{"animations":{"run":{"loop":true,"animation_length":0.5,"bones":{}}}}""")
        reload()
        assertEquals(setOf("walk.run"), clips("demo_hero"))

        // With its only animation file gone, the model has no clip set at all.
        Files.delete(file)
        reload()
        assertNull(clips("demo_hero"))
    }

    @Test
    fun aPackWithoutAValidPackJsonIsSkippedAndTheOthersStillLoad() {
        writePack("demo_nojson", null, "demo_nojson", "idle")
        // A pack.json that lacks an id counts the same as no pack.json.
        writePack("demo_badjson", """{"displayName":"no id"}""", "demo_badjson", "idle")
        writePack("demo_good", """{"id":"demo_good"}""", "demo_good", "idle")
        reload()
        assertNull(clips("demo_nojson"))
        assertNull(clips("demo_badjson"))
        assertEquals(setOf("walk.idle"), clips("demo_good"))
    }

    @Test
    fun aModelInAPackFolderReachesTheModelRegistry() {
        val pack = dir.resolve("dbe_npc/packs/demo_models")
        val model = pack.resolve("files/resources/demo_ns/npc/demo_hero/model.json")
        Files.createDirectories(model.parent)
        Files.writeString(pack.resolve("pack.json"), """{"id":"demo_models"}""")
        // A bundled geometry file from the test resources serves as the model.
        javaClass.getResourceAsStream("/assets/default.geo.json")!!.use { Files.copy(it, model) }
        reload()
        assertTrue(ModelOrigin.ORIGINS[ModelIndex.parse("[npc]demo_ns:demo_hero")]!!.hasBone("head"))
    }
}
