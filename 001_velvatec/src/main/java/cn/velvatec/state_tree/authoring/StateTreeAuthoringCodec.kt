/*
 * Converts state-tree authoring documents to and from pretty-printed JSON, and upgrades older
 * documents while loading them. Decoding ignores unknown keys and turns parse failures into
 * IllegalArgumentException with a message saying the original file was kept. It then rejects
 * schema versions below 2, migrates versions below 4, fills a blank tree id and the document id,
 * and stamps version 4.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object StateTreeAuthoringCodec {
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun encode(document: StateTreeAuthoringDocument): String {
        return json.encodeToString(StateTreeAuthoringDocument.serializer(), document)
    }

    fun decode(raw: String, fallbackTreeId: String): StateTreeAuthoringDocument {
        val document = try {
            json.decodeFromString(StateTreeAuthoringDocument.serializer(), raw)
        } catch (exception: SerializationException) {
            throw IllegalArgumentException("状态树文档损坏，已保留原文件：${exception.message}", exception)
        } catch (exception: IllegalArgumentException) {
            throw IllegalArgumentException("状态树文档损坏，已保留原文件：${exception.message}", exception)
        }
        if (document.schemaVersion < 2) {
            throw IllegalArgumentException("状态树文档版本过旧，已保留原文件：${document.schemaVersion}")
        }
        if (document.schemaVersion < 4) {
            migrateLegacyNodeKinds(document)
        }
        if (document.treeId.isBlank()) {
            document.treeId = fallbackTreeId
        }
        document.ensureDocumentId()
        // Stamped after migration, so re-encoding writes version 4 and the migration does not run
        // again on the next load.
        document.schemaVersion = 4
        return document
    }

    private fun migrateLegacyNodeKinds(document: StateTreeAuthoringDocument) {
        val parentIds = document.nodes
            .mapNotNull { it.parentId?.trim() }
            .filter { it.isNotBlank() }
            .toSet()

        // A PARALLEL node that no node names as its parent becomes CONDUIT. For example, with A
        // (PARALLEL), B (parent A) and C (PARALLEL), only C changes.
        document.nodes
            .filter { it.kind == StateTreeNodeKind.PARALLEL && !parentIds.contains(it.id) }
            .forEach { it.kind = StateTreeNodeKind.CONDUIT }
    }
}
