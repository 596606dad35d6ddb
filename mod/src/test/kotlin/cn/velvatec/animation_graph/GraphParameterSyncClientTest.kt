/*
 * Checks that a networked float parameter set on the server's graph for the local player shows up
 * in the client's graph for the same player. The test writes a one-node graph pack into a
 * temporary config root and reloads packs. It binds the graph on both the client and the server
 * entity of that player, then sets the parameter on the server only. Both sides are then ticked by
 * hand until the client reads the new value or ten seconds pass.
 */
package cn.velvatec.animation_graph

import cn.velvatec.Launched
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.integration.GraphAnimationControllerBinding
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorage
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The server's graph of the local player sends its networked parameters, and the client's graph of that player takes them. */
@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class GraphParameterSyncClientTest {
    @Test
    fun aNetworkedParameterOfThePlayersServerGraphReachesItsClientGraph(@TempDir dir: Path) {
        Launched.commands
        // Pack storage is resolved under this temporary directory, and the finally block clears
        // the property so later tests don't write into it.
        System.setProperty("dbe_npc.configRoot", dir.toString())
        val graphId = ResourceLocation.parse("dbe_npc:animation_graphs/sync_probe")
        val storage = LocalPackStorage("sync_probe").also { it.ensurePack() }
        // A one-second looping clip that holds the body at zero rotation; the graph names it
        // sync.idle.
        storage.publish(LocalStorageRef(LocalStorageBoard.RESOURCE, "dbe/entity/vanilla_player", "sync.animation.json"),
            """{"format_version":"1.8.0","animations":{"idle":{"loop":true,"animation_length":1.0,"bones":{"body":{"rotation":{"0.0":[0,0,0]}}}}}}""")
        // The manifest ties the graph id to the animated player model, the model both sides are
        // switched to below.
        storage.publish(LocalStorageRef(LocalStorageBoard.ANIMATION_GRAPH, "sync_probe", "manifest.json"),
            """{"graph_id":"$graphId","model_index":"${ModelDefaultHumanoid.animatedPlayerIndex}"}""")
        // Only parameters marked networked are expected to travel; the default of 0.0 differs from
        // the 0.75 set later, so the wait loop can't pass before anything is sent.
        storage.publish(LocalStorageRef(LocalStorageBoard.ANIMATION_GRAPH, "sync_probe", "graph.json"), """{"id":"$graphId",
            "parameters":{"sync_probe":{"type":"float","networked":true,"default":0.0}},
            "nodes":[{"id":"clip","type":"source","implId":"sparkcore:clip","output_ports":[{"name":"pose","type":"pose"}],
              "default_params":{"animationName":"sync.idle","loop":true}}],
            "output_port":{"node":"clip","port":"pose"}}""")
        try {
            // The reload must report 1; the client's packs follow the server's, so the graph
            // exists on both sides before binding.
            assertEquals(1, Launched.type("/spark package reload").first) // the server reloads, then the client takes its packs
            val client = Minecraft.getInstance().player as AnimationEntityAnimatable<*>
            // The server-side entity is found by the client player's UUID; both sides must be
            // animatable for the casts to hold.
            val server = ServerLifecycleHooks.getCurrentServer().playerList.getPlayer(Minecraft.getInstance().player!!.uuid)
                as AnimationEntityAnimatable<*>
            // Each side needs the animated player model before binding, since the manifest names
            // that model.
            for (player in listOf(client, server)) {
                player.modelController.setModel(ModelDefaultHumanoid.animatedPlayerIndex)
                assertTrue(GraphAnimationControllerBinding.bindExplicitGraph(player, graphId))
            }
            server.animController.graphAnimationController!!.setGraphParameter("sync_probe", 0.75f)
            // A lambda so that each loop pass reads the client's value again rather than a copy
            // taken once.
            val received = { client.animController.graphAnimationController!!.getGraphParameter("sync_probe") }
            // 10_000_000_000 ns is ten seconds, the most the loop will wait.
            val deadline = System.nanoTime() + 10_000_000_000L
            // Each pass ticks the server (to send) and then the client (to receive), with a 20 ms
            // pause between passes.
            while (received() != 0.75f && System.nanoTime() < deadline) {
                ServerLifecycleHooks.getCurrentServer().tickServer()
                Minecraft.getInstance().tick()
                Thread.sleep(20)
            }
            // An exact float compare holds because 0.75 is exactly representable and is copied,
            // not computed.
            assertEquals(0.75f, received())
        } finally {
            System.clearProperty("dbe_npc.configRoot")
        }
    }
}
