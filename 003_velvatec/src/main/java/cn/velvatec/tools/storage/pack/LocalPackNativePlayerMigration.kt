/*
 * Migrates a local pack from legacy player model folders (default and default_slim under the "dbe"
 * namespace and the pack's own namespace) to one vanilla_player folder per namespace. migrate
 * first checks in a read session whether any legacy folder exists. If one does, a mutating session
 * rewrites namespace ids and folder paths inside properties, NBT and text files, then moves or
 * deletes the legacy files. Every file is copied under .editor/before-native-player before it
 * changes. rewrite handles plain strings and replaceTag applies it through NBT trees, both using
 * the token regex and replacement map built in migrate.
 */
package cn.velvatec.tools.storage.pack

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag

internal object LocalPackNativePlayerMigration {
    /**
     * Returns false without touching anything when the read reports no legacy folder or yields
     * null; otherwise returns true once the mutation block has finished.
     */
    fun migrate(pack: String): Boolean {
        val namespace = LocalPackAssetIdentity.namespace(pack, "dbe")
        if (
            LocalPackAccess.read(pack) { session -> legacy(namespace, session.packRoot).isNotEmpty() } != true
        ) return false
        LocalPackAccess.mutateExistingSession(pack) { session ->
            val sources = legacy(namespace, session.packRoot)
            val backup = session.packRoot.resolve(".editor/before-native-player")
            // With namespace "acme" this maps dbe:default, dbe:default_slim, acme:default and
            // acme:default_slim to dbe:vanilla_player or acme:vanilla_player; distinct avoids
            // duplicate keys when the namespace is itself "dbe".
            val replacements = listOf("dbe", namespace).distinct().flatMap { ns ->
                listOf("default", "default_slim").map { "$ns:$it" to "$ns:vanilla_player" }
            }.toMap()
            // The lookarounds reject a letter, digit, underscore, dot or hyphen on either side, so
            // "dbe:default" does not match inside "dbe:defaults" or as the front of
            // "dbe:default_slim", which matches as its own key.
            val token = Regex(
                "(?<![A-Za-z0-9_.-])(?:${replacements.keys.joinToString("|") { Regex.escape(it) }})(?![A-Za-z0-9_.-])",
            )
            (listOf(
                session.packRoot.resolve("files"),
                session.draftsRoot,
                session.operationsRoot,
                session.packRoot.resolve(".editor/generated-animation-blueprints"),
            ).filter(Files::isDirectory).flatMap { root ->
                Files.walk(root).use { files -> files.filter(Files::isRegularFile).toList() }
            } + listOf(session.packRoot.resolve("player_preset.json")).filter(Files::isRegularFile)).distinct().forEach { file ->
                when (file.fileName.toString().substringAfterLast('.').lowercase()) {
                    "properties" -> {
                        val props = Properties()
                        Files.newInputStream(file).use(props::load)
                        var changed = false
                        props.stringPropertyNames().forEach { key ->
                            val old = props.getProperty(key)
                            val updated = rewrite(token, sources, replacements, old)
                            if (old != updated) {
                                props.setProperty(key, updated)
                                changed = true
                            }
                        }
                        // The file is stored only when at least one value changed, since store
                        // rewrites the whole file in its own format.
                        if (changed) {
                            preserve(backup, session, file)
                            Files.newOutputStream(file).use { props.store(it, null) }
                        }
                    }

                    "nbt" -> {
                        // Reads gzip-compressed NBT without a size limit on the accounted heap.
                        val old = Files.newInputStream(file).use {
                            NbtIo.readCompressed(
                                it,
                                NbtAccounter.unlimitedHeap(),
                            )
                        }
                        // The cast holds because replaceTag returns a CompoundTag for a
                        // CompoundTag input; the comparison is by tag content.
                        val updated = replaceTag(token, sources, replacements, old) as CompoundTag
                        if (old != updated) {
                            preserve(backup, session, file)
                            Files.newOutputStream(file).use { NbtIo.writeCompressed(updated, it) }
                        }
                    }

                    "xml", "json", "meta", "scxml" -> {
                        val old = Files.readString(file)
                        val updated = rewrite(token, sources, replacements, old)
                        if (old != updated) {
                            preserve(backup, session, file)
                            Files.writeString(file, updated)
                        }
                    }
                }
            }
            // Move legacy player files into vanilla_player, dropping the ones it no longer needs.
            sources.forEach { source ->
                val target = source.resolveSibling("vanilla_player")
                // Every legacy file is backed up before it is deleted or moved.
                Files.walk(source).use { it.filter(Files::isRegularFile).toList() }.forEach { file ->
                    preserve(backup, session, file)
                    val relative = source.relativize(file).toString().replace('\\', '/')
                    // These files are dropped rather than carried into vanilla_player.
                    if (relative in setOf("model.json", "texture.png", "default.json", "default_slim.json", "type/default_slim.json")) {
                        Files.delete(file)
                        return@forEach
                    }
                    val destination = target.resolve(source.relativize(file))
                    if (Files.exists(destination)) {
                        // Files.mismatch returns -1 only for byte-identical files; any difference
                        // makes check throw IllegalStateException.
                        check(Files.mismatch(file, destination) == -1L) { "Conflicting player animation: $destination" }
                        Files.delete(file)
                    } else {
                        Files.createDirectories(destination.parent)
                        Files.move(file, destination)
                    }
                }
                // Reverse order lists children before their parents, so each folder is already
                // empty when it is deleted.
                Files.walk(source).use { it.sorted(Comparator.reverseOrder()).toList() }.forEach(Files::delete)
            }
        }
        return true
    }

