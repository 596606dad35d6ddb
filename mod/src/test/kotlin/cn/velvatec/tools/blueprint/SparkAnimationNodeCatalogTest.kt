/*
 * Checks each node spec in `SparkNodeCatalog` against `NodeRegistry` once `Launched.commands` has
 * been touched. Each registered node must carry the animation-graph flag and its own impl id. Its
 * input and output port names must match the spec's in the same order. The one exception,
 * sparkcore:locomotion_facing_owner, must not carry the flag.
 */
package cn.velvatec.tools.blueprint

import cn.velvatec.Launched
import cn.velvatec.animation_graph.catalog.SparkNodeCatalog
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The blueprint bridge registers every node of the animation graph catalog as an MGMC authoring node at start. */
class SparkAnimationNodeCatalogTest {
    @Test
    fun everyCatalogNodeButTheHiddenOneIsAnMgmcAuthoringNodeWithItsPorts() {
        Launched.commands
        val specs = SparkNodeCatalog.getAllNodeSpecs()
        // There is more than one spec, so the loop checks at least one node besides the excluded
        // one.
        assertTrue(specs.size > 1)
        for (spec in specs) {
            val node = NodeRegistry.get(spec.implId)
            if (spec.implId == "sparkcore:locomotion_facing_owner") {
                // This passes whether the excluded node is absent or registered without the flag
                // set to true.
                assertNotEquals(true, node?.properties()?.get("spark_animation_graph_node"))
                continue
            }
            assertNotNull(node, spec.implId)
            assertEquals(true, node!!.properties()["spark_animation_graph_node"], spec.implId)
            assertEquals(spec.implId, node.properties()["spark_impl_id"])
            // The lists are compared whole, so a port that is renamed, added or reordered fails
            // here.
            assertEquals(spec.input_ports.map { it.name }, node.inputs().map { it.id() }, spec.implId)
            assertEquals(spec.output_ports.map { it.name }, node.outputs().map { it.id() }, spec.implId)
        }
        // The settings node is checked apart from the loop, through its `spark_node_type`
        // property.
        assertEquals("settings", NodeRegistry.get("sparkcore:graph_settings")!!.properties()["spark_node_type"])
    }

    /** A node's ports are the ones its class's companion declares as INPUT_PORTS and OUTPUT_PORTS. */
    @Test
    fun catalogNodesCarryThePortsTheirClassDeclares() {
        // Reads the catalog alone, without touching `Launched.commands`.
        val tickGate = SparkNodeCatalog.getAllNodeSpecs().single { it.implId == "sparkcore:mc_tick_gate" }
        assertEquals(listOf("trigger"), tickGate.input_ports.map { it.name })
        assertEquals(listOf("result"), tickGate.output_ports.map { it.name })
    }
}
