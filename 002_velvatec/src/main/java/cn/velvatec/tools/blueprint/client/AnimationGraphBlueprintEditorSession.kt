/*
 * Keeps client-side, in-memory state for animation graph blueprint editors: one session per
 * normalized blueprint name, an index of animation-role sessions by entity, unsaved blueprint
 * drafts with per-owner revision counters, and blend-space arrays shared by every graph under the
 * same owner graph id. An animation graph whose id is not internal owns its blend spaces. Its
 * configs write them into the shared map, and other animation sessions and drafts with the same
 * owner key read them or receive them by propagation. A pending return recorded by expectReturnTo
 * is consumed once, by the next remember or consumeNextEditorParent call with the same entity and
 * role but a different blueprint name.
 */
package cn.velvatec.tools.blueprint.client

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.pack.LocalPackRoots
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation

object AnimationGraphBlueprintEditorSession {
    /**
     * Keyed by normalized blueprint name. Each remember or updateConfig replaces the whole entry
     * for that name.
     */
    private val sessions = LinkedHashMap<String, SparkAnimationGraphBlueprintEditorEntry>()
    /**
     * Holds only animation-role entries. Each value mirrors the entry in sessions for its
     * blueprint and is re-pointed whenever that entry is replaced.
     */
    private val animationSessionsByEntity = LinkedHashMap<Int, SparkAnimationGraphBlueprintEditorEntry>()
    /**
     * Keyed by normalized blueprint name. updateBlueprintDraft keeps at most one draft per graph
     * id.
     */
    private val blueprintDraftsByName = LinkedHashMap<String, BlueprintDraft>()
    /**
     * Records the revision of the latest draft written under each owner graph id, so
     * clearBlueprintDraftsForOwnerIfRevision can refuse to clear drafts newer than the caller saw.
     */
    private val blueprintDraftRevisionsByOwner = LinkedHashMap<ResourceLocation, Long>()
    /**
     * A single counter shared by all owners, so revisions start at 1, only grow, and are never
     * reused; 0 therefore means "no draft recorded".
     */
    private var nextBlueprintDraftRevision: Long = 0L
    /**
     * Keyed by the owner graph id as a string (see ownerKey). Holds deep copies, never arrays
     * handed in by callers.
     */
    private val blendSpacesByOwner = LinkedHashMap<String, JsonArray>()
    /**
     * Parent screens handed over from a matched pending return. Each one is removed on first read.
     */
    private val nextEditorParentsByBlueprint = LinkedHashMap<String, Screen>()
    /**
     * Holds at most one pending return; a new expectReturnTo overwrites the old one.
     */
    private var pendingReturn: PendingReturn? = null

