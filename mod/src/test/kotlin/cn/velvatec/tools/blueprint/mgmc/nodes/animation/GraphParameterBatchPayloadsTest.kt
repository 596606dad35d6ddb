package cn.velvatec.tools.blueprint.mgmc.nodes.animation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The parameter table input of the batch parameter node, read into named writes. */
class GraphParameterBatchPayloadsTest {
    @Test
    fun oneNameValueObjectGivesOneWrite() {
        val writes = GraphParameterBatchPayloads.parameterWrites("""{"name":"speed","value":2}""")
        assertEquals(listOf("speed"), writes.map { it.name() })
        // The value comes back as a generic number, so it is converted to Int before comparing
        // rather than checked by type.
        assertEquals(2, (writes[0].value() as Number).toInt())
    }
}
