/*
 * Turns every node spec from SparkNodeCatalog into a metadata-only MGMC blueprint node. register()
 * first declares each non-native GraphDataType as an addon custom type under the "sparkcore"
 * namespace. It then walks the specs, skips hidden or already-registered ids, and builds each
 * remaining node through one NodeHelper chain. Ports whose data type is native, or is
 * unrecognized, become built-in MGMC port types; all others become custom ports that point at the
 * types declared earlier. JSON default parameters are converted to plain Java values and passed as
 * port defaults.
 */
package cn.velvatec.tools.blueprint.client.mgmc

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.catalog.NodeSpecDto
import cn.velvatec.animation_graph.catalog.PortSpecDto
import cn.velvatec.animation_graph.catalog.SparkNodeCatalog
import cn.velvatec.npc.DbeNpc
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import ltd.opens.mg.mc.core.blueprint.CustomTypeRegistry
import ltd.opens.mg.mc.core.blueprint.NodeDefinition
import ltd.opens.mg.mc.core.blueprint.NodeHelper
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import kotlin.jvm.JvmStatic

object AnimationMgmcNodeRegistry {
    private const val CUSTOM_TYPE_NAMESPACE = "sparkcore"

    /**
     * Types in this set map to a built-in NodeDefinition.PortType. Every other GraphDataType is
     * registered as a custom type and uses the customInput/customOutput path.
     */
    private val nativeGraphDataTypes = setOf(
        GraphDataType.FLOAT,
        GraphDataType.INT,
        GraphDataType.BOOLEAN,
        GraphDataType.VECTOR3,
        GraphDataType.ANY
    )

    /**
     * Implementation IDs that are never registered as MGMC nodes; the ordinary
     * blueprint node is used instead.
     */
    private val hiddenAnimationNodeIds = setOf("sparkcore:locomotion_facing_owner")

    @JvmStatic
    fun register() {
        // This must run before any node is built, because custom ports refer to type ids that are
        // registered here.
        registerCustomTypes()
        SparkNodeCatalog.getAllNodeSpecs().forEach { spec ->
            if (spec.implId in hiddenAnimationNodeIds) {
                DbeNpc.LOGGER.info("Skip Spark animation MGMC node '{}': use the ordinary blueprint node instead.", spec.implId)
                return@forEach
            }

            // The first registration wins. A catalog id that repeats, or an id already registered
            // elsewhere, is logged and skipped, so the existing definition is never overwritten.
            if (NodeRegistry.get(spec.implId) != null) {
                DbeNpc.LOGGER.warn("Skip Spark animation MGMC node '{}': id is already registered.", spec.implId)
                return@forEach
            }

            registerNode(spec)
        }
        DbeNpc.LOGGER.info("Registered Spark animation MGMC authoring nodes.")
    }

    private fun registerCustomTypes() {
        GraphDataType.values()
            .filterNot { it in nativeGraphDataTypes }
            .forEach { CustomTypeRegistry.registerAddonType(CUSTOM_TYPE_NAMESPACE, it.serializedName) }
    }

    private fun registerNode(spec: NodeSpecDto) {
        // The properties attach the Spark implementation id, node type and authoring-only flag to
        // the MGMC node, alongside its name, category, description and color.
        val helper = NodeHelper.setup("dbe_npc", spec.implId, AnimationNodeUiCatalog.nodeNameForMc(spec.implId))
            .category(AnimationNodeUiCatalog.categoryForMc(spec))
            .description(AnimationNodeUiCatalog.nodeDescriptionForMc(spec.implId))
            .color(nodeColor(spec))
            .property("spark_animation_graph_node", true)
            .property("spark_impl_id", spec.implId)
            .property("spark_node_type", spec.type)
            .property("spark_authoring_only", spec.authoring_only)

        spec.input_ports.forEach { port ->
            val defaultValue = spec.default_params[port.name]?.toJavaValue()
            addInput(helper, spec, port, hasInlineDefaultInput(spec, port), defaultValue)
        }
        spec.output_ports.forEach { port -> addOutput(helper, spec, port) }
        // Registration happens once, only after all input and output ports have been added to the
        // helper.
        helper.registerMetadataOnly()
    }

