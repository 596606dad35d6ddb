package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.ArrayDeque
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {
	private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")
	private fun extractSkeletonId(blueprintName: String): String {
		val source = AnimationGraphFileStore.readByBlueprintName(blueprintName) ?: return ""
		return source.skeletonId.takeIf { it.isNotBlank() }
			?: source.config.getAsStringOrNull("skeleton_id")?.takeIf { it.isNotBlank() }
			?: source.config.getAsJsonObjectOrNull("metadata")
				?.getAsStringOrNull("skeleton_id")
				?.takeIf { it.isNotBlank() }
			?: ""
	}

	private fun canonicalNonDefaultEntityModelIndex(raw: String?): String? =
		canonicalEntityModelIndex(raw)?.takeIf { !isDefaultBlankNpcModelIndex(it) }

	private fun canonicalEntityModelIndex(raw: String?): String? {
		val trimmed = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
		ModelIndex.parse(trimmed)?.takeIf { it.type == "entity" }?.let { parsed ->
			return parsed.toString()
		}
		val skeletonId = ResourceLocation.tryParse(trimmed) ?: return null
		return ModelIndex("entity", skeletonId).toString()
	}

	private fun modelIndexFromSkeletonId(raw: String?): String? {
		val trimmed = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
		val skeletonId = ResourceLocation.tryParse(trimmed) ?: return null
		return ModelIndex("entity", skeletonId).toString()
	}

	private fun collectGraphCopyClosure(
		rootGraphId: ResourceLocation,
		blueprintsByGraphId: Map<ResourceLocation, Pair<String, JsonObject?>>
	): List<ResourceLocation> {
		val ordered = mutableListOf<ResourceLocation>()
		val visited = linkedSetOf<ResourceLocation>()
		val queue = ArrayDeque<ResourceLocation>()
		queue.add(rootGraphId)

		while (queue.isNotEmpty()) {
			val graphId = queue.removeFirst()
			// Graphs can reference each other in cycles; the visited set stops each id from being
			// expanded twice.
			if (!visited.add(graphId)) continue
			// Ids with no entry or a null blueprint are dropped from the result, so only copyable
			// graphs are returned, root first in breadth-first order.
			val (_, blueprint) = blueprintsByGraphId[graphId] ?: continue
			blueprint ?: continue
			ordered += graphId
			extractReferencedGraphIds(blueprint, graphId)
				.filter { it in blueprintsByGraphId && it !in visited }
				.forEach(queue::add)
		}

		return ordered
	}

	private fun uniqueCopiedGraphId(
		sourceGraphId: ResourceLocation,
		reservedGraphIds: Set<ResourceLocation>
	): ResourceLocation {
		val baseName = "${sourceGraphId.path}_copy"
		var candidate = ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, baseName)
		var suffix = 2
		// Suffixes start at 2, so the sequence is path_copy, path_copy_2, path_copy_3 within the
		// source namespace.
		while (candidate in reservedGraphIds) {
			candidate = ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, "${baseName}_${suffix++}")
		}
		return candidate
	}

	private fun uniqueCopiedBlueprintName(
		level: ServerLevel,
		manager: BlueprintManager,
		sourceBlueprintName: String,
		targetGraphId: ResourceLocation,
		reservedBlueprintNames: Set<String>
	): String {
		val baseName = defaultBlueprintNameForGraph(targetGraphId)
		var candidate = baseName
		var suffix = 2
		// A name is taken if another copy in this batch reserved it or a file already exists in
		// the level's blueprint store.
		while (
			NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(candidate) in reservedBlueprintNames
			|| blueprintFileExists(level, manager, candidate)
		) {
			candidate = indexedBlueprintName(baseName, suffix++)
		}
		return candidate
	}

	/**
	 * Keeps a .json extension at the end, e.g. idle.json with index 2 becomes idle_2.json.
	 */
	private fun indexedBlueprintName(base: String, index: Int): String =
		if (base.endsWith(".json", ignoreCase = true)) {
			"${base.dropLast(5)}_$index.json"
		} else {
			"${base}_$index"
		}

	private fun rewriteCopiedBlueprint(
		blueprint: JsonObject,
		sourceGraphId: ResourceLocation,
		targetGraphId: ResourceLocation,
		graphIdRemap: Map<ResourceLocation, ResourceLocation>
	): JsonObject {
		// Works on a deep copy so the source blueprint stays unchanged when both are kept.
		val copied = blueprint.deepCopy()
		rewriteOwnGraphIdInPlace(copied, sourceGraphId, targetGraphId)
		// Own id is rewritten first; references to other copied graphs are then remapped through
		// graphIdRemap.
		rewriteGraphReferencesInPlace(copied, graphIdRemap)
		return copied
	}

	private fun rewriteOwnGraphIdInPlace(
		blueprint: JsonObject,
		sourceGraphId: ResourceLocation,
		targetGraphId: ResourceLocation
	) {
		// asset_id is only replaced when it names the source graph, leaving any other value as it
		// was.
		if (blueprint.getAsStringOrNull("asset_id") == sourceGraphId.toString()) {
			blueprint.addProperty("asset_id", targetGraphId.toString())
		}
		overwriteAuthoringSettingValue(
			blueprint,
			"graph_id",
			JsonPrimitive(targetGraphId.toString())
		)
	}

	/** 覆写 sparkcore:graph_settings 执行节点的输入，以及对应 UI 节点的输入值。 */
	private fun overwriteAuthoringSettingValue(blueprint: JsonObject, key: String, value: JsonElement) {
		val settingNodeIds = mutableSetOf<String>()
		blueprint.getAsJsonArrayOrNull("execution")
			?.mapNotNull { it.asJsonObjectOrNull() }
			?.filter { it.getAsStringOrNull("type") == "sparkcore:graph_settings" }
			?.forEach { node ->
				node.getAsStringOrNull("id")?.let(settingNodeIds::add)
				// Missing inputs objects are created so the setting is always written on every
				// settings node.
				val inputs = node.getAsJsonObjectOrNull("inputs") ?: JsonObject().also { node.add("inputs", it) }
				inputs.add(
					key,
					JsonObject().apply {
						addProperty("type", "value")
						// Each node gets its own copy so later edits to one node's value do not
						// alias another's.
						add("value", value.deepCopy())
					}
				)
			}
		// UI nodes are matched by defId or by sharing an id with an execution settings node, so
		// both views stay in sync.
		blueprint.getAsJsonObjectOrNull("ui")
			?.getAsJsonArrayOrNull("nodes")
			?.mapNotNull { it.asJsonObjectOrNull() }
			?.filter { node ->
				val nodeId = node.getAsStringOrNull("id")
				(node.getAsStringOrNull("defId") == "sparkcore:graph_settings") || nodeId in settingNodeIds
			}
			?.forEach { node ->
				val inputValues = node.getAsJsonObjectOrNull("inputValues")
					?: JsonObject().also { node.add("inputValues", it) }
				inputValues.add(key, value.deepCopy())
			}
	}

	private fun extractReferencedGraphIds(
		root: JsonObject,
		selfGraphId: ResourceLocation
	): Set<ResourceLocation> {
		val references = linkedSetOf<ResourceLocation>()
		collectGraphReferences(root, references)
		// A graph's reference to itself is not a dependency to copy.
		references.remove(selfGraphId)
		return references
	}

	/** 将旧的内部图 ID 改写为「归属图 id + 内部路径」。 */
	private fun normalizeLegacyInternalGraphReferences(
		root: JsonObject,
		ownerGraphId: ResourceLocation
	): Map<ResourceLocation, ResourceLocation> {
		val references = linkedSetOf<ResourceLocation>()
		collectGraphReferences(root, references)
		collectGraphSyncMarkerReferences(root, references)
		val remap = references
			.mapNotNull { graphId ->
				remapLegacyInternalGraphIdToOwner(graphId, ownerGraphId)?.let { graphId to it }
			}
			.toMap()
		// When nothing needs remapping the blueprint is not touched and nothing is logged.
		if (remap.isEmpty()) return emptyMap()
		rewriteGraphReferencesInPlace(root, remap)
		rewriteGraphSyncMarkersInPlace(root, remap)
		LOGGER.debug(
			"[AnimGraphSync] normalizeLegacyRefs owner={} remapped={}",
			ownerGraphId,
			remap.entries.joinToString(",") { "${it.key}->${it.value}" }
		)
		return remap
	}

	private fun remapLegacyInternalGraphIdToOwner(
		graphId: ResourceLocation,
		ownerGraphId: ResourceLocation
	): ResourceLocation? {
		// Ids already owned by this graph are skipped, which keeps repeated normalization from
		// remapping them again.
		if (AnimationGraphFileStore.ownerGraphId(graphId) == ownerGraphId) return null
		val segments = graphId.path.split('/').filter { it.isNotBlank() }
		// A legacy id must be animation_graphs/<folder>/<rest...>; two or fewer segments leaves no
		// internal path to carry over, so it is left alone.
		if (segments.size <= 2 || segments.first() != "animation_graphs") return null
		val ownerSegments = ownerGraphId.path.split('/').filter { it.isNotBlank() }
		val ownerFolder = ownerSegments.lastOrNull() ?: return null
		val legacyFolder = segments[1]
		// The legacy folder may match either the owner's last path segment or its whole path; e.g.
		// owner npc:guards/knight accepts animation_graphs/knight/idle and maps it to
		// npc:guards/knight/idle.
		if (legacyFolder != ownerFolder && legacyFolder != ownerGraphId.path) return null
		val suffixSegments = segments.drop(2)
		if (suffixSegments.isEmpty()) return null
		return ResourceLocation.fromNamespaceAndPath(
			ownerGraphId.namespace,
			(ownerSegments + suffixSegments).joinToString("/")
		)
	}

	private fun unresolvedLegacyInternalGraphReferences(
		root: JsonObject,
		ownerGraphId: ResourceLocation
	): Set<ResourceLocation> {
		val references = linkedSetOf<ResourceLocation>()
		collectGraphReferences(root, references)
		collectGraphSyncMarkerReferences(root, references)
		return references
			.filter { graphId ->
				val path = graphId.path
				// Whatever still points under animation_graphs/ and is not owned by this graph
				// counts as unresolved.
				path.startsWith("animation_graphs/") &&
					AnimationGraphFileStore.ownerGraphId(graphId) != ownerGraphId
			}
			.toSet()
	}

}
