/*
 * Runs the table set node on its own, without a graph run: its inputs are set by hand and
 * onEvaluate is called with a context built for it alone. Given a list, the key "-1" and the value
 * "c", the node returns the list as it was.
 */
package cn.velvatec.animation_graph

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.nodes.TableSetNode
import cn.velvatec.npc.NpcTestWorld
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.RandomSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The table set node writes a key of its input table into a copy of it. */
class TableSetNodeTest {
    @Test
    fun aNegativeListIndexReturnsTheListUnchanged() {
        val animatable = NpcTestWorld.player("table_set") as AnimationAnimatable<*>
        val node = TableSetNode()
        node.id = "set"
        // The definition uses the node's own port lists, so the names given to setInput below
        // match its ports.
        node.definition = NodeDefinition("set", GraphNodeType.SOURCE, "sparkcore:table_set", TableSetNode.INPUT_PORTS, TableSetNode.OUTPUT_PORTS)
        // The context's graph has no nodes or links, and its output points at this node's table
        // port; seed 1 keeps the random source fixed.
        val context = GraphContext(
            animatable, animatable.animController, animatable.modelController,
            ParallelGraphDefinition(ResourceLocation.parse("dbe:table_set"), 0, null, emptyList(), emptyList(), PortReference("set", "table")),
            RandomSource.create(1L), 0f, emptyMap(),
        )
        node.setInput("table", NodeOutput.fromAny(listOf("a", "b")))
        // The key arrives as the string "-1", which the node takes as a list index.
        node.setInput("key", NodeOutput.fromAny("-1"))
        node.setInput("value", NodeOutput.fromAny("c"))
        // The output equals the input list, and "c" is written nowhere.
        assertEquals(listOf("a", "b"), node.onEvaluate(context).anyValue)
    }
}