    private fun addInput(
        helper: NodeHelper,
        spec: NodeSpecDto,
        port: PortSpecDto,
        hasInput: Boolean,
        defaultValue: Any?
    ) {
        val graphType = port.data_type.toGraphDataType()
        val visibleName = portLabel(spec, port.name)
        // If the data_type string matches no GraphDataType, graphType is null and the port falls
        // back to a native ANY port with grey color.
        if (graphType == null || graphType in nativeGraphDataTypes) {
            helper.input(port.name, visibleName, graphType.toMgmcPortType(), portColor(graphType), hasInput, defaultValue)
        } else {
            helper.customInput(
                port.name,
                visibleName,
                graphType.customTypeId(),
                portColor(graphType),
                hasInput,
                defaultValue
            )
        }
    }

    private fun addOutput(helper: NodeHelper, spec: NodeSpecDto, port: PortSpecDto) {
        val graphType = port.data_type.toGraphDataType()
        val visibleName = portLabel(spec, port.name)
        if (graphType == null || graphType in nativeGraphDataTypes) {
            // Outputs color by the mapped PortType, while inputs color by GraphDataType. For
            // native types both overloads give identical values; for example, VECTOR3 maps to XYZ
            // and both give 0xFF55FFCC.
            helper.output(port.name, visibleName, graphType.toMgmcPortType(), portColor(graphType.toMgmcPortType()))
        } else {
            helper.customOutput(port.name, visibleName, graphType.customTypeId(), portColor(graphType))
        }
    }

    /**
     * Node colors are opaque ARGB values. toInt() is needed because these literals exceed Int
     * range and are typed as Long. Any type not listed here gets grey.
     */
    private fun nodeColor(spec: NodeSpecDto): Int {
        return when (spec.type) {
            "blend" -> 0xFF4444FF.toInt()
            "subgraph" -> 0xFF4444FF.toInt()
            "source" -> 0xFFFFAA00.toInt()
            "modifier" -> 0xFFCC3333.toInt()
            "output" -> 0xFF880000.toInt()
            "settings" -> 0xFF448844.toInt()
            else -> 0xFF666666.toInt()
        }
    }

    /**
     * The layer mixer's `base` port is labelled with the `basePose` field label.
     */
    private fun portLabel(spec: NodeSpecDto, name: String): String {
        // Only this one port name on this one node is relabelled; every other port uses its own
        // name as the field key.
        return if (spec.implId == "sparkcore:layer_mixer" && name == "base") {
            AnimationNodeUiCatalog.fieldLabelForMc("basePose")
        } else {
            AnimationNodeUiCatalog.fieldLabelForMc(name)
        }
    }

    /**
     * Returns true only for the listed ports. matches() needs the whole name to fit, so
     * "layer2_weight" passes on layered_blend, but "layer_weight" fails because \d+ needs at least
     * one digit.
     */
    private fun hasInlineDefaultInput(spec: NodeSpecDto, port: PortSpecDto): Boolean {
        val name = port.name
        return (spec.implId == "sparkcore:layered_blend" && name.matches(Regex("layer\\d+_weight"))) ||
            (spec.implId == "sparkcore:layer_mixer" && name.matches(Regex("entry\\d+_weight"))) ||
            (spec.implId == "sparkcore:head_look_control" && name == "animation_weight") ||
            (
                spec.implId == "sparkcore:player_speed_transition" &&
                    name in setOf(
                        "speed_id",
                        "start_multiplier",
                        "end_multiplier",
                        "duration_seconds",
                        "enabled"
                    )
                )
    }

