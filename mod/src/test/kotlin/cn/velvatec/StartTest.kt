/*
 * Start-up tests that run against the one program in Launched, sending console lines and
 * inspecting loaded mods, blueprint nodes and a state-tree condition. One test instead starts a
 * fresh launcher process in an empty folder to check what a first start creates.
 */
package cn.velvatec

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptExecutorRegistry
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRef
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest
import com.google.gson.JsonParser
import ltd.opens.mg.mc.MaingraphforMC
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.neoforged.fml.loading.StandInLauncher
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.apache.commons.scxml2.env.SimpleContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class StartTest {
    /**
     * Reading it starts the shared program on first use.
     */
    private val commands get() = Launched.commands

    private fun console(line: String) = Launched.console(line)

    @Test
    fun startConstructsBothModsAndTheConsoleRefusesAnUnknownCommand() {
        // Touched first so the mod list is filled before it is checked.
        commands
        assertTrue(StandInLauncher.MODS.any { it.modId == DbeCore.MOD_ID })
        assertTrue(StandInLauncher.MODS.any { it.modId == DbeNpc.MOD_ID })

        val (result, out) = console("/nosuchcommand")
        // An unknown command returns 0 and reports where parsing failed.
        assertEquals(0, result)
        assertTrue(out.startsWith("Unknown command at position 0"), out)
    }

    @Test
    fun packReloadCommandReloadsThePacksFromTheConsole() {
        val (result, out) = console("/spark package reload")
        // A reload returns 1; the output is passed as the message, so a failure shows what was
        // printed.
        assertEquals(1, result, out)
        assertTrue(out.contains("command.dbe.package.reload.success"), out)
    }

    @Test
    fun npcTemplateSaveNeedsAPlayerAndFailsFromTheConsole() {
        // The save subcommand needs a player, so the console source gets 0 and the refusal text.
        val (result, out) = console("/dbe_npc save")
        assertEquals(0, result, out)
        assertTrue(out.contains("A player is required to run this command here"), out)
    }

    @Test
    fun aFirstStartOnAFreshGameFolderCreatesTheDefaultLocalPackAndLogsNoError(@TempDir game: Path) {
        // A start of its own, as the README's: the shared program's game folder (mod/) may hold the pack from before.
        val start = ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), StandInLauncher::class.java.name)
            .directory(game.toFile()).redirectErrorStream(true).start()
        // Closing standard input leaves the child with no console lines to read.
        start.outputStream.close()
        // All output is read before waitFor, so the child cannot block on a full pipe.
        val out = start.inputStream.readAllBytes().toString(Charsets.UTF_8)
        assertEquals(0, start.waitFor(), out)
        assertFalse(out.contains("ERROR DBE NPC"), out)
        assertTrue(Files.isRegularFile(game.resolve("config/dbe_npc/packs/default.zip")), out)
    }

    @Test
    fun mgmcBlueprintNodesAreRegisteredAtStart() {
        commands
        // Each id is looked up under the dbe_npc namespace and passed as the message, so a failure
        // names the missing node.
        listOf(
            "on_state_tree_script", "state_tree_return_int", "set_head_look_control", "play_action",
            "on_action_marker", "grant_skill", "get_npc_name", "entity_state", "faction_relation",
            "look_at_target", "combat_set_target", "current_player_jump", "has_player_gameplay_tag",
            "player_input_combo", "apply_direct_damage",
        ).forEach { id -> assertNotNull(NodeRegistry.get("dbe_npc:$id"), id) }
    }

    @Test
    fun stateTreeConditionRunsItsBlueprintAndExitsOnlyWhenItPasses() {
        commands
        val level = ServerLifecycleHooks.getCurrentServer().overworld()
        // Saves a three-node blueprint, entry then condition_pass then blueprint_exit, and runs it
        // as a CONDITION script for a pig in the overworld. The result is whether it reached the
        // exit node.
        fun condition(ref: String, pass: Boolean): Boolean {
            MaingraphforMC.getServerManager().saveBlueprint(ref, JsonParser.parseString("""{"execution":[
                {"id":"a","type":"dbe_npc:on_state_tree_condition","outputs":{"exec":[{"nodeId":"b"}]}},
                {"id":"b","type":"dbe_npc:condition_pass","inputs":{"condition":$pass},"outputs":{"exec":[{"nodeId":"c"}]}},
                {"id":"c","type":"dbe_npc:blueprint_exit"}]}""").asJsonObject)
            val request = StateTreeScriptRequest(
                Pig(EntityType.PIG, level), ResourceLocation.parse("dbe_npc:probe"), null, SimpleContext(),
                StateTreeScriptPhase.CONDITION, StateTreeScriptRef("mgmc_blueprint", ref, null, "", emptySet(), emptyMap()),
                null, emptyMap(), "idle", null,
            )
            return StateTreeScriptExecutorRegistry.execute(request).exited
        }
        // Each case saves under its own name; only the passing condition lets execution reach
        // blueprint_exit.
        assertTrue(condition("probe_pass", true))
        assertFalse(condition("probe_fail", false))
    }
}
