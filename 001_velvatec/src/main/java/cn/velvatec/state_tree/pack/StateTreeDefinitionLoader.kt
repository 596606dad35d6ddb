/*
 * Maps raw tree ids to ResourceLocations and feeds SCXML text to StateTreeParser from runtime
 * storage, a file path or raw bytes. Id shaping goes to StateTreeIdRules and file locations to
 * StateTreeStorageService, and each resolve or parse call first excludes the legacy default tree.
 */
package cn.velvatec.state_tree.pack

import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import java.nio.file.Path

object StateTreeDefinitionLoader {

    fun normalizeTreeId(raw: String): ResourceLocation {
        return StateTreeIdRules.normalizeTreeId(raw)
    }

    fun resolveExistingTree(raw: String): ResourceLocation? {
        val id = normalizeTreeId(raw)
        // The legacy default tree resolves to null even when storage holds it.
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return null
        val runtimeScxml = StateTreeStorageService.readScxml(id)
        // Without runtime SCXML, the id resolves only if the repository already contains it.
        if (runtimeScxml == null) {
            return if (StateTreeDefinitionRepository.contains(id)) id else null
        }
        // The parser's result is discarded; the id is returned once the call returns.
        StateTreeParser.parseFromString(runtimeScxml, id)
        return id
    }

    fun parseStateTreeFile(id: ResourceLocation, file: Path) {
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return
        val content = StateTreeStorageService.readScxmlFile(file)
        StateTreeParser.parseFromString(content, id)
    }

    fun parseStateTreeBytes(id: ResourceLocation, content: ByteArray) {
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return
        // The bytes are decoded as UTF-8 before parsing.
        StateTreeParser.parseFromString(content.toString(Charsets.UTF_8), id)
    }

    fun stateTreeRoot(): Path = StateTreeStorageService.root().toAbsolutePath().normalize()

    fun stateTreeFile(id: ResourceLocation): Path = StateTreeStorageService.files(id).scxml
}
