package cn.velvatec.animation_graph

import cn.velvatec.Launched
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.integration.GraphAnimationControllerBinding
import cn.velvatec.item.npc.NpcItems
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.NpcTestWorld
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorage
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.math.abs

/** An NPC placed with the NPC creator item runs an animation graph of a local pack, and moves by its root motion, as the server ticks. */
class NpcGraphWorldTest {
    @AfterEach
    fun clearRoot() {
        System.clearProperty("dbe_npc.configRoot")
    }

    /**
     * The graph id here must match the id written into both the manifest and the graph file.
     */
    private val graphId = ResourceLocation.parse("dbe_npc:animation_graphs/world_stride")

    /**
     * A looping clip of the native player model (whose skeleton the server holds): the body turns a quarter a
     * second and the root bone walks half a block a second along the model's z axis; the graph turns root motion on.
     */
    private fun publishPack() {
        val storage = LocalPackStorage("world_graph")
        storage.ensurePack()
        // Root moves 8 model units in one second, 8 / 16 = half a block, and the body turns 90
        // degrees in that second.
        storage.publish(LocalStorageRef(LocalStorageBoard.RESOURCE, "dbe/entity/vanilla_player", "world.animation.json"), """{"format_version":"1.8.0","animations":{"stride":{
            "loop":true,"animation_length":1.0,"bones":{"body":{"rotation":{"0.0":[0,0,0],"1.0":[0,90,0]}},
            "root":{"position":{"0.0":[0,0,0],"1.0":[0,0,8]}}}}}}""")
        storage.publish(LocalStorageRef(LocalStorageBoard.ANIMATION_GRAPH, "world_stride", "manifest.json"),
            """{"graph_id":"$graphId","model_index":"${ModelDefaultHumanoid.animatedPlayerIndex}"}""")
        storage.publish(LocalStorageRef(LocalStorageBoard.ANIMATION_GRAPH, "world_stride", "graph.json"), """{"id":"$graphId",
            "metadata":{"root_motion_enabled":"true","root_motion_root_bone":"root"},
            "nodes":[{"id":"clip","type":"source","implId":"sparkcore:clip","output_ports":[{"name":"pose","type":"pose"}],
              "default_params":{"animationName":"world.stride","loop":true}}],
            "output_port":{"node":"clip","port":"pose"}}""")
    }

    @Test
    fun aPlacedNpcAdvancesItsBoundPackGraphAndMovesByItsRootMotionAsTheServerTicks(@TempDir dir: Path) {
        Launched.commands
        System.setProperty("dbe_npc.configRoot", dir.toString())
        publishPack()
        assertEquals(1, Launched.console("/spark package reload").first)

        val level = NpcTestWorld.level
        val player = NpcTestWorld.player("world_graph", 2)
        val creator = NpcItems.NPC_CREATOR.get()
        // Placed at 9200, apart from the default model test at 9300, so the box search sees only
        // this NPC.
        creator.useOn(UseOnContext(level, player, InteractionHand.MAIN_HAND, ItemStack(creator),
            BlockHitResult(Vec3(9200.5, 64.0, 9200.5), Direction.UP, BlockPos(9200, 63, 9200), false)))
        val npc = level.getEntitiesOfClass(BlankNpcEntity::class.java, AABB(9190.0, 50.0, 9190.0, 9210.0, 80.0, 9210.0)).single()
        try {
            val animatable = npc as AnimationEntityAnimatable<*>
            // Set to the animated player model because the manifest names that index for this
            // graph.
            animatable.modelController.setModel(ModelDefaultHumanoid.animatedPlayerIndex)
            assertTrue(GraphAnimationControllerBinding.bindExplicitGraph(animatable, graphId))
            val graph = animatable.animController.graphAnimationController!!.graphInstance!!
            val body = { animatable.modelController.model!!.pose.getBonePoseOrCreateEmpty("body").getLocalRotation() }
            // Null until the graph has a single clip instance running, so ticking waits on it
            // first.
            val clip = { graph.collectAnimationInstancesForRootMotion().singleOrNull()?.time }

            // Each server tick asks the physics level for a step, which runs the NPC's graph.
            fun tickUntil(done: () -> Boolean) {
                val deadline = System.nanoTime() + 10_000_000_000L
                while (!done() && System.nanoTime() < deadline) {
                    level.server.tickServer()
                    Thread.sleep(20)
                }
            }
            // Start values are read only once the clip exists, so the time and pose compared later
            // share a start.
            tickUntil { clip() != null }
            val (startTime, startPose) = (clip() ?: error("the graph's clip never started")) to body()
            val start = npc.position()
            // 0.2 s of clip time at half a block a second is about 0.1 block, well above the 0.02
            // checked.
            tickUntil { clip()!! >= startTime + 0.2f }
            assertTrue(clip()!! >= startTime + 0.2f, "the graph's clip stood at ${clip()}")
            assertTrue(body() != startPose, "the output pose did not change")
            // The NPC faces back at the player (yaw 180), so the root bone's walk along the model's z axis goes world +z.
            val moved = npc.position().subtract(start)
            assertTrue(moved.z > 0.02 && abs(moved.x) < 1e-3, "the graph's root motion moved the NPC by $moved")
        } finally {
            npc.discard()
        }
    }
}