    /**
     * Creates or refreshes the session for a blueprint. When no new value is given, graph id,
     * return blueprint and authoring JSON fall back to the previous session, and the config is
     * merged with the previous one unless the new config is unified.
     */
    @JvmStatic
    fun remember(
        entityId: Int,
        blueprintName: String,
        configJson: String,
        graphRole: String,
        graphId: String? = null,
        returnBlueprintName: String? = null,
        packId: String = "default",
        authoringBlueprintJson: String = ""
    ) {
        val normalizedName = normalizeBlueprintName(blueprintName)
        val normalizedRole = normalizeGraphRole(graphRole)
        val previous = sessions[normalizedName]
        // Invalid JSON, or JSON that is not an object, becomes null here and then an empty object
        // below.
        val parsed = runCatching { JsonParser.parseString(configJson)?.let { if (it.isJsonObject) it.asJsonObject else null } }.getOrElse { null }
        // The pending return is taken only for the same entity and role and a different blueprint,
        // so reopening the blueprint the return started from leaves it in place.
        val pending = pendingReturn?.takeIf {
            it.entityId == entityId &&
                it.expectedGraphRole == normalizedRole &&
                it.fromBlueprintName != normalizedName
        }
        if (pending != null) {
            pendingReturn = null
        }
        val visibleConfig = SparkAnimationGraphSidecarConfig.normalize(parsed ?: JsonObject())
        // A blank or whitespace-only graph id counts as absent.
        val entryGraphId = graphId?.trim()?.takeIf { it.isNotBlank() } ?: previous?.graphId
        val effectiveConfig = when {
            previous == null -> visibleConfig
            // A unified config replaces the previous one outright; otherwise mergeMissing fills
            // keys missing from the new config with values from the previous one.
            SparkAnimationGraphSidecarConfig.isUnified(visibleConfig) -> visibleConfig
            else -> SparkAnimationGraphSidecarConfig.mergeMissing(visibleConfig, previous.config)
        }
        // visibleConfig is passed as the source so an owning graph publishes the blend spaces it
        // just submitted, not the merged ones.
        val sharedConfig = withSharedBlendSpaces(
            config = effectiveConfig,
            graphRole = normalizedRole,
            graphIdText = entryGraphId,
            sourceConfig = visibleConfig
        )
        // Priority is explicit argument, then the blueprint the pending return came from, then the
        // previous session's value.
        val effectiveReturnBlueprintName = returnBlueprintName
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(::normalizeBlueprintName)
            ?: pending?.fromBlueprintName
            ?: previous?.returnBlueprintName
        val effectivePackId = LocalPackRoots.safePackId(packId)
        // Previous authoring JSON is reused only within the same pack. For example, a previous
        // session in pack "a" and a call for pack "b" with blank JSON yields "".
        val effectiveAuthoringBlueprintJson = authoringBlueprintJson
            .takeIf { it.isNotBlank() }
            ?: previous?.takeIf { it.packId == effectivePackId }?.authoringBlueprintJson
            ?: ""
        val entry = SparkAnimationGraphBlueprintEditorEntry(
            entityId = entityId,
            blueprintName = normalizedName,
            config = sharedConfig,
            graphRole = normalizedRole,
            graphId = entryGraphId,
            returnBlueprintName = effectiveReturnBlueprintName,
            packId = effectivePackId,
            authoringBlueprintJson = effectiveAuthoringBlueprintJson
        )
        sessions[normalizedName] = entry
        // Stored under the newly opened blueprint so that consumeNextEditorParent for it can
        // return this screen.
        pending?.nextEditorParent?.let { nextEditorParentsByBlueprint[normalizedName] = it }
        // Rigpass sessions stay reachable only by name, never through getForEntity.
        if (normalizedRole == "animation") {
            animationSessionsByEntity[entityId] = entry
        }
    }

    @JvmStatic
    fun get(blueprintName: String): SparkAnimationGraphBlueprintEditorEntry? =
        sessions[normalizeBlueprintName(blueprintName)]

    @JvmStatic
    fun getForEntity(entityId: Int): SparkAnimationGraphBlueprintEditorEntry? =
        animationSessionsByEntity[entityId]

    /**
     * Does nothing when no session exists. Owners push their submitted blend spaces to every
     * sharing session and draft, while non-owners have theirs overwritten by the shared array when
     * one exists.
     */
    @JvmStatic
    fun updateConfig(blueprintName: String, config: JsonObject) {
        val normalizedName = normalizeBlueprintName(blueprintName)
        val current = sessions[normalizedName] ?: return
        val visibleConfig = SparkAnimationGraphSidecarConfig.normalize(config)
        val effectiveConfig = if (ownsBlendSpaces(current.graphRole, current.graphId)) {
            withSubmittedBlendSpaces(visibleConfig, current.graphRole, current.graphId)
        } else {
            withSharedBlendSpaces(visibleConfig, current.graphRole, current.graphId, visibleConfig)
        }
        val updated = current.copy(config = effectiveConfig)
        sessions[normalizedName] = updated
        // The entity index is updated only if it still points at this blueprint, so another
        // blueprint registered later for the same entity is not displaced.
        if (
            current.graphRole == "animation" &&
            animationSessionsByEntity[current.entityId]?.blueprintName == normalizedName
        ) {
            animationSessionsByEntity[current.entityId] = updated
        }
    }