    /**
     * Yields up to eight existing folders, such as
     * <root>/drafts/resources/acme/entity/default_slim.
     */
    private fun legacy(namespace: String, root: Path): List<Path> = listOf("files", "drafts")
        .flatMap { layer -> listOf("dbe", namespace).distinct().flatMap { ns -> listOf("default", "default_slim").map { root.resolve("$layer/resources/$ns/entity/$it") } } }
        .filter(Files::isDirectory)

    private fun preserve(backup: Path, session: LocalPackSession, file: Path) {
        // The backup mirrors the file's path relative to the pack root.
        val target = backup.resolve(session.packRoot.relativize(file))
        // Only the first copy is kept, so later calls never overwrite the pre-migration content.
        if (!Files.exists(target)) {
            Files.createDirectories(target.parent)
            Files.copy(file, target)
        }
    }

    private fun rewrite(
        token: Regex,
        sources: List<Path>,
        replacements: Map<String, String>,
        text: String,
    ): String {
        // Namespace ids are replaced first, then folder paths.
        var updated = token.replace(text) { replacements.getValue(it.value) }
        // Longer source paths are applied first.
        sources.sortedByDescending { it.toString().length }.forEach { source ->
            val target = source.resolveSibling("vanilla_player")
            val old = source.toString()
            val new = target.toString()
            // Covers four spellings of each path: native, with doubled backslashes as in JSON
            // strings, with forward slashes, and as an @root-relative path.
            val supported = linkedMapOf(
                old to new,
                old.replace("\\", "\\\\") to new.replace("\\", "\\\\"),
                old.replace('\\', '/') to new.replace('\\', '/'),
                "@root/${LocalPackRoots.root().relativize(source).toString().replace('\\', '/')}" to
                    "@root/${LocalPackRoots.root().relativize(target).toString().replace('\\', '/')}",
            )
            supported.forEach { (from, to) ->
                updated = Regex("${Regex.escape(from)}(?=$|[/\\\\\"\\s])").replace(updated) { to }
            }
        }
        return updated
    }

    /**
     * Rewrites every StringTag value at any depth, copying compounds key by key and rebuilding
     * lists; compound keys and all other tag types are copied unchanged.
     */
    private fun replaceTag(
        token: Regex,
        sources: List<Path>,
        replacements: Map<String, String>,
        tag: Tag,
    ): Tag = when (tag) {
        is StringTag -> StringTag.valueOf(rewrite(token, sources, replacements, tag.asString))
        is CompoundTag -> tag.copy().also { copy ->
            tag.allKeys.forEach { key -> copy.put(key, replaceTag(token, sources, replacements, requireNotNull(tag[key]))) }
        }
        is ListTag -> ListTag().also { list -> tag.forEach { list.add(replaceTag(token, sources, replacements, it)) } }
        else -> tag.copy()
    }
}
