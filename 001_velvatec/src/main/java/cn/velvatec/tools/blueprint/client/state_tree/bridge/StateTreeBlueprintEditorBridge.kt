/*
 * Connects the state tree editor to the server and to blueprint storage: it sends blueprint open
 * requests and derives display names, warnings and sent-event hints from the blueprint bindings in
 * the current document. An open request flushes pending edits, stamps the current tree id onto the
 * document, registers with the request gate and sends the encoded document with the pack id. Every
 * storage read runs through `storage`, scoped to this bridge's pack. Event hints are cached on
 * this bridge and rebuilt only when the set of generated files or their stamps changes.
 */
package cn.velvatec.tools.blueprint.client.state_tree.bridge

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeBlueprintPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import java.nio.file.Path

/** 树编辑器打开蓝图和展示绑定状态的客户端桥。 */
class StateTreeBlueprintEditorBridge(
    private val currentTreeId: () -> String,
    private val packId: String,
    private val document: () -> StateTreeAuthoringDocument,
    private val flushBeforeRequest: () -> Unit,
    private val setStatus: (String, Boolean) -> Unit,
    private val openRequestGate: StateTreeBlueprintOpenRequestGate
) {
    /**
     * Joined "path:stamp" entries of the last computed hint list, compared against a freshly built
     * key on each `sentEventHints` call.
     */
    private var eventHintCacheKey: String = ""
    private var eventHintsCache: List<StateTreeEventCatalog.EventHint> = emptyList()

    fun openSelectedBlueprint(selectedKind: StateTreeEditorElementKind?, selectedId: String?) {
        val kind = selectedKind ?: return
        val id = selectedId ?: return
        requestBlueprint(kind, id)
    }

    fun requestBlueprint(kind: StateTreeEditorElementKind, id: String) {
        // Flushing first means the document read next, and so the JSON sent, includes edits not
        // yet committed.
        flushBeforeRequest()
        val treeId = currentTreeId()
        val docForRequest = document()
        docForRequest.treeId = treeId
        // Beginning a new request replaces any pending one in the gate, so only the response
        // carrying this id can be consumed.
        val requestId = openRequestGate.beginElement(treeId, kind, id)
        val docJson = StateTreeAuthoringCodec.encode(docForRequest)
        DbeNpc.LOGGER.info(
            "[StateTreeBlueprintOpen] request={} phase=client_send tree={} kind={} element={} documentChars={}",
            requestId,
            treeId,
            kind,
            id,
            docJson.length
        )
        // The kind travels by its enum name, and the whole document JSON travels with the request.
        PacketDistributor.sendToServer(
            C2SOpenStateTreeBlueprintPayload(requestId, treeId, kind.name, id, docJson, packId)
        )
    }

    fun saveStatusAfterBlueprintSave(): String = StateTreeEditorLabels.text("status.blueprint_saved_tree_dirty", currentTreeId())

    fun displayName(binding: StateTreeBlueprintBinding?): String {
        if (binding == null) {
            return "-"
        }
        // A blank or whitespace-only name falls back to the generic blueprint label.
        val name = binding.displayName.trim().ifBlank { StateTreeEditorLabels.text("inspector.blueprint") }
        return if (warnings(binding).isNotEmpty()) "⚠ $name" else name
    }

    fun warnings(binding: StateTreeBlueprintBinding?): List<String> =
        binding?.let { warningsForBinding(it) } ?: emptyList()

    fun nodeDisplayName(node: StateTreeEditorNode): String {
        val title = node.title.trim()
        return title.ifBlank { "默认" }
    }

    fun sentEventHints(): List<StateTreeEventCatalog.EventHint> {
        val files = blueprintFilesForDocument()
        // The key changes when a file is added, removed or restamped. For example, two files give
        // "a:1|b:2", and a new stamp on b gives "a:1|b:3", forcing a rebuild.
        val cacheKey = files.joinToString("|") {
            val stamp = storage { StateTreeStorageService.generatedFileStamp(it) }
            "${it.toAbsolutePath().normalize()}:$stamp"
        }
        if (cacheKey == eventHintCacheKey) {
            return eventHintsCache
        }
        eventHintCacheKey = cacheKey
        eventHintsCache = files
            .asSequence()
            .flatMap { file ->
                val recordJson = storage { StateTreeStorageService.readGeneratedFileJson(file) }.orEmpty()
                StateTreeBlueprintEventExtractor.extractSentEvents(recordJson).asSequence()
            }
            .mapNotNull {
                StateTreeEventCatalog.hintFromEvent(
                    it,
                    StateTreeEditorLabels.text("event_hint.blueprint"),
                    StateTreeEditorLabels.text("event_hint.blueprint_description")
                )
            }
            .distinctBy { it.name }
            .toList()
        return eventHintsCache
    }

    private fun blueprintFilesForDocument(): List<Path> {
        val bindings = buildList<StateTreeBlueprintBinding> {
            val activeDocument = document()
            activeDocument.nodes.mapNotNullTo(this) { it.blueprint }
            activeDocument.transitions.mapNotNullTo(this) { it.blueprint }
        }
        if (bindings.isEmpty()) {
            return emptyList()
        }
        // Bindings that share generated files yield each path only once, compared by normalized
        // absolute path.
        return bindings
            .flatMap { storage { StateTreeStorageService.generatedFiles(it) } }
            .distinctBy { it.toAbsolutePath().normalize().toString() }
    }

    private fun warningsForBinding(binding: StateTreeBlueprintBinding): List<String> {
        val warnings = storage { StateTreeStorageService.generatedWarnings(binding) }
        // The missing-file warning is dropped only for bindings that are absent from the saved
        // sidecar. All other warnings pass through unchanged.
        return if (warnings.any { it == "蓝图文件缺失" } && isUnsavedBinding(binding)) {
            warnings.filterNot { it == "蓝图文件缺失" }
        } else {
            warnings
        }
    }

    private fun isUnsavedBinding(binding: StateTreeBlueprintBinding): Boolean {
        // An unparsable tree id or an undecodable sidecar counts as saved, which keeps the
        // warning. No sidecar at all counts as unsaved.
        val treeId = ResourceLocation.tryParse(currentTreeId()) ?: return false
        val sidecar = storage { StateTreeStorageService.readSidecar(treeId) } ?: return true
        val savedDocument = runCatching { StateTreeAuthoringCodec.decode(sidecar, treeId.toString()) }.getOrNull()
            ?: return false
        val currentRef = binding.ref.trim()
        // Adding the sequence to the set yields a set of every trimmed ref, from both nodes and
        // transitions.
        val savedRefs = savedDocument.nodes.asSequence().mapNotNull { it.blueprint?.ref?.trim() }.toSet() +
            savedDocument.transitions.asSequence().mapNotNull { it.blueprint?.ref?.trim() }
        return currentRef !in savedRefs
    }

    private fun <T> storage(action: () -> T): T = StateTreeStorageService.withPack(packId, action)
}