    /**
     * Ignored when the graph id or the blueprint JSON is blank.
     */
    @JvmStatic
    fun updateBlueprintDraft(blueprintName: String, graphId: String?, graphRole: String, config: JsonObject, blueprintJson: String) {
        val normalizedName = normalizeBlueprintName(blueprintName)
        val normalizedGraphId = graphId?.trim()?.takeIf { it.isNotBlank() } ?: return
        if (blueprintJson.isBlank()) return
        val normalizedGraphRole = normalizeGraphRole(graphRole)
        // Only one draft per graph id: drop drafts of other blueprints for the same graph.
        blueprintDraftsByName.entries.removeIf { (draftName, draft) ->
            draftName != normalizedName && draft.graphId == normalizedGraphId
        }
        // Copied so that later changes by the caller to config do not reach the stored draft.
        val visibleConfig = SparkAnimationGraphSidecarConfig.normalize(config.deepCopy())
        val effectiveConfig = if (ownsBlendSpaces(normalizedGraphRole, normalizedGraphId)) {
            withSubmittedBlendSpaces(visibleConfig, normalizedGraphRole, normalizedGraphId)
        } else {
            withSharedBlendSpaces(visibleConfig, normalizedGraphRole, normalizedGraphId, visibleConfig)
        }
        blueprintDraftsByName[normalizedName] = BlueprintDraft(
            blueprintName = normalizedName,
            graphId = normalizedGraphId,
            graphRole = normalizedGraphRole,
            config = effectiveConfig,
            blueprintJson = canonicalizeBlueprintDraftJson(blueprintJson),
            packId = sessions[normalizedName]?.packId ?: "default"
        )
        // The revision is bumped only when the id parses and has an owner. For example, with the
        // counter at 4, the owner's revision becomes 5.
        ResourceLocation.tryParse(normalizedGraphId)?.let { rawGraphId ->
            AnimationGraphFileStore.ownerGraphId(rawGraphId)?.let { ownerGraphId ->
                nextBlueprintDraftRevision += 1L
                blueprintDraftRevisionsByOwner[ownerGraphId] = nextBlueprintDraftRevision
            }
        }
    }

    /**
     * Returns the input text unchanged if parsing fails, the root is not an object, or the codec
     * throws.
     */
    private fun canonicalizeBlueprintDraftJson(blueprintJson: String): String =
        runCatching {
            val root = JsonParser.parseString(blueprintJson)
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?: return@runCatching blueprintJson
            ForMcAnimationGraphAuthoringCodec.canonicalizedAuthoringRoot(root).toString()
        }.getOrElse { blueprintJson }

    @JvmStatic
    fun encodedBlueprintDraftsForOwner(ownerGraphIdText: String?, excludedBlueprintName: String): String =
        encodedBlueprintDraftsForOwners(listOf(ownerGraphIdText), excludedBlueprintName)

