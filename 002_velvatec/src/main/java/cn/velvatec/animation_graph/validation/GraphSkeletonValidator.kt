/*
 * Checks an animation graph, and every graph it statically references, against one model skeleton,
 * and returns a list of errors instead of throwing. validate walks the graphs depth-first through
 * its local visit function. Each recursion level shares the same error list and the visiting and
 * visited sets. For each node, the default parameters are converted to JSON. Bone-valued keys then
 * go through checkBone, animation names are looked up in the loaded clip sets, and subgraph,
 * state-machine and rig-pass references are followed. Values starting with "$" count as dynamic
 * and are skipped.
 */
package cn.velvatec.animation_graph.validation

import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.StateMachineDefinitionParser
import cn.velvatec.animation_graph.nodes.resolveClipSourceModelIndex
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.ErrorType
import cn.velvatec.animation_graph.serialization.ValidationError
import cn.velvatec.model.origin.ModelOrigin
import com.google.gson.JsonElement
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation

object GraphSkeletonValidator {
    /**
     * Parameter keys are matched after removing underscores and lowercasing, so "bone_name",
     * "boneName" and "BoneName" all match "bonename".
     */
    private val boneParameters = setOf(
        "affectedbones",
        "chain",
        "targetbone",
        "bonename",
        "linearrotationbones",
        "warpbones",
        "pelvisbone",
        "leftfootbone",
        "rightfootbone",
        "leftthighbone",
        "rightthighbone",
        "effectorreferencebone",
        "jointtargetreferencebone",
        "poletargetbone",
        "bodybone",
        "headbone",
        "rootbone",
        "fullbodybone",
        "leftlegbone",
        "rightlegbone",
        "striprootmotionposeyawbone"
    )

    /**
     * Validates a graph together with every statically referenced subgraph/state graph
     * against the selected model skeleton. Dynamic ("$"-prefixed) parameter values are skipped.
     */
    fun validate(
        definition: ParallelGraphDefinition,
        modelSkeleton: ModelOrigin,
        resolveGraph: (ResourceLocation) -> ParallelGraphDefinition? = GraphRegistry::get
    ): List<ValidationError> {
        val errors = mutableListOf<ValidationError>()
        // Holds the current recursion path, kept in order so a cycle error can print the path,
        // e.g. "a -> b -> a".
        val visiting = LinkedHashSet<ResourceLocation>()
        // Holds every graph ever entered, so a graph reached by two routes is checked only once.
        val visited = mutableSetOf<ResourceLocation>()

        // Flattens arrays recursively and splits strings on commas, trimming parts and dropping
        // empty ones; "hip, spine,,head" gives [hip, spine, head], while "$bones", numbers and
        // objects give nothing.
        fun strings(value: JsonElement): List<String> =
            when {
                value.isJsonArray -> value.asJsonArray.flatMap { strings(it) }
                value.isJsonPrimitive && value.asJsonPrimitive.isString -> value.asString
                    .takeUnless { it.startsWith("$") }
                    ?.split(',')
                    ?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }
                    .orEmpty()
                else -> emptyList()
            }

        // Reports a missing bone and stops there; only a bone that exists gets its parent chain
        // checked.
        fun checkBone(graph: ParallelGraphDefinition, nodeId: String?, bone: String) {
            if (!modelSkeleton.hasBone(bone)) {
                errors += ValidationError(
                    ErrorType.MISSING_BONES,
                    "图 '${graph.id}' 节点 '${nodeId ?: ""}' 缺少骨骼 '$bone'",
                    nodeId = nodeId,
                    details = bone,
                    suggestion = "请选择包含该骨骼的模型，或修改图中的骨骼引用"
                )
                return
            }
            // Walk the full ancestor chain, not just the immediate parent; a missing or
            // cyclic ancestor is reported as a skeleton mismatch.
            val chain = LinkedHashSet<String>()
            // Follows parentName up to a bone whose parent is null; e.g. hand -> arm -> root ends
            // cleanly.
            var current: String? = bone
            while (current != null) {
                val entry = modelSkeleton.getBone(current)
                // A failed add means a name repeats, which is a cycle. A null entry means some
                // bone names a parent that the skeleton lacks.
                if (!chain.add(current) || entry == null) {
                    errors += ValidationError(
                        ErrorType.SKELETON_MISMATCH,
                        "图 '${graph.id}' 骨骼 '$bone' 的父链无效：'$current' 缺失或形成循环",
                        nodeId = nodeId,
                        details = bone
                    )
                    return
                }
                current = entry.parentName
            }
        }

