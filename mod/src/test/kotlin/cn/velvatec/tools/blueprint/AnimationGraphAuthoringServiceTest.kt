/*
 * Drives `NpcAnimationGraphAuthoringService` with the payloads the editor sends, on the running
 * server. The first test creates a graph for a zombie and checks the permission gate. It also
 * checks the listing for that target and the refusal of a taken name or a taken graph id. The
 * second test binds a graph to a player, ticks the server until the player's controller has
 * evaluated it, then deletes it. Names and ids take an eight-character random suffix, so each run
 * uses fresh ones.
 */
package cn.velvatec.tools.blueprint

import cn.velvatec.Launched
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.npc.NpcTestWorld
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.storage.pack.LocalPackAccess
import com.mojang.authlib.GameProfile
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.monster.Zombie
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.UUID

/** The animation graph authoring service as the NPC editor's create and list requests reach it. */
class AnimationGraphAuthoringServiceTest {
    @AfterEach
    fun clearRoot() {
        System.clearProperty("dbe_npc.configRoot")
    }

    @Test
    fun createdGraphIsListedForItsRoleAndCreateRefusesDuplicatesAndNonOperators(@TempDir dir: Path) {
        // Evaluated and discarded before the current server is fetched below.
        Launched.commands
        System.setProperty("dbe_npc.configRoot", dir.toString())
        LocalPackAccess.ensure()
        val server = ServerLifecycleHooks.getCurrentServer()
        val level = server.overworld()
        val zombie = Zombie(EntityType.ZOMBIE, level).also { assertTrue(level.addFreshEntity(it)) }
        // The editor player is constructed but not added to the level; only the zombie is.
        val editor = ServerPlayer(server, level, GameProfile(UUID.randomUUID(), "check_author"), ClientInformation.createDefault())
        val run = UUID.randomUUID().toString().take(8)
        val name = "check_author_$run"
        val graphId = "dbe_npc:check/author_$run"
        val create = C2SCreateNpcAnimationGraphPayload(zombie.id, name, graphId)

        // With no permission level set, the request is refused, and the message names level 2.
        val denied = NpcAnimationGraphAuthoringService.createOrOpen(editor, create)
        assertFalse(denied.ok)
        assertTrue(denied.message.contains("permission level 2"), denied.message)

        editor.setPermissionLevel(2)
        val created = NpcAnimationGraphAuthoringService.createOrOpen(editor, create)
        assertTrue(created.ok, created.message)
        // Listing by the zombie's id finds exactly one entry with this graph id, and it carries
        // the blueprint name.
        val entry = NpcAnimationGraphAuthoringService.listGraphs(editor, C2SRequestNpcAnimationGraphListPayload(zombie.id))
            .entries.single { it.graphId == graphId }
        assertEquals(name, entry.blueprintName)
        // The same request with "rigpass" as its second argument leaves this graph out.
        assertTrue(NpcAnimationGraphAuthoringService.listGraphs(editor, C2SRequestNpcAnimationGraphListPayload(zombie.id, "rigpass"))
            .entries.none { it.graphId == graphId })

        val again = NpcAnimationGraphAuthoringService.createOrOpen(editor, create)
        assertFalse(again.ok)
        assertTrue(again.message.contains("already exists"), again.message)
        // A new blueprint name with a graph id already in use is refused too. The message names
        // the blueprint that holds the id.
        val sameId = NpcAnimationGraphAuthoringService.createOrOpen(editor, create.copy(blueprintName = "${name}_copy"))
        assertFalse(sameId.ok)
        assertTrue(sameId.message.contains("Animation graph id already exists in '$name'"), sameId.message)
    }

    @Test
    fun aCreateRequestForThePlayerBindsAGraphThatThePlayersControllerRuns(@TempDir dir: Path) {
        Launched.commands
        System.setProperty("dbe_npc.configRoot", dir.toString())
        LocalPackAccess.ensure()
        val level = NpcTestWorld.level
        val player = NpcTestWorld.player("own_self").also { assertTrue(level.addFreshEntity(it)) }
        // The name is the id's path with '/' turned into '_'. For example, own/self_1a2b3c4d
        // becomes own_self_1a2b3c4d.
        val graphId = ResourceLocation.parse("dbe_npc:own/self_${UUID.randomUUID().toString().take(8)}")
        val name = graphId.path.replace('/', '_')
        try {
            val created = NpcAnimationGraphAuthoringService.createOrOpen(player, C2SCreateNpcAnimationGraphPayload(player.id, name, graphId.toString()))
            assertTrue(created.ok, created.message)
            // Creating for the player's own entity id installs the graph on the player's animation
            // controller. Either `!!` fails the test if nothing was installed.
            val graph = (player as AnimationEntityAnimatable<*>).animController.graphAnimationController!!.graphInstance!!
            assertEquals(graphId, graph.definition.id)
            // Each server tick's physics step runs the player's graph through to its final pose.
            val deadline = System.nanoTime() + 10_000_000_000L
            while (graph.lastEvaluateTime == 0L && System.nanoTime() < deadline) {
                level.server.tickServer()
                Thread.sleep(20)
            }
            // A `lastEvaluateTime` of 0 means the graph has not been evaluated yet.
            assertTrue(graph.lastEvaluateTime > 0L, "the player's new graph never evaluated")
        } finally {
            // The graph fits every player's model, so it goes again before other players join.
            NpcAnimationGraphAuthoringService.delete(player, C2SDeleteNpcAnimationGraphPayload(player.id, name, graphId.toString()))
            // Discarded after the delete, so the player leaves the level it was added to.
            player.discard()
        }
    }
}