    /**
     * Serializes drafts belonging to the given owners as a JSON array string, or "" when no owner
     * resolves or no draft matches. Drafts of the excluded blueprint and drafts whose graph id
     * equals one of the passed ids are left out, so only other graphs under those owners are sent.
     */
    @JvmStatic
    fun encodedBlueprintDraftsForOwners(ownerGraphIdTexts: Iterable<String?>, excludedBlueprintName: String): String {
        val ownerGraphIds = ownerGraphIdTexts
            .mapNotNull { it ?: return@mapNotNull null }
            .mapNotNull(ResourceLocation::tryParse)
            .mapNotNull(AnimationGraphFileStore::ownerGraphId)
            .toSet()
        if (ownerGraphIds.isEmpty()) return ""
        val excluded = normalizeBlueprintName(excludedBlueprintName)
        // Compares parsed ids. Passing "a:b" drops a draft for "a:b" itself but keeps drafts of
        // other graphs owned by it.
        val excludedGraphIds = ownerGraphIdTexts.mapNotNull { trimToGraphId(it)?.toString() }.toSet()
        val array = JsonArray()
        blueprintDraftsByName.values
            .filter { it.blueprintName != excluded && trimToGraphId(it.graphId)?.toString() !in excludedGraphIds }
            .filter { draft ->
                val ownerGraphId = ResourceLocation.tryParse(draft.graphId)
                    ?.let(AnimationGraphFileStore::ownerGraphId)
                ownerGraphId != null && ownerGraphId in ownerGraphIds
            }
            .forEach { draft ->
                val object1 = JsonObject()
                object1.addProperty("blueprint_name", draft.blueprintName)
                object1.addProperty("graph_id", draft.graphId)
                object1.addProperty("graph_role", draft.graphRole)
                // A deep copy, so the receiver cannot change the stored config.
                object1.add("config", draft.config.deepCopy())
                object1.addProperty("blueprint_json", draft.blueprintJson)
                array.add(object1)
            }
        return if (array.size() == 0) "" else array.toString()
    }

    /**
     * Returns the first draft in insertion order whose graph id parses to the same id; blank or
     * unparsable input gives null.
     */
    @JvmStatic
    fun blueprintDraftForGraph(graphIdText: String?): BlueprintDraft? {
        val graphId = trimToGraphId(graphIdText) ?: return null
        return blueprintDraftsByName.values.firstOrNull { draft ->
            ResourceLocation.tryParse(draft.graphId) == graphId
        }
    }

    /**
     * Looks up blueprint JSON in this order: the in-memory draft for the same pack and graph, then
     * file-store draft sources in that pack, then the session's authoring JSON, then the stored
     * blueprint by name. It returns "" when none matches.
     */
    fun resolveBlueprintJson(
        blueprintName: String,
        packId: String,
        graphId: String? = null
    ): String {
        val normalizedName = normalizeBlueprintName(blueprintName)
        blueprintDraftsByName[normalizedName]?.let { draft ->
            if (
                draft.packId == LocalPackRoots.safePackId(packId) &&
                (graphId == null || draft.graphId == graphId)
            ) {
                return draft.blueprintJson
            }
        }
        return AnimationGraphFileStore.withPack(packId) {
            val drafted = AnimationGraphFileStore.listDraftSources(true)
                .firstOrNull { source ->
                    normalizeBlueprintName(source.blueprintName) == normalizedName &&
                        (graphId == null || source.graphId.toString() == graphId)
                }
            if (drafted != null) return@withPack drafted.blueprint.toString()
            val session = sessions[normalizedName]
            if (
                session != null &&
                session.packId == LocalPackRoots.safePackId(packId) &&
                (graphId == null || session.graphId == graphId) &&
                !session.authoringBlueprintJson.isNullOrBlank()
            ) {
                return@withPack session.authoringBlueprintJson
            }
            AnimationGraphFileStore.readByBlueprintName(normalizedName)
                ?.takeIf { source -> graphId == null || source.graphId.toString() == graphId }
                ?.blueprint
                ?.toString()
                .orEmpty()
        }
    }

    /**
     * True when any draft is for an internal graph whose owner equals the owner of the given id.
     */
    @JvmStatic
    fun hasInternalBlueprintDraftsForOwner(ownerGraphIdText: String?): Boolean {
        val ownerGraphId = trimToGraphId(ownerGraphIdText)?.let(AnimationGraphFileStore::ownerGraphId) ?: return false
        return blueprintDraftsByName.values.any { draft ->
            ResourceLocation.tryParse(draft.graphId)?.let { graphId ->
                AnimationGraphFileStore.isInternalGraphId(graphId) &&
                    AnimationGraphFileStore.ownerGraphId(graphId) == ownerGraphId
            } == true
        }
    }

