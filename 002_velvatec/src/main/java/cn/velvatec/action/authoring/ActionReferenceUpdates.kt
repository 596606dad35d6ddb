/*
 * Renames action ids wherever other JSON files across every local pack refer to them, given the
 * pack that owns the actions and a map from old id to new id. rewrite first scans the official and
 * draft roots of four boards in every pack and records an Edit holding each changed file's
 * original and rewritten bytes. It then writes the edits pack by pack, checking each file is still
 * unchanged since the scan. If any write fails, the files already written are restored through
 * Changes.rollback. rewriteJson walks each JSON tree, and replace swaps an id only where the
 * paired pack field names the target pack.
 */
package cn.velvatec.action.authoring

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation

/** Rewrites authored-action references across all local packs. */
object ActionReferenceUpdates {
    /**
     * Rewritten files are serialized with this instance, so a changed file comes back
     * pretty-printed rather than in its original layout, and HTML escaping is off so characters
     * such as < and = stay literal.
     */
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    private val boards = listOf(
        LocalStorageBoard.ACTION,
        LocalStorageBoard.STATE_TREE,
        LocalStorageBoard.ANIMATION_GRAPH,
        LocalStorageBoard.INPUT_MAPPING,
    )

    /**
     * Summarizes one batch of edits and can restore their original bytes later.
     */
    class Changes internal constructor(private val edits: List<Edit>) {
        // Filled only from animation-graph edits whose folder holds a manifest.json with a
        // parseable string graph_id.
        val graphs: Set<ResourceLocation> = edits.mapNotNull(Edit::graphId).toSet()
        val routePacks: Set<String> = edits.filter { it.board == LocalStorageBoard.INPUT_MAPPING }.map(Edit::pack).toSet()
        val changedBoards: Set<LocalStorageBoard> = edits.map(Edit::board).toSet()

        fun rollback(excludingPack: String? = null) {
            var failure: Throwable? = null
            // Packs keep the order of their first edit and are undone last-first. Each pack is
            // restored in its own runCatching, so one failing pack does not stop the rest.
            edits.filter { it.pack != excludingPack }.groupBy(Edit::pack).entries.toList().asReversed().forEach { (pack, packEdits) ->
                runCatching {
                    // Restore each edited file's original bytes, packs in reverse order.
                    LocalPackAccess.mutate(pack) { packEdits.forEach { Files.write(it.file, it.before) } }
                }.onFailure { failure = failure?.apply { addSuppressed(it) } ?: it }
            }
            // The first failure is thrown, with any later ones attached as suppressed exceptions.
            failure?.let { throw it }
        }
    }

    internal data class Edit(
        val pack: String,
        val board: LocalStorageBoard,
        val file: Path,
        val before: ByteArray,
        val after: ByteArray,
        val graphId: ResourceLocation?,
    )

    /**
     * packId is the pack that owns the renamed actions. The returned Changes covers edits in every
     * pack, not only that one.
     */
    fun rewrite(packId: String, mapping: Map<String, String>): Changes {
        val safePack = LocalPackRoots.safePackId(packId)
        /**
         * Identity entries are dropped, for example {"a":"a","b":"c"} becomes {"b":"c"}.
         */
        val replacements = mapping.filterKeys { it != mapping[it] }
        if (replacements.isEmpty()) return Changes(emptyList())
        // Every pack is scanned before the first write, so a malformed file fails the whole batch.
        val edits = LocalPackIndex.listPackIds().flatMap { pack ->
            LocalPackAccess.read(pack) {
                // A null result from read adds no edits for that pack.
                boards.flatMap { board ->
                    listOf(LocalPackLayout.officialRoot(pack, board), LocalPackLayout.draftRoot(pack, board))
                        .flatMap { scan(pack, board, it, safePack, replacements) }
                }
            }.orEmpty()
        }
        /**
         * Records the edits that have reached the write step, so the catch block restores exactly
         * those.
         */
        val written = mutableListOf<Edit>()
        try {
            edits.groupBy(Edit::pack).forEach { (pack, packEdits) ->
                LocalPackAccess.mutate(pack) {
                    packEdits.forEach { edit ->
                        // Refuse to overwrite a file that changed since it was scanned.
                        if (!Files.readAllBytes(edit.file).contentEquals(edit.before)) {
                            throw IllegalStateException("Action reference changed concurrently: ${edit.file}")
                        }
                        // Added before the write, so a write that fails partway still has its file
                        // restored.
                        written += edit
                        Files.write(edit.file, edit.after)
                    }
                }
            }
        } catch (failure: Throwable) {
            // Undo the files already written before rethrowing.
            runCatching { Changes(written).rollback() }.onFailure(failure::addSuppressed)
            throw failure
        }
        return Changes(edits)
    }

