package cn.velvatec.ui.npc

import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.state_tree.pack.StateTreeIdRules
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import net.minecraft.resources.ResourceLocation

/**
 * NPC 基础设置界面。
 *
 * 该屏幕会根据打开快照中的能力位决定可编辑项。
 */
class NpcBasicEditorScreen(
    private val initialSettings: BasicEditorOpenSnapshot
) : ModularUIScreen() {
    private lateinit var currentFactionId: String
    private val factionOptions = mutableListOf<NpcFactionOptionPayload>()
    private lateinit var stateTreeText: String
    private val currentStateTreeBindings = mutableListOf<String>()
    private val availableStateTrees = mutableListOf<String>()
    private val stateTreeDisplayNames = mutableMapOf<String, String>()
    private val stateTreePackageIds = mutableMapOf<String, String>()
    private val stateTreePackageDisplayNames = mutableMapOf<String, String>()
    private val stateTreePackageEntryTrees = mutableMapOf<String, String>()
    private val defaultStateTrees = mutableSetOf<String>()
    private val defaultStateTreePackages = mutableSetOf<String>()
    private var editorTreeId: String = ""

    fun replaceAvailableStateTree(
        oldTreeId: String,
        newTreeId: String,
        displayName: String = "",
        syncBindings: Boolean = true,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = ""
    ) {
        val oldId = oldTreeId.trim()
        val newId = newTreeId.trim()
        if (newId.isBlank()) return
        if (oldId.isBlank() || oldId == newId) {
            registerAvailableStateTree(newId, displayName, false, packageId, packageDisplayName, packageEntryTree)
            return
        }

        // Rename the id in place in both lists, so the order of the available trees and of the
        // bound trees stays as it was. Each flag records whether oldId was actually present in
        // that list.
        val changedAvailable = replaceStateTreeId(availableStateTrees, oldId, newId)
        val changedBinding = replaceStateTreeId(currentStateTreeBindings, oldId, newId)
        // If oldId was never listed, newId is still appended, so a rename of an unknown tree still
        // makes newId selectable.
        if (!changedAvailable && availableStateTrees.none { it == newId }) {
            availableStateTrees.add(newId)
        }
        // Read the old package and default flag before the maps are cleared below, since
        // packageIdForTree depends on stateTreePackageIds.
        val oldPackageId = packageIdForTree(oldId)
        val wasDefaultTree = oldId in defaultStateTrees
        stateTreeDisplayNames.remove(oldId)
        stateTreePackageIds.remove(oldId)
        defaultStateTrees.remove(oldId)
        registerStateTreePackage(newId, packageId, packageDisplayName, packageEntryTree)
        if (wasDefaultTree) {
            defaultStateTrees.add(newId)
            // The renamed tree keeps its default status, and its package is marked default too, if
            // it resolves to one.
            packageIdForTree(newId).takeIf(String::isNotBlank)?.let(defaultStateTreePackages::add)
        }
        // Both packages are recomputed, because the old package may have lost its last default
        // tree and the new one may have gained one.
        refreshDefaultPackageMarker(oldPackageId)
        refreshDefaultPackageMarker(packageIdForTree(newId))
        val cleanDisplayName = displayName.trim()
        if (cleanDisplayName.isBlank()) {
            stateTreeDisplayNames.remove(newId)
        } else {
            stateTreeDisplayNames[newId] = cleanDisplayName
        }
        // The editor follows the renamed tree. It also jumps to newId whenever either list
        // changed, even if another tree was being edited.
        if (editorTreeId == oldId) {
            editorTreeId = newId
        }
        if (changedAvailable || changedBinding) {
            editorTreeId = newId
        }
        if (changedBinding) {
            stateTreeText = currentStateTreeBindings.joinToString("\n")
        }
        // Bindings are sent only when they really changed. A pure display-name or package update
        // never sends bindings.
        if (syncBindings && changedBinding) {
            sendStateTreeBindings(currentStateTreeBindings.toList())
        }
        // Widgets are rebuilt only while this screen is the one on display.
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    fun removeAvailableStateTree(treeId: String) {
        val id = treeId.trim()
        if (id.isBlank()) return
        availableStateTrees.remove(id)
        currentStateTreeBindings.remove(id)
        stateTreeDisplayNames.remove(id)
        defaultStateTrees.remove(id)
        // Package metadata is dropped only when no remaining tree still maps to that package. The
        // default marker is refreshed first, so it reflects the trees that are left.
        stateTreePackageIds.remove(id)?.let { oldPackageId ->
            refreshDefaultPackageMarker(oldPackageId)
            if (stateTreePackageIds.values.none { it == oldPackageId }) {
                stateTreePackageDisplayNames.remove(oldPackageId)
                stateTreePackageEntryTrees.remove(oldPackageId)
                defaultStateTreePackages.remove(oldPackageId)
            }
        }
        stateTreeText = currentStateTreeBindings.joinToString("\n")
        if (editorTreeId == id) {
            // Fallback order for the editor: the first bound tree, then the first available tree,
            // then an empty id when nothing is left.
            editorTreeId = currentStateTreeBindings.firstOrNull()
                ?: availableStateTrees.firstOrNull()
                ?: ""
        }
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    private fun refreshDefaultPackageMarker(packageId: String) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        // A package is marked default exactly when at least one default tree resolves to it, by
        // explicit mapping or by inference.
        val hasDefaultTree = defaultStateTrees.any { treeId ->
            packageIdForTree(treeId) == cleanPackageId
        }
        if (hasDefaultTree) {
            defaultStateTreePackages.add(cleanPackageId)
        } else {
            defaultStateTreePackages.remove(cleanPackageId)
        }
    }

    fun stateTreeDisplayNamesSnapshot(): Map<String, String> = stateTreeDisplayNames.toMap()

    fun stateTreePackageIdsSnapshot(): Map<String, String> = stateTreePackageIds.toMap()

    fun stateTreePackageDisplayNamesSnapshot(): Map<String, String> = stateTreePackageDisplayNames.toMap()

    fun stateTreePackageEntryTreesSnapshot(): Map<String, String> = stateTreePackageEntryTrees.toMap()

    fun defaultStateTreesSnapshot(): Set<String> = defaultStateTrees.toSet()

    fun defaultStateTreePackagesSnapshot(): Set<String> = defaultStateTreePackages.toSet()

    fun updateDefaultStateTreePackage(packageId: String, defaultTreeIds: List<String>) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        // Membership counts both explicitly mapped trees and trees whose id infers this package,
        // so all of them lose their default flag before the new set is applied.
        val treesInPackage = availableStateTrees.filter { treeId ->
            stateTreePackageIds[treeId] == cleanPackageId || inferPackageId(treeId) == cleanPackageId
        }
        treesInPackage.forEach(defaultStateTrees::remove)
        // Ids that are not in availableStateTrees are silently ignored. If none survive, the
        // package loses its default marker.
        val validDefaultTrees = defaultTreeIds
            .map(String::trim)
            .filter(availableStateTrees::contains)
            .distinct()
        validDefaultTrees.forEach(defaultStateTrees::add)
        if (validDefaultTrees.isEmpty()) {
            defaultStateTreePackages.remove(cleanPackageId)
        } else {
            defaultStateTreePackages.add(cleanPackageId)
        }
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    fun removeStateTreePackage(packageId: String) {
        val id = packageId.trim()
        if (id.isBlank()) return
        // The filter copies the matching ids first, so removeAvailableStateTree can change
        // availableStateTrees without disturbing this iteration.
        availableStateTrees.filter { treeId ->
            stateTreePackageIds[treeId] == id || inferPackageId(treeId) == id
        }.toList().forEach(::removeAvailableStateTree)
        stateTreePackageDisplayNames.remove(id)
        stateTreePackageEntryTrees.remove(id)
        defaultStateTreePackages.remove(id)
    }

    private fun registerStateTreePackage(
        treeId: String,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = ""
    ) {
        // An explicit package id wins over one inferred from the tree id. If neither yields one,
        // the tree is unmapped.
        val cleanPackageId = packageId.trim().ifBlank { inferPackageId(treeId) }
        if (cleanPackageId.isBlank()) {
            stateTreePackageIds.remove(treeId)
            return
        }
        stateTreePackageIds[treeId] = cleanPackageId
        // Fallback order for the display name: the given name, then the stored name, then the id
        // with underscores turned into spaces, for example "my_pack" becomes "my pack".
        val displayNameValue = packageDisplayName.trim()
            .ifBlank { stateTreePackageDisplayNames[cleanPackageId].orEmpty() }
            .ifBlank { packageDisplayNameFallback(cleanPackageId) }
        stateTreePackageDisplayNames[cleanPackageId] = displayNameValue
        // An entry tree that was given overrides the stored one. When none is known it defaults to
        // "main".
        val entryTree = packageEntryTree.trim()
            .ifBlank { stateTreePackageEntryTrees[cleanPackageId].orEmpty() }
            .ifBlank { "main" }
        stateTreePackageEntryTrees[cleanPackageId] = entryTree
    }

    private fun inferPackageId(treeId: String): String {
        // Ids that do not parse as a ResourceLocation have no package and yield "".
        val location = ResourceLocation.tryParse(treeId.trim()) ?: return ""
        return StateTreeIdRules.packageId(location).orEmpty()
    }

    private fun packageIdForTree(treeId: String): String {
        val id = treeId.trim()
        return stateTreePackageIds[id].orEmpty().ifBlank { inferPackageId(id) }
    }

    private fun packageDisplayNameFallback(packageId: String): String {
        return packageId.replace('_', ' ').trim().ifBlank { packageId }
    }

    /**
     * 在原位置把 oldId 替换为 newId；列表中已有 newId 时只移除 oldId。
     */
    private fun replaceStateTreeId(list: MutableList<String>, oldId: String, newId: String): Boolean {
        val index = list.indexOf(oldId)
        if (index < 0) return false
        list.removeAt(index)
        if (list.none { it == newId }) {
            // The index is clamped because removing oldId shortened the list. For example, [a, b]
            // with a replaced by c becomes [c, b].
            list.add(index.coerceAtMost(list.size), newId)
        }
        return true
    }

    fun applyFactionLibrarySnapshot(
        currentFactionId: String,
        updatedFactions: List<NpcFactionOptionPayload>
    ) {
        // The update is ignored unless the opening snapshot granted permission to edit the
        // faction.
        if (!initialSettings.capabilities.canEditFaction) return
        factionOptions.clear()
        factionOptions.addAll(updatedFactions)
        // The faction id is stored trimmed and lower-cased, so " Guards " becomes "guards".
        this.currentFactionId = currentFactionId.trim().lowercase()
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }
}
