/*
 * Gives every namespace in a local pack a prefix built from the pack id, then edits and moves the
 * pack's files to match. `plan` scans resources, state trees, animation blueprint manifests and
 * the `others` groups, and builds a map from old ids and path fragments to the prefixed forms.
 * `rewriter` turns that map into one regex replacement and also retargets pack id fields in JSON.
 * `normalizeContent` applies the rewriter to NBT and text files, checks for conflicts, then moves
 * namespace folders. `normalize` checks under a read session whether a migration is needed, runs
 * `normalizeSession` in a mutating session if so, and always runs the two follow-up migrations.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.state_tree.StateTreeFileStore
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.resources.ResourceLocation
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path

object LocalPackAssetIdentity {
    /**
     * Anchored at the start, so `namespace` strips a prefix that is already there before adding
     * the new one; re-prefixing for the same pack yields the same result, and another pack's
     * prefix is replaced.
     */
    private val scopePrefix = Regex("^pack_[0-9a-f]+__")

    /**
     * Each UTF-8 byte of the safe pack id becomes two lowercase hex digits; if the safe id were
     * "ab", bytes 0x61 0x62 turn namespace "mod" into "pack_6162__mod". The "default" pack gets
     * the bare namespace, so any existing prefix is removed.
     */
    fun namespace(pack: String, namespace: String): String {
        val local = namespace.replace(scopePrefix, "")
        if (pack == "default") {
            return local
        }
        // 以十六进制编码的包 ID 作为命名空间前缀
        val encoded = LocalPackRoots.safePackId(pack).toByteArray(Charsets.UTF_8)
            .joinToString("") { value -> "%02x".format(value) }
        return "pack_${encoded}__$local"
    }

    /**
     * Only the namespace is rescoped; the path is kept as is.
     */
    fun graphId(pack: String, id: ResourceLocation): ResourceLocation =
        ResourceLocation.fromNamespaceAndPath(namespace(pack, id.namespace), id.path)

    fun label(pack: String, name: String): String = "[$pack] $name"

    /**
     * The prefix may open the string or follow a closing ']' of a label. Its hex pairs are decoded
     * back to UTF-8, so "pack_6162__mod:x" gives "ab". Returns null when there is no prefix or
     * when decoding throws.
     */
    fun owner(id: String): String? =
        Regex("(?:^|])pack_([0-9a-f]+)__").find(id)?.groupValues?.get(1)
            ?.let { encoded ->
                runCatching {
                    encoded.chunked(2).map { pair -> pair.toInt(16).toByte() }.toByteArray()
                        .toString(Charsets.UTF_8)
                }.getOrNull()
            }

    /**
     * Unlike `scopePrefix`, this removes every prefix anywhere in the string, not just a leading
     * one.
     */
    fun display(id: String): String =
        id.replace(Regex("pack_[0-9a-f]+__"), "")

    /**
     * A blank `preferred` falls back to `id`.
     */
    fun displayLabel(id: String, preferred: String = id): String {
        val candidate = preferred.ifBlank { id }
        // When the candidate is the id itself or carries a prefix, it is reduced to its last
        // segment. For "pack_6162__mod:models/foo", `display` gives "mod:models/foo"; with no ']'
        // `substringAfter` keeps it all, and the '/' and ':' cuts leave "foo". Any other preferred
        // text is used verbatim.
        val body = if (candidate == id || owner(candidate) != null) {
            display(candidate).substringAfter(']').substringAfterLast('/').substringAfterLast(':')
        } else {
            candidate
        }
        // The pack tag comes from `id`, not from the preferred text, so "[ab] foo" appears only
        // when the id has a non-default owner.
        val pack = owner(id)
        return if (pack != null && pack != "default") label(pack, body) else body
    }

    /**
     * Keeps an optional leading "[label]" and a trailing "::suffix" and rescopes only the id
     * between them. For example, "[animation]mod:walk::loop" becomes
     * "[animation]pack_…__mod:walk::loop".
     */
    fun assetId(pack: String, id: String): String {
        val prefix = id.takeIf { it.startsWith('[') && it.indexOf(']') > 0 }
            ?.substringBefore(']')?.plus(']').orEmpty()
        val suffix = id.substringAfter("::", "")
            .let { value -> if (value.isEmpty()) "" else "::$value" }
        val raw = id.removePrefix(prefix).substringBefore("::")
        val resource = ResourceLocation.tryParse(raw) ?: return id
        // `tryParse` accepts a bare path by giving it a default namespace, so ids written without
        // a colon are returned untouched instead of gaining a namespace.
        if (!raw.contains(':')) {
            return id
        }
        val namespace = namespace(pack, resource.namespace)
        return "$prefix${ResourceLocation.fromNamespaceAndPath(namespace, resource.path)}$suffix"
    }

    /**
     * The returned function first swaps every planned identifier and then rewrites pack id fields,
     * using the pack id read from the source root's manifest.
     */
    internal fun rewriter(pack: String, sourceRoot: Path): (String) -> String {
        val mapping = plan(pack, sourceRoot)
        val sourcePack = LocalPackInfoCodec.read(sourceRoot)?.id
        if (mapping.isEmpty()) {
            return { text -> rewritePackFields(text, sourcePack, pack) }
        }
        // 较长的标识优先匹配
        val replacements = mapping.keys.sortedByDescending { it.length }
        // The lookarounds stop a key from matching inside a longer token made of letters, digits,
        // '_', '.' or '-'. Since ':' and '/' are outside that set, keys like "mod/models/foo"
        // still match inside longer paths.
        val pattern = Regex(
            "(?<![a-zA-Z0-9_.-])(?:${replacements.joinToString("|") { Regex.escape(it) }})(?![a-zA-Z0-9_.-])"
        )
        return { text -> rewritePackFields(pattern.replace(text) { result -> mapping.getValue(result.value) }, sourcePack, pack) }
    }

    /**
     * Only text that starts with '{' is parsed as JSON. Text that fails to parse is returned as
     * is. The re-serialized tree replaces the text only when `visit` changed something, so
     * formatting is otherwise preserved.
     */
    private fun rewritePackFields(text: String, source: String?, target: String): String {
        if (source == null || source == target || !text.trimStart().startsWith('{')) {
            return text
        }
        val root = runCatching { JsonParser.parseString(text) }.getOrElse { return text }
        return if (visit(source, target, root)) root.toString() else text
    }

    /**
     * A migration is needed when the plan has any change or the manifest id differs from `pack`,
     * which includes a missing manifest. A null from `read` counts as no migration. The player and
     * animation migrations run in every case.
     */
    fun normalize(pack: String) {
        val needsAssetMigration = LocalPackAccess.read(pack) { session ->
            plan(pack, session.packRoot).isNotEmpty() ||
                LocalPackInfoCodec.read(session)?.id != pack
        } ?: false
        if (needsAssetMigration) {
            LocalPackAccess.mutateExistingSession(pack) { session -> normalizeSession(pack, session) }
        }
        LocalPackNativePlayerMigration.migrate(pack)
        LocalPackIndependentAnimationMigration.migrate(pack)
    }

    /**
     * The rewriter's map is built from `root` only, and the same map is applied to the extra
     * roots, such as drafts and operations.
     */
    internal fun normalizeContent(pack: String, root: Path, extraRoots: List<Path> = emptyList()) {
        val rewrite = rewriter(pack, root)
        val roots = (listOf(root.resolve("files")) + extraRoots).distinct().filter(Files::isDirectory)
        // Folder moves are collected before any file is edited or moved, so they reflect the
        // original layout.
        val movedEntries = roots.flatMap { baseFiles ->
            val resources = baseFiles.resolve("resources")
            val particles = baseFiles.resolve("others").resolve("particles")
            val sounds = baseFiles.resolve("others").resolve("sounds")
            val abilities = baseFiles.resolve("others").resolve("ability")
            val equipments = baseFiles.resolve("others").resolve("equipment_bindings")
            val iKLinks = baseFiles.resolve("others").resolve("ik_constraints")
            namespaceMoves(pack, resources) +
                stateTreeMoves(pack, baseFiles.resolve("state_tree")) +
                namespaceMoves(pack, particles) +
                namespaceMoves(pack, sounds) +
                namespaceMoves(pack, abilities) +
                namespaceMoves(pack, equipments) +
                namespaceMoves(pack, iKLinks)
        }
        // `player_preset.json` sits outside `files` but is rewritten along with the other files.
        val textEntries = roots.flatMap { baseFiles ->
            Files.walk(baseFiles).use { paths ->
                paths
                    .filter { Files.isRegularFile(it) }
                    .toList()
            }
        } + listOf(root.resolve("player_preset.json")).filter(Files::isRegularFile)
        textEntries.distinct().forEach { file ->
            when (file.fileName.toString().substringAfterLast('.').lowercase()) {
                "nbt" -> {
                    val original = Files.readAllBytes(file)
                    // Compressed NBT is read with no size limit.
                    val tag = NbtIo.readCompressed(ByteArrayInputStream(original), NbtAccounter.unlimitedHeap())
                    // A compound input always comes back as a rebuilt compound, so the cast holds
                    // for the root tag.
                    val replaced = replaceTag(rewrite, tag) as CompoundTag
                    // Tag equality compares content, so a file is written back only when some
                    // string actually changed.
                    if (replaced != tag) {
                        val output = ByteArrayOutputStream()
                        NbtIo.writeCompressed(replaced, output)
                        Files.write(file, output.toByteArray())
                    }
                }

                "xml", "json", "meta", "scxml" -> {
                    val original = Files.readString(file)
                    val replaced = rewrite(original)
                    if (replaced != original) {
                        Files.writeString(file, replaced)
                    }
                }
            }
        }
        // Each folder move is expanded into one pair for every entry beneath it, the folder itself
        // included, with the same relative path under the target.
        val movePlan = movedEntries.flatMap { (source, target) ->
            Files.walk(source).use { paths -> paths.map { current -> Pair(current, target.resolve(source.relativize(current))) }.toList() }
        }
        // Pairs are grouped by target, and any file already at the target joins the group. Every
        // member must be a folder, or a regular file byte-identical to the first (`mismatch`
        // returns -1), before anything moves.
        movePlan.groupBy(Pair<Path, Path>::second).forEach { (target, pairs) ->
            val sources = pairs.map(Pair<Path, Path>::first) + listOfNotNull(target.takeIf(Files::exists))
            val first = sources.first()
            val identical = sources.all { source ->
                if (Files.isDirectory(first)) {
                    Files.isDirectory(source)
                } else {
                    Files.isRegularFile(source) && Files.mismatch(first, source) == -1L
                }
            }
            // A conflict throws `IllegalArgumentException` before any file is moved, so the
            // folders stay as they were; the text rewrites above have already been written.
            require(identical) { "目标包资产文件内容冲突，未覆盖：$target" }
        }
        // `Files.walk` lists a folder before its children, so target folders exist before the
        // files are moved into them.
        movePlan.forEach { (source, target) ->
            if (Files.isDirectory(source)) {
                Files.createDirectories(target)
            } else if (Files.exists(target)) {
                // 目标已存在且内容已校验一致，删除重复的源文件
                Files.delete(source)
            } else {
                Files.createDirectories(target.parent)
                Files.move(source, target)
            }
        }
        // Source folders should now be empty and are deleted deepest first, so each is empty when
        // its turn comes.
        movePlan.map(Pair<Path, Path>::first).filter(Files::isDirectory).sortedByDescending { it.nameCount }.forEach(Files::delete)
    }

    /**
     * Besides prefixing the folders under `namespaces`, a non-default pack moves every other
     * top-level entry into `namespaces/<prefixed dbe_npc>/`.
     */
    private fun stateTreeMoves(pack: String, root: Path): List<Pair<Path, Path>> {
        if (!Files.isDirectory(root)) return emptyList()
        val moves = namespaceMoves(pack, root.resolve("namespaces")).toMutableList()
        val target = namespace(pack, "dbe_npc")
        // Only the default pack leaves `dbe_npc` unchanged, and then loose entries stay where they
        // are.
        if (target == "dbe_npc") return moves
        Files.list(root).use { children ->
            children.filter { it.fileName.toString() != "namespaces" }.forEach {
                moves += it to root.resolve("namespaces").resolve(target).resolve(it.fileName)
            }
        }
        return moves
    }

    /**
     * Looks only at direct subfolders. Under a folder named "resources", subfolders that look like
     * local resource units are skipped. Pairs whose name does not change are dropped.
     */
    private fun namespaceMoves(pack: String, root: Path): List<Pair<Path, Path>> {
        if (!Files.isDirectory(root)) {
            return emptyList()
        }
        return Files.list(root).use { items ->
            items
                .filter { Files.isDirectory(it) }
                .filter { !(root.fileName.toString() == "resources" && isLocalResourceUnit(it)) }
                .map { it to it.resolveSibling(namespace(pack, it.fileName.toString())) }
                .filter { (source, target) -> source != target }
                .toList()
        }
    }

    /**
     * True for a folder named "animations" or one that directly holds a file with one of these
     * model, animation or texture names; files in nested folders are not checked.
     */
    internal fun isLocalResourceUnit(root: Path): Boolean =
        root.fileName.toString().equals("animations", ignoreCase = true) ||
        Files.list(root).use { files ->
            files.anyMatch { file ->
                Files.isRegularFile(file) && run {
                    val name = file.fileName.toString()
                    name.endsWith(".animation.json", true) ||
                        name.endsWith(".bbmodel", true) ||
                        name.equals("${root.fileName}.json", true) ||
                        name.endsWith(".geo.json", true) ||
                        name.endsWith(".texture", true) ||
                        name.endsWith(".texture.png", true) ||
                        name.equals("model.json", true) ||
                        name.equals("default.json", true) ||
                        name.endsWith(".png", true)
                }
            }
        }

    /**
     * `mapping` holds exact text to replace. `owned` maps each unprefixed id the pack defines to
     * its prefixed form, and the reference scan at the end uses it.
     */
    private fun plan(pack: String, root: Path): Map<String, String> {
        val mapping = linkedMapOf<String, String>()
        val owned = linkedMapOf<String, String>()
        val resources = root.resolve("files/resources")
        if (Files.isDirectory(resources)) {
            Files.walk(resources).use { paths ->
                paths.filter { Files.isRegularFile(it) }.forEach { file ->
                    val parts = resources.relativize(file).map(Path::toString)
                    // For resources/mod/models/foo/foo.geo.json the parts are [mod, models, foo,
                    // foo.geo.json], giving id "mod:foo" and the path fragment "mod/models/foo" →
                    // "pack_…__mod/models/foo".
                    if (parts.size >= 4) {
                        val localUnit = resources.resolve(parts[0])
                        if (!isLocalResourceUnit(localUnit)) {
                            planAdd(pack, owned, mapping, "${parts[0]}:${parts[2]}")
                            val namespace = namespace(pack, parts[0])
                            if (namespace != parts[0]) mapping[parts.take(3).joinToString("/")] = listOf(namespace).plus(parts.drop(1).take(2)).joinToString("/")
                            // A file such as resources/mod/x/foo/type/bar.json also defines the id
                            // "mod:bar".
                            if (parts.size == 5 && parts[3] == "type" && parts[4].endsWith(".json")) {
                                planAdd(pack, owned, mapping, "${parts[0]}:${parts[4].removeSuffix(".json")}")
                            }
                        }
                    }
                }
            }
        }
        val stateTree = root.resolve("files/state_tree")
        if (Files.isDirectory(stateTree)) {
            Files.walk(stateTree).use { paths ->
                paths
                    .filter { file -> Files.isRegularFile(file) && file.fileName.toString() == "tree.scxml" }
                    .forEach { file ->
                        val relative = stateTree.relativize(file.parent).toString().replace('\\', '/')
                        StateTreeFileStore.modernTreeId(relative)?.let { id -> planAdd(pack, owned, mapping, id) }
                    }
            }
        }
        // A manifest that cannot be parsed throws and stops the plan.
        val graphManifest = root.resolve("files/animation_blueprint")
        if (Files.isDirectory(graphManifest)) {
            Files.walk(graphManifest).use { paths ->
                paths.filter { Files.isRegularFile(it) && it.fileName.toString() == "manifest.json" }.forEach { file ->
                    val json = JsonParser.parseString(Files.readString(file)).asJsonObject
                    val graphId = json.get("graph_id")?.asString ?: return@forEach
                    planAdd(pack, owned, mapping, graphId)
                    // A blueprint is renamed only when its graph id was actually remapped. For
                    // target "pack_6162__mod:walk" the name becomes
                    // "spark_anim_pack_6162__mod_walk", with and without ".json".
                    val target = mapping[graphId] ?: return@forEach
                    val blueprint = json.get("blueprint_name")?.asString?.takeIf(String::isNotBlank) ?: return@forEach
                    val targetName = "spark_anim_${target.replace(':', '_').replace('/', '_')}"
                    mapping[blueprint.removeSuffix(".json")] = targetName
                    mapping["${blueprint.removeSuffix(".json")}.json"] = "$targetName.json"
                }
            }
        }
        val others = root.resolve("files/others")
        // The first segment is the namespace and the rest, minus its extension, is the path; for
        // example, particles/mod/fx/spark.particle.json gives "mod:fx/spark".
        listOf("particles", "sounds", "ability", "equipment_bindings", "ik_constraints").forEach { group ->
            val resources = others.resolve(group)
            if (!Files.isDirectory(resources)) {
                return@forEach
            }
            Files.walk(resources).use { paths ->
                paths.filter { Files.isRegularFile(it) }.forEach { file ->
                    val parts = resources.relativize(file).map(Path::toString)
                    if (parts.size >= 2) {
                        val suffix = parts.drop(1).joinToString("/")
                        val path = if (suffix.endsWith(".particle.json")) {
                            suffix.removeSuffix(".particle.json")
                        } else {
                            suffix.substringBeforeLast('.')
                        }
                        planAdd(pack, owned, mapping, "${parts.first()}:$path")
                    }
                }
            }
        }
        // Every namespaced token in the pack's text and NBT is checked. If its unprefixed form is
        // an owned id, the exact text found is mapped to the owned replacement, which catches
        // references still carrying another pack's prefix.
        val files = root.resolve("files")
        if (Files.isDirectory(files)) {
            Files.walk(files).use { paths ->
                paths.filter { Files.isRegularFile(it) }.forEach { file ->
                    val text = when (file.fileName.toString().substringAfterLast('.').lowercase()) {
                        "nbt" -> NbtIo.readCompressed(ByteArrayInputStream(Files.readAllBytes(file)), NbtAccounter.unlimitedHeap()).toString()
                        "xml", "json", "meta", "scxml" -> Files.readString(file)
                        else -> return@forEach
                    }
                    Regex("[a-z0-9_.-]+:[a-z0-9_./-]+").findAll(text).forEach { result ->
                        val reference = result.value
                        // A token is skipped only when it is both preceded by "[animation]" and
                        // followed by "::".
                        if (!text.substring(0, result.range.first).endsWith("[animation]") || !text.substring(result.range.last + 1).startsWith("::")) {
                            val local = ResourceLocation.tryParse(reference)?.let { id ->
                                ResourceLocation.fromNamespaceAndPath(id.namespace.replace(scopePrefix, ""), id.path)
                            }?.toString()
                            val generated = local?.let(owned::get) ?: return@forEach
                            if (generated != reference) {
                                mapping[reference] = generated
                            }
                        }
                    }
                }
            }
        }
        return mapping
    }

    /**
     * Ids that do not parse are ignored. `owned` is keyed by the unprefixed id, so any prefixed
     * spelling resolves to the same entry. A reference is recorded only when its text changes.
     */
    private fun planAdd(pack: String, owned: MutableMap<String, String>, references: MutableMap<String, String>, id: String) {
        val value = ResourceLocation.tryParse(id) ?: return
        val replacement = graphId(pack, value).toString()
        val localId = ResourceLocation.fromNamespaceAndPath(
            value.namespace.replace(scopePrefix, ""),
            value.path,
        ).toString()
        owned[localId] = replacement
        if (id != replacement) {
            references[id] = replacement
        }
    }

    /**
     * Rebuilds the tag tree and rewrites every string value. Compound keys are kept unchanged, and
     * other tag types are copied.
     */
    private fun replaceTag(rewrite: (String) -> String, value: Tag): Tag = when (value) {
        is StringTag -> StringTag.valueOf(rewrite(value.asString))
        is CompoundTag -> value.copy().also { tag -> value.allKeys.forEach { key -> tag.put(key, replaceTag(rewrite, requireNotNull(value.get(key)))) } }
        is ListTag -> ListTag().also { tag -> value.forEach { entry -> tag.add(replaceTag(rewrite, entry)) } }
        else -> value.copy()
    }

    /**
     * Mutates the JSON tree in place. A key whose name with underscores removed and lowercased is
     * "packid" marks its value. If that value is an object, its "value" key counts as the pack
     * literal when the object's "type" is absent, "value" or "literal". Arrays pass the mark on to
     * their elements.
     */
    private fun visit(source: String, target: String, value: JsonElement, packField: Boolean = false): Boolean {
        var changed = false
        if (value.isJsonArray) {
            value.asJsonArray.forEach { element -> if (visit(source, target, element, packField)) changed = true }
        }
        if (!value.isJsonObject) {
            return changed
        }
        val json = value.asJsonObject
        // Iterates over a copy of the entries, so `addProperty` does not change the set being
        // walked.
        json.entrySet().toList().forEach { (key, child) ->
            val normalized = key.replace("_", "").lowercase()
            val literalPack = packField && key == "value" && json.get("type")?.asString in setOf(null, "value", "literal")
            val nextPackField = normalized == "packid" || literalPack
            if (nextPackField && child.isJsonPrimitive && child.asJsonPrimitive.isString && child.asString == source) {
                json.addProperty(key, target)
                changed = true
            } else if (visit(source, target, child, nextPackField)) {
                changed = true
            }
        }
        return changed
    }

    /**
     * The backup is made only when its folder is missing, so it keeps the files as they were
     * before the first migration. Files under the work root are left out.
     */
    private fun normalizeSession(pack: String, session: LocalPackSession) {
        val backup = LocalPackRoots.workRoot(pack).resolve("before-asset-identity")
        if (!Files.exists(backup)) {
            Files.createDirectories(backup)
            Files.walk(session.packRoot).use { paths ->
                paths
                    .filter { path -> Files.isRegularFile(path) && !path.startsWith(LocalPackRoots.workRoot(pack)) }
                    .toList()
                    .forEach { path ->
                        val target = backup.resolve(session.packRoot.relativize(path))
                        Files.createDirectories(target.parent)
                        Files.copy(path, target)
                    }
            }
        }
        val root = session.packRoot
        // Drafts and operations are rewritten and moved with the same map as the pack root.
        normalizeContent(pack, root, listOf(session.draftsRoot, session.operationsRoot))
        val manifest = LocalPackInfoCodec.read(session)
        // The manifest id is corrected last, after the content has been migrated.
        if (manifest != null && manifest.id != pack) {
            LocalPackInfoCodec.write(session, manifest.copy(id = pack))
        }
    }
}