    /** Returns the edits for changed files under [root] without writing them. */
    private fun scan(
        pack: String,
        board: LocalStorageBoard,
        root: Path,
        target: String,
        mapping: Map<String, String>,
    ): List<Edit> {
        // A board without this root adds no edits.
        if (!Files.isDirectory(root)) return emptyList()
        // use closes the directory stream even when parsing throws.
        return Files.walk(root).use { stream ->
            stream
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json") }
                .filter { board != LocalStorageBoard.INPUT_MAPPING || it.fileName.toString() == "action_routes.json" }
                .map { file ->
                    val before = Files.readAllBytes(file)
                    // Malformed JSON throws here and ends the whole rewrite before anything is
                    // written.
                    val json = JsonParser.parseString(String(before, Charsets.UTF_8))
                    // Route-row matching is enabled only for input-mapping files. Unchanged files
                    // produce null and are filtered out below.
                    if (!rewriteJson(json, target, mapping, board == LocalStorageBoard.INPUT_MAPPING)) null
                    else {
                        val manifest = file.parent.resolve("manifest.json")
                        val graphId = if (board != LocalStorageBoard.ANIMATION_GRAPH || !Files.isRegularFile(manifest)) null
                            else JsonParser.parseString(Files.readString(manifest)).asJsonObject.string("graph_id")?.let(ResourceLocation::tryParse)
                        Edit(pack, board, file, before, gson.toJson(json).toByteArray(Charsets.UTF_8), graphId)
                    }
                }
                .toList()
                .filterNotNull()
        }
    }

    /**
     * Mutates element in place and returns true if any id was replaced. The recursive call is
     * placed before || so that it is never short-circuited.
     */
    internal fun rewriteJson(element: JsonElement, pack: String, mapping: Map<String, String>, routes: Boolean = false): Boolean {
        var changed = false
        when {
            element.isJsonArray -> element.asJsonArray.forEach { changed = rewriteJson(it, pack, mapping, routes) || changed }
            element.isJsonObject -> {
                val object_ = element.asJsonObject
                // Route rows with a target action are always matched; other nodes only when they target an action.
                if (routes && object_.has("targetAction")) changed = replace(object_, "targetPack", "targetAction", pack, mapping) || changed
                else if (object_.string("routeTarget") in listOf("action", "external_section")) {
                    changed = replace(object_, "targetPack", "targetAction", pack, mapping) || changed
                }

                // Falls back to defId when there is no string type.
                val type = object_.string("type") ?: object_.string("defId")
                val skillNode = type in listOf("dbe_npc:activate_skill", "dbe_npc:cancel_skill", "dbe_npc:grant_skill", "dbe_npc:remove_skill", "dbe_npc:query_skill")
                if (skillNode || type == "dbe_npc:play_action" || type == "sparkcore:action_section_jump") {
                    for (fields in listOf("inputs", "default_params", "defaultParams", "inputValues", "input_values", "parameters", "params")) {
                        // A parameter block without a pack field refers to the `default` pack.
                        val parameters = object_.get(fields)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                        // When neither key exists, "packId" is used; it is absent, so replace
                        // treats the block as belonging to the default pack.
                        val packKey = if (parameters.has("pack_id")) "pack_id" else "packId"
                        val actionKeys = when {
                            skillNode -> listOf("skill_id", "skillId")
                            else -> listOf("action_id", "actionId")
                        }
                        actionKeys.forEach { changed = replace(parameters, packKey, it, pack, mapping) || changed }
                    }
                }

                // A payload class string holding typed-field JSON is parsed, rewritten and stored back.
                object_.string("payloadClass")?.takeIf { object_.has("typedFields") }?.let { payload ->
                    val parsed = runCatching { JsonParser.parseString(payload) }.getOrNull()
                    // The nested payload is rewritten without route matching.
                    if (parsed != null && rewriteJson(parsed, pack, mapping)) {
                        object_.addProperty("payloadClass", gson.toJson(parsed))
                        changed = true
                    }
                }

                // Recurse into every child value.
                object_.entrySet().toList().forEach { (_, field) ->
                    changed = rewriteJson(field, pack, mapping, routes) || changed
                }
            }
        }
        return changed
    }

    private fun replace(
        parameters: JsonObject,
        packKey: String,
        actionKey: String,
        pack: String,
        mapping: Map<String, String>,
    ): Boolean {
        // A missing pack field means "default". A present field that is not a string literal
        // blocks the replacement. For example, {"targetAction":"old"} matches only when pack is
        // "default".
        val parameterPack = parameters[packKey]?.let { it.literal() ?: return false } ?: "default"
        if (parameterPack.ifBlank { "default" } != pack) return false
        val current = parameters[actionKey] ?: return false
        // Only ids that are keys in the mapping are replaced. Any other id leaves the object
        // untouched.
        val next = current.literal()?.let(mapping::get) ?: return false
        // A wrapped value such as {"type":"value","value":"old"} keeps its wrapper, and only its
        // value field is changed.
        if (current.isJsonObject) current.asJsonObject.addProperty("value", next)
        else parameters.addProperty(actionKey, next)
        return true
    }

    /**
     * Reads a plain JSON string, or the value field of an object whose type is "value". Any other
     * shape yields null.
     */
    private fun JsonElement.literal(): String? = when {
        isJsonPrimitive && asJsonPrimitive.isString -> asString
        isJsonObject && asJsonObject.string("type") == "value" -> asJsonObject.string("value")
        else -> null
    }

    /**
     * Returns null when the key is missing or its value is not a JSON string.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
}