    @JvmStatic
    fun blueprintDraftRevisionForOwner(ownerGraphIdText: String?): Long {
        val ownerGraphId = ownerGraphIdText
            ?.let(ResourceLocation::tryParse)
            ?.let(AnimationGraphFileStore::ownerGraphId)
            ?: return 0L
        return blueprintDraftRevisionsByOwner[ownerGraphId] ?: 0L
    }

    /**
     * Returns a deep copy so callers cannot alter the shared array.
     */
    @JvmStatic
    fun ownerBlendSpacesForGraph(graphIdText: String?): JsonArray? =
        ownerKey(graphIdText)?.let { key -> blendSpacesByOwner[key]?.deepCopyArray() }

    /**
     * Replaces the owner's shared array and pushes it into every matching session and draft. It
     * returns the first session, in insertion order, that owns blend spaces for that key, or null.
     */
    @JvmStatic
    fun submitOwnerBlendSpacesForGraph(graphIdText: String?, spaces: JsonArray): SparkAnimationGraphBlueprintEditorEntry? {
        val key = ownerKey(graphIdText) ?: return null
        val copy = spaces.deepCopyArray()
        blendSpacesByOwner[key] = copy
        propagateOwnerBlendSpaces(key, copy)
        return sessions.values.firstOrNull { entry ->
            ownsBlendSpaces(entry.graphRole, entry.graphId) && ownerKey(entry.graphId) == key
        }
    }

    @JvmStatic
    fun clearOwnerBlendSpaces(ownerGraphIdText: String?) {
        // Clears only the shared map; blend spaces already copied into sessions and drafts remain.
        ownerKey(ownerGraphIdText)?.let(blendSpacesByOwner::remove)
    }

    @JvmStatic
    fun clearBlueprintDraftsForOwner(ownerGraphIdText: String?) {
        val ownerGraphId = ownerGraphIdText
            ?.let(ResourceLocation::tryParse)
            ?.let(AnimationGraphFileStore::ownerGraphId)
            ?: return
        // The revision is dropped too, so blueprintDraftRevisionForOwner returns 0 afterwards.
        removeBlueprintDrafts(ownerGraphId)
        blueprintDraftRevisionsByOwner.remove(ownerGraphId)
    }

    @JvmStatic
    fun clearBlueprintDraftsForOwnerIfRevision(ownerGraphIdText: String?, expectedRevision: Long): Boolean {
        val ownerGraphId = ownerGraphIdText
            ?.let(ResourceLocation::tryParse)
            ?.let(AnimationGraphFileStore::ownerGraphId)
            ?: return false
        if (blueprintDraftRevisionsByOwner[ownerGraphId] != expectedRevision) return false
        val removed = removeBlueprintDrafts(ownerGraphId)
        blueprintDraftRevisionsByOwner.remove(ownerGraphId)
        return removed
    }

    private fun removeBlueprintDrafts(ownerGraphId: ResourceLocation): Boolean {
        var removed = false
        // removed stays true once any entry matches, because removeIf visits every entry.
        blueprintDraftsByName.entries.removeIf { (_, draft) ->
            val shouldRemove = ResourceLocation.tryParse(draft.graphId)
                ?.let(AnimationGraphFileStore::ownerGraphId) == ownerGraphId
            removed = removed || shouldRemove
            shouldRemove
        }
        return removed
    }

    /**
     * Builds a short text summary, for example "count=2 graphs=a:b,a:c"; an unresolvable owner
     * gives "count=0 graphs=".
     */
    @JvmStatic
    fun blueprintDraftSummaryForOwner(ownerGraphIdText: String?): String {
        val ownerGraphId = ownerGraphIdText
            ?.let(ResourceLocation::tryParse)
            ?.let(AnimationGraphFileStore::ownerGraphId)
            ?: return "count=0 graphs="
        val drafts = blueprintDraftsByName.values.filter { draft ->
            ResourceLocation.tryParse(draft.graphId)?.let(AnimationGraphFileStore::ownerGraphId) == ownerGraphId
        }
        return "count=${drafts.size} graphs=${drafts.joinToString(",") { it.graphId }}"
    }

