/*
 * Moves a pack's legacy animation files out of per-model resource folders into each model's
 * animation folder, and rewrites the references that point to them. migrate first checks whether
 * there is work to do. It then builds an index of animation names from every directory pack.
 * Inside one mutating session it rewrites properties, JSON and NBT files, moves the sources,
 * prunes emptied folders and writes a marker file. Before any file is changed or moved, it is
 * copied into .editor/before-independent-animations if no backup exists yet. The nested helpers
 * share the name index and the planned moves, so all content is rewritten before any file moves.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag

object LocalPackIndependentAnimationMigration {
    /**
     * Returns false without touching anything when the read does not yield true, which happens
     * when the pack has no legacy sources and already carries the marker; otherwise it migrates
     * and returns true. Failures inside the session surface as exceptions, such as an ambiguous
     * animation name or a conflicting target file.
     */
    fun migrate(pack: String): Boolean {
        // The read result is compared with true, so any other result ends here. Leftover sources
        // or a missing marker are each enough to run again.
        if (LocalPackAccess.read(pack) { session ->
                migrateSources(session.packRoot).isNotEmpty() ||
                    !Files.exists(session.packRoot.resolve(".editor/independent-animations-v1"))
            } != true) return false
        // Animation name -> (model collection -> encoded reference), gathered from every directory pack
        val byName = mutableMapOf<String, MutableMap<ModelIndex, String>>()
        // Only directory containers are indexed, and only their files and drafts resource layers.
        LocalPackAccess.listContainers().filter { it.kind == LocalPackContainerKind.DIRECTORY }.forEach { container ->
            LocalPackAccess.read(container.packId) { session ->
                listOf("files/resources", "drafts/resources").map(session.packRoot::resolve).filter(Files::isDirectory).forEach { resources ->
                    Files.walk(resources).use { paths ->
                        paths.filter { Files.isRegularFile(it) && (it.toString().endsWith(".animation.json") || it.toString().endsWith(".bbmodel")) }.forEach { file ->
                            val relative = resources.relativize(file)
                            // Paths need at least namespace/type/path/file below resources.
                            // Shorter paths and paths under a local resource unit are skipped, the
                            // same filter migrateSources applies.
                            if (relative.nameCount < 4 || LocalPackAssetIdentity.isLocalResourceUnit(resources.resolve(relative.getName(0)))) return@forEach
                            // Segments give namespace, type and model path, so
                            // minecraft/entity/zombie/walk.animation.json yields the collection of
                            // ModelIndex("entity", minecraft:zombie).
                            val source = AnimationAssetReference.collection(ModelIndex(relative.getName(1).toString(), net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(), relative.getName(2).toString())))
                            // Files that fail to parse, or whose root is not a JSON object, are
                            // skipped.
                            val root = runCatching { JsonParser.parseString(Files.readString(file)).asJsonObject }.getOrNull() ?: return@forEach
                            val animations = root["animations"]
                            // Names come from the keys when animations is an object, or from each
                            // element's name field when it is an array; elements without a name
                            // are dropped.
                            val names = when {
                                animations?.isJsonObject == true -> animations.asJsonObject.keySet().toList()
                                animations?.isJsonArray == true -> animations.asJsonArray.mapNotNull { it.asJsonObject["name"]?.asString }
                                else -> emptyList()
                            }
                            names.forEach { name ->
                                val encoded = if (file.toString().endsWith(".bbmodel")) file.fileName.toString().removeSuffix(".bbmodel") + "." + name
                                else AnimationAssetNaming.qualify(file.fileName.toString(), name)
                                // The same encoded name found in several collections keeps one
                                // entry per collection; a repeat within one collection overwrites
                                // the earlier entry.
                                byName.getOrPut(encoded) { linkedMapOf() }[source] = AnimationAssetReference.encode(source, encoded)
                            }
                        }
                    }
                }
            }
        }
        LocalPackAccess.mutateExistingSession(pack) { session ->
            val sources = migrateSources(session.packRoot)
            // Backups mirror the file's path relative to the pack root. An existing backup is
            // never overwritten, so it keeps the earliest saved content.
            val backupRoot = session.packRoot.resolve(".editor/before-independent-animations")
            fun preserve(file: Path) {
                val backup = backupRoot.resolve(session.packRoot.relativize(file))
                if (!Files.exists(backup)) { Files.createDirectories(backup.parent); Files.copy(file, backup) }
            }
            // Target location of each legacy animation file under its model's animation folder
            val moves = sources.associateWith { file ->
                val relative = session.packRoot.relativize(file)
                val source = sourceOf(session, file)
                val collection = AnimationAssetReference.collection(source)
                // Everything after the model path is kept and the layer stays the same:
                // files/resources/ns/entity/zombie/a/walk.animation.json lands in
                // files/resources/<collection namespace>/animation/<collection
                // path>/a/walk.animation.json.
                session.packRoot.resolve(relative.getName(0)).resolve("resources/${collection.location.namespace}/animation/${collection.location.path}").resolve(relative.subpath(5, relative.nameCount))
            }
            // Values under these keys are treated as animation names, as are values under a value
            // key nested inside such a position.
            val animationKeys = setOf("animationName", "animation_name", "clipName", "clip_name", "animation")
            fun migrateNative(value: String): String {
                // A value that parses as neither a model index nor a resource location is returned
                // unchanged; a bare location is read as an entity model.
                val parsed = ModelIndex.parse(value) ?: net.minecraft.resources.ResourceLocation.tryParse(value)?.let { ModelIndex("entity", it) } ?: return value
                return when {
                    // Both player model forms map to the animated player index, in full bracketed
                    // form when the input started with '[' and as a bare location otherwise.
                    ModelDefaultHumanoid.isAnimatedPlayer(parsed) || ModelDefaultHumanoid.isPlayerDefaultModel(parsed) ->
                        if (value.startsWith('[')) ModelDefaultHumanoid.animatedPlayerIndex.toString() else ModelDefaultHumanoid.animatedPlayerIndex.location.toString()
                    else -> value
                }
            }
            // A model object with both id and type wins. Otherwise the first listed string field
            // that parses becomes the context, or null when none does.
            fun modelOf(obj: JsonObject): ModelIndex? {
                val binding = obj["model"]?.takeIf(JsonElement::isJsonObject)?.asJsonObject
                if (binding != null && binding.has("id") && binding.has("type")) {
                    return ModelIndex.parse("[${binding["type"].asString}]${binding["id"].asString}")
                }
                return listOf("sourceModelIndex", "source_model_index", "model_index", "skeleton_id", "sourceModelPath", "source_model_path").firstNotNullOfOrNull { key ->
                    val value = obj[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: return@firstNotNullOfOrNull null
                    ModelIndex.parse(value) ?: net.minecraft.resources.ResourceLocation.tryParse(value)?.let { ModelIndex("entity", it) }
                }
            }
            // Existing references are kept as they are. Animation names resolve through the index,
            // and only the remaining strings get player-model and moved-path rewriting.
            fun rewrite(value: String, context: ModelIndex?, animation: Boolean = false): String {
                if (AnimationAssetReference.parse(value) != null) return value
                // The index is consulted only in animation positions; elsewhere a string equal to
                // an animation name falls through to the path rewriting below.
                byName[value]?.takeIf { animation }?.let { matches ->
                    val scoped = context?.let {
                        ModelIndex.parse(LocalPackAssetIdentity.assetId(pack, it.toString()))?.let(AnimationAssetReference::collection)
                    }
                    // These are the matches owned by this pack; a collection with no owner counts
                    // as belonging to the pack named default.
                    val local = matches.filterKeys { (LocalPackAssetIdentity.owner(it.toString()) ?: "default") == pack }
                    // Resolution tries the collection scoped through this pack's asset identity,
                    // then the context's own collection, then a lone local match, then a lone
                    // match overall. With several candidates and no usable context, the error
                    // aborts the migration.
                    return scoped?.let(matches::get) ?: context?.let { matches[AnimationAssetReference.collection(it)] } ?: local.values.singleOrNull() ?: matches.values.singleOrNull()
                        ?: error("Ambiguous animation '$value'; model context is required before migration")
                }
                var next = migrateNative(value)
                // Each move is replaced in three spellings: the native path, the slash-separated
                // path, and the @root/ form relative to LocalPackRoots.root().
                moves.forEach { (old, current) ->
                    next = next.replace(old.toString(), current.toString())
                        .replace(old.toString().replace('\\', '/'), current.toString().replace('\\', '/'))
                        .replace("@root/${LocalPackRoots.root().relativize(old).toString().replace('\\', '/')}", "@root/${LocalPackRoots.root().relativize(current).toString().replace('\\', '/')}")
                }
                return next
            }
            // The tree is rebuilt rather than edited in place, so the caller can compare the
            // result with the parsed original.
            fun visit(value: JsonElement, context: ModelIndex?, animation: Boolean = false): JsonElement = when {
                value.isJsonPrimitive && value.asJsonPrimitive.isString -> JsonPrimitive(rewrite(value.asString, context, animation))
                value.isJsonArray -> JsonArray().also { array -> value.asJsonArray.forEach { array.add(visit(it, context, animation)) } }
                value.isJsonObject -> value.asJsonObject.let { obj ->
                    val current = modelOf(obj) ?: obj["metadata"]?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let(::modelOf) ?: context
                    // A child counts as an animation position when its key is in animationKeys, or
                    // when its key is value inside an animation position, as in
                    // {"animation":{"value":"walk"}}.
                    JsonObject().also { copy -> obj.entrySet().forEach { copy.add(it.key, visit(it.value, current, animationKeys.contains(it.key) || (animation && it.key == "value"))) } }
                }
                else -> value.deepCopy()
            }
            // The NBT counterpart of visit passes no model context, so names resolve only through
            // the ownership and single-match rules.
            fun update(tag: Tag, animation: Boolean = false): Tag = when (tag) {
                is StringTag -> StringTag.valueOf(rewrite(tag.asString, null, animation))
                is CompoundTag -> tag.copy().also { copy -> tag.allKeys.forEach { key -> copy.put(key, update(requireNotNull(tag[key]), animationKeys.contains(key) || (animation && key == "value"))) } }
                is net.minecraft.nbt.ListTag -> net.minecraft.nbt.ListTag().also { copy -> tag.forEach { copy.add(update(it, animation)) } }
                else -> tag.copy()
            }
            // Candidate files come from the files folder, the session's drafts and operations
            // roots, the generated blueprint folder, and player_preset.json.
            val files = listOf(session.packRoot.resolve("files"), session.draftsRoot, session.operationsRoot, session.packRoot.resolve(".editor/generated-animation-blueprints"))
                .filter(Files::isDirectory)
                .flatMap { root -> Files.walk(root).use { paths -> paths.filter(Files::isRegularFile).toList() } } +
                listOf(session.packRoot.resolve("player_preset.json")).filter(Files::isRegularFile)
            // Files that are about to move are not rewritten, except .properties files, which are
            // updated in place before they move.
            files.filterNot { moves.containsKey(it) && !it.toString().endsWith(".properties") }.forEach { file ->
                when (file.fileName.toString().substringAfterLast('.')) {
                    "properties" -> {
                        val properties = Properties()
                        Files.newInputStream(file).use(properties::load)
                        var changed = false
                        properties.stringPropertyNames().forEach { key ->
                            val old = properties.getProperty(key)
                            // Properties files carry no model context, and only animationKeys
                            // entries count as animation names.
                            val next = rewrite(old, null, key in animationKeys)
                            if (old != next) { properties.setProperty(key, next); changed = true }
                        }
                        if (changed) { preserve(file); Files.newOutputStream(file).use { properties.store(it, null) } }
                    }
                    "json", "meta" -> {
                        val before = JsonParser.parseString(Files.readString(file))
                        val manifest = file.parent.resolve("manifest.json")
                        // A manifest.json beside the file supplies the starting model context for
                        // its contents.
                        val model = if (Files.isRegularFile(manifest)) modelOf(JsonParser.parseString(Files.readString(manifest)).asJsonObject) else null
                        val after = visit(before, model)
                        // The result is compared by JsonElement equality, so a file is written
                        // only when some string changed; the output is compact JSON.
                        if (before != after) { preserve(file); Files.writeString(file, after.toString()) }
                    }
                    "nbt" -> {
                        val before = Files.newInputStream(file).use { NbtIo.readCompressed(it, NbtAccounter.unlimitedHeap()) }
                        val after = update(before)
                        // The cast holds because update returns a copy of the CompoundTag it
                        // receives.
                        if (before != after) { preserve(file); Files.newOutputStream(file).use { out -> NbtIo.writeCompressed(after as CompoundTag, out) } }
                    }
                }
            }
            // Moves run after every content rewrite, so the paths in moves still name the old
            // files while rewriting.
            moves.forEach { (old, current) ->
                preserve(old)
                if (Files.exists(current)) {
                    // An existing target is accepted only when it is byte-identical to the source,
                    // which is then deleted; any difference throws.
                    check(Files.mismatch(old, current) == -1L) { "Animation migration conflict: $current" }
                    Files.delete(old)
                } else {
                    Files.createDirectories(current.parent)
                    Files.move(old, current)
                }
            }
            // Remove directories left empty by the moves, up to the pack root
            sources.map(Path::getParent).distinct().forEach { parent ->
                var cursor = parent
                // Climbs from each source's folder toward the pack root, deleting folders that
                // exist and are empty, and stops at the first non-empty one.
                while (cursor != session.packRoot && Files.isDirectory(cursor) && Files.list(cursor).use { !it.findAny().isPresent }) { Files.delete(cursor); cursor = cursor.parent }
            }
            Files.createDirectories(session.packRoot.resolve(".editor"))
            // The marker is written last, so a run that throws earlier in the session does not
            // write it.
            Files.writeString(session.packRoot.resolve(".editor/independent-animations-v1"), "1\n")
        }
        return true
    }

    /**
     * Finds legacy animation files in the files, drafts and operations layers whose type folder is
     * not already animation. Operation properties wrapping such a file count too, e.g.
     * walk.animation.json.operation.properties.
     */
    private fun migrateSources(root: Path): List<Path> = listOf("files", "drafts", "operations").flatMap { layer ->
        val resources = root.resolve("$layer/resources")
        if (!Files.isDirectory(resources)) emptyList()
        else Files.walk(resources).use { paths ->
            paths.filter { file ->
                Files.isRegularFile(file) &&
                    resources.relativize(file).let { it.nameCount >= 4 && !LocalPackAssetIdentity.isLocalResourceUnit(resources.resolve(it.getName(0))) && it.getName(1).toString() != "animation" } &&
                    file.fileName.toString().removeSuffix(".operation.properties").let { it.endsWith(".animation.json") || it.endsWith(".animation.json.meta") || it.endsWith(".bbmodel") }
            }.toList()
        }
    }

    /**
     * Reads the path relative to the pack root as layer/resources/namespace/type/path/..., which
     * matches every file migrateSources returns.
     */
    private fun sourceOf(session: LocalPackSession, file: Path): ModelIndex {
        val relative = session.packRoot.relativize(file)
        return ModelIndex(relative.getName(3).toString(), net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(relative.getName(2).toString(), relative.getName(4).toString()))
    }
}