    private fun String.toGraphDataType(): GraphDataType? {
        // The input is lowercased before it is compared with serializedName. Any string with no
        // matching type returns null.
        val normalized = lowercase()
        return GraphDataType.values().firstOrNull { it.serializedName == normalized }
    }

    /**
     * The else branch covers custom types, which fall back to ANY. The callers here only reach
     * this method with null or native types.
     */
    private fun GraphDataType?.toMgmcPortType(): NodeDefinition.PortType {
        return when (this) {
            null, GraphDataType.ANY -> NodeDefinition.PortType.ANY
            GraphDataType.FLOAT -> NodeDefinition.PortType.FLOAT
            GraphDataType.INT -> NodeDefinition.PortType.INT
            GraphDataType.BOOLEAN -> NodeDefinition.PortType.BOOLEAN
            GraphDataType.VECTOR3 -> NodeDefinition.PortType.XYZ
            else -> NodeDefinition.PortType.ANY
        }
    }

    /**
     * The else branch returns -1, which as an Int is 0xFFFFFFFF, opaque white. Custom ports get
     * this color.
     */
    private fun portColor(type: GraphDataType?): Int {
        return when (type) {
            null, GraphDataType.ANY -> 0xFFAAAAAA.toInt()
            GraphDataType.FLOAT -> 0xFF55FF55.toInt()
            GraphDataType.INT -> 0xFF33AA33.toInt()
            GraphDataType.BOOLEAN -> 0xFF920101.toInt()
            GraphDataType.VECTOR3 -> 0xFF55FFCC.toInt()
            else -> -1
        }
    }

    /**
     * This when is exhaustive over PortType, so it has no else branch. OBJECT and EXEC return -1,
     * which is opaque white.
     */
    private fun portColor(type: NodeDefinition.PortType): Int {
        return when (type) {
            NodeDefinition.PortType.ANY -> 0xFFAAAAAA.toInt()
            NodeDefinition.PortType.FLOAT -> 0xFF55FF55.toInt()
            NodeDefinition.PortType.INT -> 0xFF33AA33.toInt()
            NodeDefinition.PortType.BOOLEAN -> 0xFF920101.toInt()
            NodeDefinition.PortType.STRING,
            NodeDefinition.PortType.ENUM -> 0xFFFFCC00.toInt()
            NodeDefinition.PortType.OBJECT -> -1
            NodeDefinition.PortType.LIST -> 0xFF00FFFF.toInt()
            NodeDefinition.PortType.UUID -> 0xFFCC00FF.toInt()
            NodeDefinition.PortType.XYZ -> 0xFF55FFCC.toInt()
            NodeDefinition.PortType.ENTITY -> 0xFF55FFFF.toInt()
            NodeDefinition.PortType.EXEC -> -1
        }
    }

    /**
     * Builds the id from the same namespace and serializedName used in registerCustomTypes, so
     * custom ports resolve to the registered type.
     */
    private fun GraphDataType.customTypeId(): String = "$CUSTOM_TYPE_NAMESPACE:$serializedName"

    /**
     * Converts the JSON recursively: arrays become Lists and objects become Maps, with each
     * element or value converted the same way. JSON null becomes Kotlin null.
     */
    private fun JsonElement.toJavaValue(): Any? {
        return when {
            isJsonNull -> null
            isJsonPrimitive -> asJsonPrimitive.toJavaValue()
            isJsonArray -> asJsonArray.map { it.toJavaValue() }
            isJsonObject -> asJsonObject.entrySet().associate { (key, value) -> key to value.toJavaValue() }
            else -> toString()
        }
    }

    /**
     * Booleans, numbers and strings keep their natural Java type. The else branch is a fallback
     * that reads the primitive as a string.
     */
    private fun JsonPrimitive.toJavaValue(): Any {
        return when {
            isBoolean -> asBoolean
            isNumber -> asNumber
            isString -> asString
            else -> asString
        }
    }
}
