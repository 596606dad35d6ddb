/*
 * Turns raw tree ids, SCXML files and byte arrays into parsed state-tree definitions by combining
 * the id rules, the storage service that supplies SCXML text, and the parser. resolveExistingTree
 * normalizes an id, rejects legacy default ids, reads the stored SCXML and returns the id only
 * once that text parses. Each of its failure paths logs the active pack and returns null. The two
 * parse methods skip legacy default ids and otherwise let parser exceptions reach the caller.
 */
package cn.velvatec.state_tree.pack

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import java.nio.file.Path

object StateTreeDefinitionLoader {
    fun normalizeTreeId(raw: String): ResourceLocation = StateTreeIdRules.normalizeTreeId(raw)

    fun resolveExistingTree(raw: String): ResourceLocation? {
        // A raw id that cannot be normalized yields null instead of an exception; the logged
        // reason falls back to the exception class name when there is no message.
        val treeId = runCatching { normalizeTreeId(raw) }.getOrElse { error ->
            DbeNpc.LOGGER.warn(
                "state_tree.resolve failed raw={} pack={} reason={}",
                raw,
                StateTreeStorageService.activePackId(),
                error.message ?: error.javaClass.simpleName
            )
            return null
        }
        if (StateTreeIdRules.isLegacyDefaultTree(treeId)) {
            DbeNpc.LOGGER.warn(
                "state_tree.resolve rejected legacy id={} pack={}",
                treeId,
                StateTreeStorageService.activePackId()
            )
            return null
        }
        val xml = StateTreeStorageService.readScxml(treeId)
        if (xml == null) {
            val registered = StateTreeDefinitionRepository.contains(treeId)
            DbeNpc.LOGGER.warn(
                "state_tree.resolve missing_scxml id={} pack={} sidecar={} draft={} registered={}",
                treeId,
                StateTreeStorageService.activePackId(),
                StateTreeStorageService.readSidecar(treeId) != null,
                StateTreeStorageService.draftExists(treeId),
                registered
            )
            // Without stored SCXML the id still resolves if the definition repository already
            // holds it, otherwise the result is null.
            return treeId.takeIf { registered }
        }

        return runCatching {
            // The parse result is discarded; the call only proves the text parses before the id is
            // returned.
            StateTreeParser.parseFromString(xml, treeId)
            DbeNpc.LOGGER.debug(
                "state_tree.resolve success id={} pack={} scxmlLength={}",
                treeId,
                StateTreeStorageService.activePackId(),
                xml.length
            )
            treeId
        }.onFailure { error ->
            DbeNpc.LOGGER.warn(
                "state_tree.resolve parse_failed id={} pack={} scxmlLength={} sidecar={} draft={} reason={}",
                treeId,
                StateTreeStorageService.activePackId(),
                xml.length,
                StateTreeStorageService.readSidecar(treeId) != null,
                StateTreeStorageService.draftExists(treeId),
                error.message ?: error.javaClass.simpleName
            )
        }.getOrNull()
    }

    fun parseStateTreeFile(id: ResourceLocation, file: Path) {
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return
        val xml = StateTreeStorageService.readScxmlFile(file)
        StateTreeParser.parseFromString(xml, id)
    }

    fun parseStateTreeBytes(id: ResourceLocation, content: ByteArray) {
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return
        // Bytes are always decoded as UTF-8, whatever encoding the XML declares.
        StateTreeParser.parseFromString(String(content, Charsets.UTF_8), id)
    }

    fun stateTreeRoot(): Path = StateTreeStorageService.root().toAbsolutePath().normalize()

    fun stateTreeFile(id: ResourceLocation): Path = StateTreeStorageService.files(id).scxml
}
