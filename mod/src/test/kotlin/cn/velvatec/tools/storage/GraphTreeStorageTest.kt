/*
 * Tests the pack-bound file stores for state trees and animation graphs. Each test roots storage
 * in a JUnit temp dir with named packs, then runs its calls inside withPack blocks, so that every
 * read and write goes to the pack that is bound. State trees go from draft to committed files and
 * stay hidden from other packs. Animation graphs are created once per blueprint name, read back,
 * moved to new ids, and leave their internal graphs in place when moved.
 */
package cn.velvatec.tools.storage

import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class GraphTreeStorageTest {
    /**
     * Clearing the root after each test keeps later tests from writing into a deleted temp dir.
     */
    @AfterEach
    fun clearRoot() = clearStorageRoot()

    @Test
    fun stateTreeDraftsCommitBothFilesIntoTheBoundPack(@TempDir dir: Path) {
        // Storage is rooted at the temp dir; the withPack calls below name these two packs.
        useStorageRoot(dir, "stor_trees", "stor_other")
        val tree = ResourceLocation.parse("dbe_npc:state_trees/stor_guard")
        val scxml = """<scxml xmlns="http://www.w3.org/2005/07/scxml" initial="idle"><state id="idle"/></scxml>"""
        StateTreeStorageService.withPack("stor_trees") {
            // A draft holds both the editor JSON and the SCXML text.
            StateTreeStorageService.createTreeDraft(tree, """{"nodes":[]}""", scxml)
            assertTrue(StateTreeStorageService.draftExists(tree))
            // Until it is committed, the draft does not count as a stored tree.
            assertFalse(StateTreeStorageService.exists(tree))
            assertTrue(StateTreeStorageService.commitTreeDraft(tree))
            // After commit, read returns both files as they were given, and the draft is gone.
            assertEquals(StateTreeStorageService.StateTreeContent("""{"nodes":[]}""", scxml), StateTreeStorageService.read(tree))
            assertFalse(StateTreeStorageService.draftExists(tree))
            assertEquals(listOf(tree.toString()), StateTreeStorageService.listTreeIds())
        }
        // The other pack sees neither the tree nor its id, because storage is kept per pack.
        StateTreeStorageService.withPack("stor_other") {
            assertFalse(StateTreeStorageService.exists(tree))
            assertEquals(emptyList<String>(), StateTreeStorageService.listTreeIds())
        }
        StateTreeStorageService.withPack("stor_trees") {
            assertTrue(StateTreeStorageService.deleteTreeFiles(tree))
            assertFalse(StateTreeStorageService.exists(tree))
        }
    }

    @Test
    fun animationGraphsAreCreatedOnceReadBackAndMovedUnderANewId(@TempDir dir: Path) {
        useStorageRoot(dir, "stor_graphs")
        AnimationGraphFileStore.withPack("stor_graphs") {
            val walk = ResourceLocation.parse("dbe_npc:stor_walk")
            // The smallest blueprint the test uses: a single output pose node.
            val blueprint = JsonParser.parseString("""{"execution":[{"id":"a","type":"dbe_npc:output_pose"}]}""").asJsonObject
            val source = AnimationGraphFileStore.AnimationGraphSource(walk, "Stor Walk", "animation", "", "", blueprint, JsonObject())
            AnimationGraphFileStore.create(source)
            val saved = AnimationGraphFileStore.read(walk)!!
            assertEquals("Stor Walk", saved.blueprintName)
            assertEquals(blueprint, saved.blueprint)
            // A graph can also be found by its blueprint name.
            assertEquals(walk, AnimationGraphFileStore.readByBlueprintName("Stor Walk")?.graphId)
            // The copy keeps the name "Stor Walk" under a new id, so create refuses it with
            // IllegalArgumentException.
            assertThrows<IllegalArgumentException> { AnimationGraphFileStore.create(source.copy(graphId = ResourceLocation.parse("dbe_npc:stor_again"))) }

            val run = ResourceLocation.parse("dbe_npc:stor_run")
            // After a move the old id reads as null, and only the new id is listed.
            assertTrue(AnimationGraphFileStore.move(walk, source.copy(graphId = run)))
            assertNull(AnimationGraphFileStore.read(walk))
            assertEquals(blueprint, AnimationGraphFileStore.read(run)!!.blueprint)
            assertEquals(listOf(run), AnimationGraphFileStore.listSources().map { it.graphId })
            // Moving an id that no longer exists returns false.
            assertFalse(AnimationGraphFileStore.move(walk, source.copy(graphId = ResourceLocation.parse("dbe_npc:stor_fly"))))
        }
    }

    @Test
    fun movingAnOwnerGraphKeepsTheInternalGraphsStoredBelowIt(@TempDir dir: Path) {
        useStorageRoot(dir, "stor_owner")
        AnimationGraphFileStore.withPack("stor_owner") {
            val hero = ResourceLocation.parse("dbe_npc:stor_hero")
            // The internal graph's id lies under the owner's path.
            val idle = ResourceLocation.parse("dbe_npc:stor_hero/subgraphs/idle")
            val blueprint = JsonParser.parseString("""{"execution":[{"id":"a","type":"dbe_npc:output_pose"}]}""").asJsonObject
            val source = AnimationGraphFileStore.AnimationGraphSource(hero, "Stor Hero", "animation", "", "", blueprint, JsonObject())
            AnimationGraphFileStore.create(source)
            // write is used here rather than create, since create is kept for new top-level graphs
            // in this test.
            AnimationGraphFileStore.write(source.copy(graphId = idle, blueprintName = "Stor Hero Idle"))
            assertTrue(AnimationGraphFileStore.move(hero, source.copy(graphId = ResourceLocation.parse("dbe_npc:stor_villain"))))
            assertNull(AnimationGraphFileStore.read(hero))
            // The owner has moved to a new id, but the internal graph can still be read at its old
            // id.
            assertEquals(blueprint, AnimationGraphFileStore.read(idle)?.blueprint)
        }
    }
}
