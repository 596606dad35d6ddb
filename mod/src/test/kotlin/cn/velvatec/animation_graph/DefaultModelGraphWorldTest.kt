/*
 * Runs the full path from pack files to posed bones on a live server NPC. The config root is
 * pointed at a JUnit temp directory, and a looping head-nod clip is published under the animated
 * player model's path, together with a graph manifest and a one-node graph whose clip source plays
 * that clip; the packs are then reloaded from the console. Next an NPC is placed with the creator
 * item at a spot far from the origin, the graph is bound to it explicitly, and the server is
 * ticked until the head's rotation changes or ten seconds pass. The property is cleared after each
 * test and the NPC is discarded in finally.
 */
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

/** An NPC left on the built-in default model `dbe:default`, as the NPC creator item places it, poses its bones from a pack graph on the server. */
class DefaultModelGraphWorldTest {
    @AfterEach
    fun clearRoot() {
        System.clearProperty("dbe_npc.configRoot")
    }

    @Test
    fun anNpcOnTheDefaultModelPosesItsBonesFromABoundPackGraph(@TempDir dir: Path) {
        // Read before the property is set, so the program's start does not take this test's temp
        // directory as its config root.
        Launched.commands
        System.setProperty("dbe_npc.configRoot", dir.toString())
        val graphId = ResourceLocation.parse("dbe_npc:animation_graphs/world_default_nod")
        val storage = LocalPackStorage("world_default")
        storage.ensurePack()
        // Player default models play clips authored on the animated player model, named as the clip's source model.
        storage.publish(LocalStorageRef(LocalStorageBoard.RESOURCE, "dbe/entity/vanilla_player", "worlddefault.animation.json"), """{"format_version":"1.8.0","animations":{"nod":{
            "loop":true,"animation_length":1.0,"bones":{"head":{"rotation":{"0.0":[0,0,0],"1.0":[90,0,0]}}}}}}""")
        // The manifest ties the graph id to the default model's index; the graph itself is a
        // single source node whose pose port is the graph's output.
        storage.publish(LocalStorageRef(LocalStorageBoard.ANIMATION_GRAPH, "world_default_nod", "manifest.json"),
            """{"graph_id":"$graphId","model_index":"${ModelDefaultHumanoid.index}"}""")
        storage.publish(LocalStorageRef(LocalStorageBoard.ANIMATION_GRAPH, "world_default_nod", "graph.json"), """{"id":"$graphId",
            "nodes":[{"id":"clip","type":"source","implId":"sparkcore:clip","output_ports":[{"name":"pose","type":"pose"}],
              "default_params":{"animationName":"worlddefault.nod","loop":true,"sourceModelIndex":"${ModelDefaultHumanoid.animatedPlayerIndex}"}}],
            "output_port":{"node":"clip","port":"pose"}}""")
        // A result of 1 is what the other pack tests also expect from a reload; the NPC is only
        // placed after this holds.
        assertEquals(1, Launched.console("/spark package reload").first)

        val level = NpcTestWorld.level
        val creator = NpcItems.NPC_CREATOR.get()
        // Used on the top face of block (9300, 63, 9300), with the hit point at the centre of that
        // face, so the NPC appears inside the box searched next.
        creator.useOn(UseOnContext(level, NpcTestWorld.player("world_default", 2), InteractionHand.MAIN_HAND, ItemStack(creator),
            BlockHitResult(Vec3(9300.5, 64.0, 9300.5), Direction.UP, BlockPos(9300, 63, 9300), false)))
        // single() fails if the box holds no NPC or more than one.
        val npc = level.getEntitiesOfClass(BlankNpcEntity::class.java, AABB(9290.0, 50.0, 9290.0, 9310.0, 80.0, 9310.0)).single()
        try {
            val animatable = npc as AnimationEntityAnimatable<*>
            val model = animatable.modelController.model!!
            assertEquals(ModelDefaultHumanoid.index, model.index)
            assertTrue(GraphAnimationControllerBinding.bindExplicitGraph(animatable, graphId))
            val head = { model.pose.getBonePoseOrCreateEmpty("head").getLocalRotation() }
            // The clip turns the head's x rotation from 0 to 90 over 1 s, so once ticks play it
            // the head differs from this first reading. The loop ticks the server and sleeps 20 ms
            // each round, and gives up after 10 s (10_000_000_000 ns).
            val startPose = head()
            val deadline = System.nanoTime() + 10_000_000_000L
            while (head() == startPose && System.nanoTime() < deadline) {
                level.server.tickServer()
                Thread.sleep(20)
            }
            assertTrue(head() != startPose, "the default model's head was never posed")
            // Confirms the head bone exists on the origin, so the pose change above came from a
            // real bone.
            assertTrue(model.origin.hasBone("head"))
        } finally {
            // Removes the NPC even when an assertion fails, so it does not stay in the shared test
            // world.
            npc.discard()
        }
    }
}