        fun visit(graph: ParallelGraphDefinition) {
            fun visitReference(id: ResourceLocation, nodeId: String?) {
                // The root definition is used directly for its own id, without a resolveGraph
                // lookup, so a self-reference reaches the cycle check.
                val child = if (id == definition.id) definition else resolveGraph(id)
                if (child == null) {
                    errors += ValidationError(
                        ErrorType.MISSING_NODE,
                        "图 '${graph.id}' 引用的动画图 '$id' 未加载",
                        nodeId = nodeId
                    )
                } else visit(child)
            }

            // This check must come before the visited check: a graph on the current path is also
            // in visited, so the other order would return silently and hide the cycle.
            if (graph.id in visiting) {
                errors += ValidationError(
                    ErrorType.CYCLIC_DEPENDENCY,
                    "动画图循环引用：${(visiting.toList() + graph.id).joinToString(" -> ")}"
                )
                return
            }
            if (!visited.add(graph.id)) return
            visiting += graph.id

            // Blend profile bones belong to no node, so they are reported with a null node id.
            graph.blendProfiles
                .flatMap { it.entries }
                .map { it.boneName }
                .distinct()
                .forEach { checkBone(graph, null, it) }

            graph.nodes.forEach { node ->
                val params = node.defaultParams.mapValues { it.value.convert(JsonOps.INSTANCE).value }
                params.filterKeys {
                    it.replace("_", "").lowercase() in boneParameters
                }.values.flatMap(::strings).distinct().forEach { checkBone(graph, node.id, it) }

                val animation = textParam(params, "animationName", "animation_name")
                val sourceFields = params.filterKeys {
                    it.replace("_", "").lowercase() in setOf(
                        "sourcemodelindex",
                        "sourcemodelpath",
                        "sourcemodeltype"
                    )
                }.values
                // A source field that is not a primitive, or is a "$" string, makes the clip
                // source dynamic.
                val dynamicSource = sourceFields.any {
                    !it.isJsonPrimitive || it.asJsonPrimitive.isString && it.asString.startsWith("$")
                }
                // With a dynamic source, only names that AnimationAssetReference.parse accepts are
                // checked; unparseable names are skipped.
                if (animation != null && (!dynamicSource || AnimationAssetReference.parse(animation) != null)) {
                    // Finds this skeleton's key in ModelOrigin.ORIGINS by identity (===), or null
                    // if the instance is not registered.
                    val sourceIndex = ModelOrigin.ORIGINS.entries
                        .firstOrNull { it.value === modelSkeleton }?.key
                    val source = resolveClipSourceModelIndex(
                        textParam(params, "sourceModelIndex", "source_model_index"),
                        textParam(params, "sourceModelPath", "source_model_path"),
                        textParam(params, "sourceModelType", "source_model_type"),
                        sourceIndex
                    )
                    val qualified = AnimationAssetReference.parse(animation) != null
                    // When no clip set is loaded for the resolved model, names that
                    // AnimationAssetReference.parse rejects are skipped. Names it accepts are
                    // checked against EMPTY and so are always reported missing.
                    val clips = AnimationClipSet.getLoaded(source.modelIndex)
                        ?: if (qualified) AnimationClipSet.EMPTY else null
                    if (clips != null && clips.getAnimation(animation) == null) {
                        errors += ValidationError(
                            ErrorType.MISSING_ANIMATION,
                            "${graph.id.path.substringAfter("animation_graphs/")}/${node.id}：找不到动画“${animation.substringAfterLast(':')}”。请加载动画来源资产包，或在该节点重新选择已有动画",
                            nodeId = node.id
                        )
                    }
                }
                // A static chain needs at least two distinct bones: "a,b" passes, while ["a","a"]
                // and "a" fail. A "$" string or a non-string primitive is not checked.
                params["chain"]?.let { raw ->
                    val staticChain = raw.isJsonArray || raw.isJsonPrimitive &&
                        raw.asJsonPrimitive.isString && !raw.asString.startsWith("$")
                    if (staticChain) {
                        val chain = strings(raw)
                        if (chain.size < 2 || chain.distinct().size != chain.size) {
                            errors += ValidationError(
                                ErrorType.SKELETON_MISMATCH,
                                "图 '${graph.id}' 节点 '${node.id}' 的 chain 需要至少两个不重复的骨骼",
                                nodeId = node.id
                            )
                        }
                    }
                }

                if (node.type == GraphNodeType.SUBGRAPH) {
                    val subGraphField = params["subGraphId"] ?: params["sub_graph_id"]
                    // The subgraph id is checked unless it is a "$" string, so a missing field is
                    // reported as MISSING_PARAMETER.
                    if (
                        subGraphField == null || !subGraphField.isJsonPrimitive ||
                        !subGraphField.asJsonPrimitive.isString || !subGraphField.asString.startsWith("$")
                    ) {
                        // textParam returns null for non-string, blank or "$" values.
                        // ResourceLocation.tryParse returns null for malformed ids. Both cases end
                        // in the same error.
                        val id = textParam(params, "subGraphId", "sub_graph_id")
                            ?.let { ResourceLocation.tryParse(it) }
                        if (id == null) {
                            errors += ValidationError(
                                ErrorType.MISSING_PARAMETER,
                                "图 '${graph.id}' 节点 '${node.id}' 的子图 ID 缺失或无效",
                                nodeId = node.id
                            )
                        } else {
                            // Same resolution as visitReference, with the root graph matched by id
                            // first.
                            val child = if (id == definition.id) definition else resolveGraph(id)
                            if (child == null) {
                                errors += ValidationError(
                                    ErrorType.MISSING_NODE,
                                    "图 '${graph.id}' 引用的动画图 '$id' 未加载",
                                    nodeId = node.id
                                )
                            } else visit(child)
                        }
                    }
                }

                // Any RuntimeException from parsing the machine is reported as
                // INVALID_PARAMETER_TYPE, and validation continues with the next node.
                node.defaultParams["machine"]?.let { dynamic ->
                    try {
                        val machine = StateMachineDefinitionParser.fromDynamic(dynamic.convert(JsonOps.INSTANCE))
                        (machine.states.mapNotNull { it.poseGraphId } +
                            machine.transitions.mapNotNull { it.customTransitionGraphId ?: it.customPoseGraphId })
                            .distinct()
                            .forEach { id ->
                                visitReference(id, node.id)
                            }
                    } catch (error: RuntimeException) {
                        errors += ValidationError(
                            ErrorType.INVALID_PARAMETER_TYPE,
                            "图 '${graph.id}' 节点 '${node.id}' 的状态机无效：${error.message}",
                            nodeId = node.id
                        )
                    }
                }
            }
            // The rig-pass graph is followed only while rig pass is enabled.
            if (graph.rigPassEnabled) {
                graph.rigPassGraphId?.let { id ->
                    visitReference(id, null)
                }
            }
            // The graph leaves the path after its children are done, so siblings that reference
            // the same graph are not mistaken for a cycle.
            visiting -= graph.id
        }

        visit(definition)
        // Errors that compare equal, e.g. from one graph reachable in more than one way, are
        // returned once.
        return errors.distinct()
    }

    /**
     * Only the first key present decides the result. A non-string or "$" value returns null
     * without trying later keys. A blank string falls through to the next key, so
     * {"animationName": " ", "animation_name": "walk"} yields "walk".
     */
    private fun textParam(params: Map<String, JsonElement>, vararg keys: String): String? {
        for (key in keys) {
            val value = params[key] ?: continue
            if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) return null
            val text = value.asString
            if (text.startsWith("$")) return null
            if (text.isNotBlank()) return text
        }
        return null
    }
}