    /**
     * Any earlier pending return is overwritten.
     */
    @JvmStatic
    @JvmOverloads
    fun expectReturnTo(
        entityId: Int,
        fromBlueprintName: String,
        expectedGraphRole: String,
        nextEditorParent: Screen? = null
    ) {
        pendingReturn = PendingReturn(
            entityId = entityId,
            fromBlueprintName = normalizeBlueprintName(fromBlueprintName),
            expectedGraphRole = normalizeGraphRole(expectedGraphRole),
            nextEditorParent = nextEditorParent
        )
    }

    @JvmStatic
    fun consumeNextEditorParent(blueprintName: String): Screen? =
        nextEditorParentsByBlueprint.remove(normalizeBlueprintName(blueprintName))

    /**
     * Prefers a parent stored by remember. Otherwise it consumes a matching pending return
     * directly, using the same match rule as remember.
     */
    @JvmStatic
    fun consumeNextEditorParent(entityId: Int, blueprintName: String, graphRole: String): Screen? {
        val normalizedName = normalizeBlueprintName(blueprintName)
        consumeNextEditorParent(normalizedName)?.let { return it }
        val normalizedRole = normalizeGraphRole(graphRole)
        val pending = pendingReturn
        return if (
            pending != null &&
            pending.entityId == entityId &&
            pending.expectedGraphRole == normalizedRole &&
            pending.fromBlueprintName != normalizedName
        ) {
            pendingReturn = null
            pending.nextEditorParent
        } else {
            null
        }
    }

    // Names under spark_graphs/ keep (or gain) the .json suffix; other names drop it.
    @JvmStatic
    fun normalizeBlueprintName(raw: String): String {
        // Examples: "foo\bar.JSON" becomes "foo/bar", and "spark_graphs/x" becomes
        // "spark_graphs/x.json".
        val systemBase = "spark_graphs/"
        val trimmed = raw.trim().replace('\\', '/')
        return when {
            trimmed.startsWith(systemBase, ignoreCase = true) -> {
                if (trimmed.endsWith(".json", ignoreCase = true)) trimmed else "$trimmed.json"
            }

            trimmed.endsWith(".json", ignoreCase = true) -> trimmed.dropLast(5)
            else -> trimmed
        }
    }

    /**
     * Any value other than "rigpass", including blank, maps to "animation".
     */
    @JvmStatic
    fun normalizeGraphRole(raw: String): String =
        if (raw.trim().lowercase(Locale.ROOT) == "rigpass") {
            "rigpass"
        } else {
            "animation"
        }

    /**
     * Leaves rigpass configs and configs with unresolvable ids as they are. An owner records its
     * blend spaces, taken from sourceConfig when given, into the shared map without propagating
     * them. A non-owner adopts the shared array if one exists and otherwise keeps its own.
     */
    private fun withSharedBlendSpaces(
        config: JsonObject,
        graphRole: String,
        graphIdText: String?,
        sourceConfig: JsonObject? = null
    ): JsonObject {
        val result = SparkAnimationGraphSidecarConfig.normalize(config)
        if (graphRole != "animation") return result
        val key = ownerKey(graphIdText) ?: return result
        return if (ownsBlendSpaces(graphRole, graphIdText)) {
            val source = sourceConfig?.blendSpacesCopy() ?: result.blendSpacesCopy()
            blendSpacesByOwner[key] = source.deepCopyArray()
            result.withBlendSpaces(source)
        } else {
            val shared = blendSpacesByOwner[key]
            if (shared != null) result.withBlendSpaces(shared) else result
        }
    }

