/*
 * Shapes user-entered tree ids into ResourceLocations laid out as state_trees/<package>/<tree> and
 * splits them back into package and local parts. normalizeTreeId supplies the namespace and
 * prefix, and normalizeNewTreeId also forces a package and an entry segment. treeSegments is the
 * shared splitter behind packageId, treeLocalId and the legacy default check.
 */
package cn.velvatec.state_tree.pack

import net.minecraft.resources.ResourceLocation

internal object StateTreeIdRules {

    const val DEFAULT_PACKAGE_ID = "default_npc"
    const val DEFAULT_ENTRY_TREE_ID = "main"
    const val DEFAULT_TREE_PATH = "state_trees/$DEFAULT_PACKAGE_ID/$DEFAULT_ENTRY_TREE_ID"

    private const val LEGACY_DEFAULT_PACKAGE_ID = "state_tree"
    private const val LEGACY_DEFAULT_ENTRY_TREE_ID = "main"

    fun normalizeTreeId(raw: String, defaultNamespace: String = "dbe_npc"): ResourceLocation {
        val trimmed = raw.trim()
        val notationId = when {
            // Blank input yields the default tree dbe_npc:state_trees/default_npc/main, and input
            // without a colon gets the default namespace.
            trimmed.isBlank() -> "$defaultNamespace:$DEFAULT_TREE_PATH"
            trimmed.contains(':') -> trimmed
            else -> "$defaultNamespace:$trimmed"
        }
        // tryParse returns null for text a ResourceLocation rejects, which falls back to the
        // default tree.
        val parsed = ResourceLocation.tryParse(notationId)
            ?: ResourceLocation.fromNamespaceAndPath(defaultNamespace, DEFAULT_TREE_PATH)
        val normalizedPath = parsed.path
            .replace('\\', '/')
            .trim('/')
        // For example, "guard/patrol" becomes dbe_npc:state_trees/guard/patrol, and normalizing
        // that result again leaves it unchanged.
        val packagePath = if (normalizedPath.startsWith("state_trees/")) {
            normalizedPath
        } else {
            "state_trees/$normalizedPath"
        }
        return ResourceLocation.fromNamespaceAndPath(parsed.namespace.ifBlank { defaultNamespace }, packagePath)
    }

    fun normalizeNewTreeId(raw: String, defaultNamespace: String = "dbe_npc"): ResourceLocation {
        val normalized = normalizeTreeId(raw, defaultNamespace)
        val segments = treeSegments(normalized)
        if (segments.size >= 2) return normalized

        // For example, "guard" gives the segments [guard] and becomes state_trees/guard/main,
        // while empty segments give the package default_npc.
        val packageId = segments.firstOrNull()?.takeIf { it.isNotBlank() } ?: DEFAULT_PACKAGE_ID
        return ResourceLocation.fromNamespaceAndPath(
            normalized.namespace.ifBlank { defaultNamespace },
            "state_trees/$packageId/$DEFAULT_ENTRY_TREE_ID"
        )
    }

    // Path segments below "state_trees/", with blank, "." and ".." entries dropped.
    fun treeSegments(treeId: ResourceLocation): List<String> {
        return treeId.path
            .replace('\\', '/')
            .trim('/')
            .removePrefix("state_trees/")
            .trim('/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "." && it != ".." }
    }

    fun packageId(treeId: ResourceLocation): String? {
        val segments = treeSegments(treeId)
        // Null below two segments, because a single segment is treated as the tree itself.
        return segments.firstOrNull()?.takeIf { segments.size >= 2 }
    }

    fun treeLocalId(treeId: ResourceLocation): String {
        val segments = treeSegments(treeId)
        // For example, state_trees/a/b/c yields b/c, a single segment is returned unchanged, and
        // no segments yield main.
        val localSegments = if (segments.size >= 2) segments.drop(1) else segments
        return localSegments.joinToString("/").ifBlank { DEFAULT_ENTRY_TREE_ID }
    }

    fun isLegacyDefaultPackage(packageId: String): Boolean {
        return packageId.trim().equals(LEGACY_DEFAULT_PACKAGE_ID, ignoreCase = true)
    }

    fun isLegacyDefaultTree(raw: String, defaultNamespace: String = "dbe_npc"): Boolean {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return false
        // Plain "state_tree/main" parses under the minecraft namespace; the check below reads only
        // path segments, so the namespace never matters.
        val parsed = ResourceLocation.tryParse(trimmed) ?: normalizeTreeId(raw, defaultNamespace)
        return isLegacyDefaultTree(parsed)
    }

    fun isLegacyDefaultTree(treeId: ResourceLocation): Boolean {
        val segments = treeSegments(treeId)
        // Needs exactly two segments compared case-insensitively, so state_trees/state_tree/main/x
        // does not match.
        return segments.size == 2 &&
            segments[0].equals(LEGACY_DEFAULT_PACKAGE_ID, ignoreCase = true) &&
            segments[1].equals(LEGACY_DEFAULT_ENTRY_TREE_ID, ignoreCase = true)
    }
}
