/*
 * Runs the `spark animgraph mgmc` console commands end to end. `create` stores a named local graph
 * for a graph id, `validate` checks it by name, and `reload` registers it in `GraphRegistry`. A
 * reload reports a replacement when the id is already registered. Commands return 1 on success and
 * 0 on failure, and the tests match the printed message text.
 */
package cn.velvatec.tools.command

import cn.velvatec.Launched
import cn.velvatec.animation_graph.registry.GraphRegistry
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** `spark animgraph mgmc create|validate|reload`, attached because MGMC is loaded beside the mod. */
class AnimationGraphMgmcCommandTest {
    @AfterEach
    fun clearRoot() {
        System.clearProperty("dbe_npc.configRoot")
    }

    /**
     * `Launched.console` returns the command's result and its printed output as a pair.
     */
    private fun console(line: String) = Launched.console(line)

    @Test
    fun createdGraphValidatesAndReloadsIntoTheGraphRegistry(@TempDir dir: Path) {
        Launched.commands
        System.setProperty("dbe_npc.configRoot", dir.toString())
        // The id contains ':' and '/', so it is quoted in the command line.
        val graphId = ResourceLocation.parse("dbe_npc:check/mgmc_walk")
        val (created, out) = console("/spark animgraph mgmc create \"$graphId\" check_mgmc_walk")
        assertEquals(1, created, out)
        assertTrue(out.contains("Created local animation graph 'check_mgmc_walk' for $graphId."), out)

        val (valid, validOut) = console("/spark animgraph mgmc validate check_mgmc_walk")
        assertEquals(1, valid, validOut)
        assertTrue(validOut.contains("is valid: $graphId."), validOut)

        val (reloaded, reloadOut) = console("/spark animgraph mgmc reload check_mgmc_walk")
        assertEquals(1, reloaded, reloadOut)
        assertTrue(GraphRegistry.contains(graphId))
        assertTrue(reloadOut.trim().endsWith("as $graphId."), reloadOut)
        // A second reload of the same name still returns 1 and reports that it replaced the graph
        // registered by the first one.
        val (again, againOut) = console("/spark animgraph mgmc reload check_mgmc_walk")
        assertEquals(1, again, againOut)
        assertTrue(againOut.contains("(replaced existing)."), againOut)
    }

    @Test
    fun createRefusesBadIdsAndTakenNamesAndMissingBlueprintsFail(@TempDir dir: Path) {
        Launched.commands
        System.setProperty("dbe_npc.configRoot", dir.toString())
        // An id with a space and uppercase letters is refused, and the message quotes it.
        val (badId, badOut) = console("/spark animgraph mgmc create \"Bad Id\" check_mgmc_bad")
        assertEquals(0, badId, badOut)
        assertTrue(badOut.contains("Invalid graph_id 'Bad Id'"), badOut)

        assertEquals(1, console("/spark animgraph mgmc create \"dbe_npc:check/mgmc_taken\" check_mgmc_taken").first)
        // A second create with a different, valid id is refused because the name is already used.
        val (taken, takenOut) = console("/spark animgraph mgmc create \"dbe_npc:check/mgmc_other\" check_mgmc_taken")
        assertEquals(0, taken, takenOut)
        assertTrue(takenOut.contains("Local animation graph already exists: check_mgmc_taken"), takenOut)

        // Reloading a name that was never created fails, with the name in the message.
        val (missing, missingOut) = console("/spark animgraph mgmc reload check_mgmc_missing")
        assertEquals(0, missing, missingOut)
        assertTrue(missingOut.contains("Local animation graph not found: check_mgmc_missing"), missingOut)
    }
}