    /**
     * Unlike withSharedBlendSpaces, this also pushes the owner's array into every other session
     * and draft under the same key.
     */
    private fun withSubmittedBlendSpaces(
        config: JsonObject,
        graphRole: String,
        graphIdText: String?
    ): JsonObject {
        val result = SparkAnimationGraphSidecarConfig.normalize(config)
        val key = if (ownsBlendSpaces(graphRole, graphIdText)) ownerKey(graphIdText) else null
        if (key == null) return result
        val source = result.blendSpacesCopy()
        blendSpacesByOwner[key] = source.deepCopyArray()
        propagateOwnerBlendSpaces(key, source)
        return result.withBlendSpaces(source)
    }

    /**
     * Rewrites the config of every animation session and draft under this owner key, including the
     * owner's own. It then re-points the entity index, because its values still refer to the
     * entries that were just replaced.
     */
    private fun propagateOwnerBlendSpaces(key: String, spaces: JsonArray) {
        sessions.entries.forEach { (blueprintName, entry) ->
            if (
                entry.graphRole == "animation" &&
                ownerKey(entry.graphId) == key
            ) {
                sessions[blueprintName] = entry.copy(config = entry.config.withBlendSpaces(spaces))
            }
        }
        blueprintDraftsByName.entries.forEach { (blueprintName, draft) ->
            if (
                draft.graphRole == "animation" &&
                ownerKey(draft.graphId) == key
            ) {
                blueprintDraftsByName[blueprintName] = draft.copy(config = draft.config.withBlendSpaces(spaces))
            }
        }
        animationSessionsByEntity.entries.forEach { (entityId, entry) ->
            val refreshed = sessions[entry.blueprintName] ?: return@forEach
            if (refreshed.graphRole == "animation") {
                animationSessionsByEntity[entityId] = refreshed
            }
        }
    }

    /**
     * Sets blend_spaces to a fresh deep copy each time, so no two configs hold the same array
     * instance.
     */
    private fun JsonObject.withBlendSpaces(spaces: JsonArray): JsonObject {
        val copy = SparkAnimationGraphSidecarConfig.normalize(this)
        copy.add("blend_spaces", spaces.deepCopyArray())
        return copy
    }

    /**
     * A missing or non-array blend_spaces gives an empty array.
     */
    private fun JsonObject.blendSpacesCopy(): JsonArray {
        val element = get("blend_spaces")
        return if (element != null && element.isJsonArray) {
            element.asJsonArray.deepCopyArray()
        } else {
            JsonArray()
        }
    }

    private fun JsonArray.deepCopyArray(): JsonArray = deepCopy().asJsonArray

    /**
     * Null when the text is blank, does not parse, or has no owner graph id.
     */
    private fun ownerKey(graphIdText: String?): String? =
        trimToGraphId(graphIdText)
            ?.let(AnimationGraphFileStore::ownerGraphId)
            ?.toString()

    /**
     * Only animation graphs with a parseable, non-internal id own blend spaces; internal graphs
     * read the owner's shared array.
     */
    private fun ownsBlendSpaces(graphRole: String, graphIdText: String?): Boolean {
        if (graphRole != "animation") return false
        val graphId = trimToGraphId(graphIdText) ?: return false
        return !AnimationGraphFileStore.isInternalGraphId(graphId)
    }

    private fun trimToGraphId(text: String?): ResourceLocation? =
        text?.trim()?.takeIf { it.isNotBlank() }?.let { ResourceLocation.tryParse(it) }

    /**
     * An unsaved blueprint: canonicalized authoring JSON plus the config it was edited with, tied
     * to one graph id and pack.
     */
    data class BlueprintDraft(
        val blueprintName: String,
        val graphId: String,
        val graphRole: String,
        val config: JsonObject,
        val blueprintJson: String,
        val packId: String = "default"
    )

    /**
     * A return expected for one entity: the blueprint it started from, the role the next editor
     * must have, and the screen to use as that editor's parent.
     */
    private data class PendingReturn(
        val entityId: Int,
        val fromBlueprintName: String,
        val expectedGraphRole: String,
        val nextEditorParent: Screen?
    )
}
