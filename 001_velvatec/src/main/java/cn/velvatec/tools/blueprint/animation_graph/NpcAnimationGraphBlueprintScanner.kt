/*
 * Normalizes blueprint names by trimming and turning backslashes into slashes. Names under the
 * runtime graph prefix then gain a ".json" suffix, and all others lose it.
 */
package cn.velvatec.tools.blueprint.animation_graph

object NpcAnimationGraphBlueprintScanner {
	const val RUNTIME_GRAPH_BLUEPRINT_PREFIX: String = "spark_graphs/"

	// Runtime graph blueprints keep their ".json" suffix; all other names are stored without it.
	fun normalizeBlueprintName(raw: String): String {
		val normalized = raw.trim().replace('\\', '/')
		// The prefix is checked after the slash swap, so " spark_graphs\walk " becomes
		// "spark_graphs/walk.json" and "npc/idle.JSON" becomes "npc/idle".
		return if (isRuntimeGraphBlueprintName(normalized)) {
			ensureJsonSuffix(normalized)
		} else {
			stripJsonSuffix(normalized)
		}
	}

	fun isRuntimeGraphBlueprintName(value: String): Boolean {
		return value.startsWith(RUNTIME_GRAPH_BLUEPRINT_PREFIX, ignoreCase = true)
	}

	private fun ensureJsonSuffix(value: String): String {
		return if (value.endsWith(".json", ignoreCase = true)) value else "$value.json"
	}

	private fun stripJsonSuffix(value: String): String {
		return if (value.endsWith(".json", ignoreCase = true)) {
			value.dropLast(5)
		} else {
			value
		}
	}
}
