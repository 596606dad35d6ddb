/*
 * Runs the mod's chat commands as a test player and checks their replies, return codes and the
 * payloads sent back. NetworkTestPlayer takes a name and a permission level. Its command call is
 * destructured into the numeric result (1 for success, 0 for a refusal here), the printed output
 * and, where a third value is taken, the payloads sent to that player. Before each test the config
 * root points at a JUnit temp folder holding a "default" pack. Afterwards the property is cleared
 * so no later test reads a deleted folder.
 */
package cn.velvatec.npc.command

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.network.NetworkTestPlayer
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeEditorPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.tools.storage.pack.LocalPackStorage
import net.minecraft.world.phys.AABB
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class NpcCommandTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun useTempRootWithADefaultPack() {
        // Set first so the pack created on the next line is written under the temp folder instead
        // of the real config root.
        System.setProperty("dbe_npc.configRoot", dir.toString())
        LocalPackStorage("default").ensurePack()
    }

    @AfterEach
    fun clearRoot() {
        System.clearProperty("dbe_npc.configRoot")
    }

    @Test
    fun stateTreeEditorCommandSendsTheOpenedTreeToThePlayer() {
        // The short argument demo_cmd/tree comes back as the full id
        // dbe_npc:state_trees/demo_cmd/tree, as the following assertions show.
        val (result, out, sent) = NetworkTestPlayer("demo_cmd_editor", 2).command("/state_tree editor demo_cmd/tree")
        assertEquals(1, result, out)
        assertTrue(out.contains("Opening state tree editor: dbe_npc:state_trees/demo_cmd/tree"), out)
        // single() also fails the test unless exactly one payload was sent.
        val open = sent.single() as S2COpenStateTreeEditorPayload
        assertEquals("dbe_npc:state_trees/demo_cmd/tree", open.treeId)
        // The fallback id is empty, so a match can only come from the tree id stored inside the
        // sent document.
        assertEquals(open.treeId, StateTreeAuthoringCodec.decode(open.documentJson, "").treeId)
    }

    @Test
    fun localFileCommandsSaveTheLookedAtNpcAndLoadItAgain() {
        val editor = NetworkTestPlayer("demo_cmd_files", 2)
        val level = editor.player.serverLevel()
        // Far coordinates keep this NPC apart from entities of other tests. At yaw 0 the player
        // looks along +z, and the NPC is placed three blocks ahead there, under the cursor.
        editor.player.moveTo(5000.0, 64.0, 5000.0, 0.0f, 0.0f)
        // create returns a nullable entity, and !! fails the test if none was made.
        val npc = BlankNpcSpawnService.create(level)!!
        npc.getNpcModelConfig().setModelIndex(ModelDefaultHumanoid.genericHumanoidIndex)
        npc.moveTo(5000.0, 64.0, 5003.0, 180.0f, 0.0f)
        level.addFreshEntity(npc)
        // A 20-block box around both positions, used to count NPCs after the load.
        val area = AABB(4990.0, 54.0, 4990.0, 5010.0, 74.0, 5010.0)

        val (saved, savedOut) = editor.command("/dbe_npc save demo_cmd_hero")
        assertEquals(1, saved, savedOut)
        assertTrue(savedOut.contains("-> demo_cmd_hero"), savedOut)
        val (loaded, loadedOut) = editor.command("/dbe_npc load demo_cmd_hero")
        assertEquals(1, loaded, loadedOut)
        // Two NPCs are expected: the original and the copy that the load spawned.
        assertEquals(2, level.getEntitiesOfClass(BlankNpcEntity::class.java, area).size)
    }

    @Test
    fun npcCommandsRefuseMissingTemplatesAnEmptyCursorAndPlayersWithoutPermission() {
        val editor = NetworkTestPlayer("demo_cmd_refused", 2)
        // Nothing stands near -5000, so the save finds no NPC under the cursor.
        editor.player.moveTo(-5000.0, 64.0, -5000.0, 0.0f, 0.0f)
        val (missing, missingOut) = editor.command("/dbe_npc load demo_cmd_missing")
        assertEquals(0, missing, missingOut)
        assertTrue(missingOut.contains("NPC 模板不存在：demo_cmd_missing"), missingOut)
        val (nothing, nothingOut) = editor.command("/dbe_npc save demo_cmd_nothing")
        assertEquals(0, nothing, nothingOut)
        assertTrue(nothingOut.contains("准星处没有可保存的空白 NPC"), nothingOut)

        // Permission 0 hides both commands, so the dispatcher answers Unknown command and no
        // payload goes out.
        val guest = NetworkTestPlayer("demo_cmd_guest", 0)
        listOf("/dbe_npc load demo_cmd_missing", "/state_tree editor demo_cmd/tree").forEach { line ->
            val (result, out, sent) = guest.command(line)
            assertEquals(0, result, out)
            assertTrue(out.startsWith("Unknown command"), out)
            assertTrue(sent.isEmpty())
        }
    }
}
