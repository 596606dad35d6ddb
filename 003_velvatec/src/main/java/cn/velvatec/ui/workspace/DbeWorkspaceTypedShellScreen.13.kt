package cn.velvatec.ui.workspace

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import java.nio.file.Path

class DbeWorkspaceTypedShellScreen(
    private val modRoot: Path = cn.velvatec.tools.editor.workspace.DbeWorkspaceLocalFiles.root(),
) : ModularUIScreen(
    workspaceComponent(),
    Component.translatable("screen.dbe_npc.workspace.title")
) {
    companion object

    class Owner(
        private val packRoot: Path,
        private val view: DbeWorkspaceEditorViews,
        private val menuView: DbeMenuWorkspaceTypedView,
        private var packs: List<DbeWorkspacePackInfo>,
        private var selectedPackId: String?,
        private var activePane: DbeWorkspacePane,
        private var npcEntityId: Int,
        private var npcSnapshot: S2COpenNpcBasicEditorPayload?,
        private var playerSnapshot: S2CPlayerWorkspaceSnapshotPayload?,
        private var pendingPackAnimationGraphOpen: String?,
        private val npcOwner: DbeNpcWorkspaceTypedSession,
        private val playerOwner: DbePlayerWorkspaceTypedSession,
    ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {

        private fun openPackAssetNow(target: PackTreeTarget) {
            // Skill assets sit under the OTHER kind, so they are matched by board id before the
            // kind switch, which would otherwise drop them in its else branch.
            if (target.kind == DbeWorkspaceTreeItemKind.OTHER && target.boardId == "skills") {
                // A missing asset (requireNotNull) and a refused editor open (check) both throw,
                // so each failure ends in the same status message instead of escaping the click
                // handler.
                runCatching {
                    val asset = requireNotNull(
                        SkillAssetStorage(target.packId)
                            .read(target.assetId, true)
                    )
                    val graphTitle = "[${asset.model.modelType}]${asset.model.modelId}"
                    check(
                        AnimationEditorClientDriver.open(
                            graphTitle,
                            skillAssetPackId = target.packId,
                            skillAssetId = target.assetId
                        )
                    )
                }.onFailure {
                    showStatus(Component.literal(it.message ?: "技能打开失败"))
                }
                return
            }
            when (target.kind) {
                DbeWorkspaceTreeItemKind.NPC -> {
                    activePane = DbeWorkspacePane.NPC
                    npcOwner.openTemplateFromPack(target.packId, target.assetId)
                    refresh(view)
                }

                DbeWorkspaceTreeItemKind.STATE_TREE -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openStateTreeFromPack(target.packId, target.assetId)
                    playerOwner.runAction("open_tree")
                    // The state tree opens at once, and a snapshot is only requested when none is
                    // cached, so repeated opens do not re-request it.
                    if (playerSnapshot == null) {
                        requestPlayerSnapshot()
                    }
                    refresh(view)
                }

                DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> {
                    activePane = DbeWorkspacePane.PLAYER
                    // The graph id is remembered before opening; with no player snapshot yet,
                    // "open_graph" cannot run here and the id stays pending until a snapshot
                    // arrives.
                    pendingPackAnimationGraphOpen = target.assetId
                    playerOwner.openAnimationGraphFromPack(target.packId, target.assetId)
                    // With a snapshot already present, the graph opens right away and the pending
                    // id is cleared so it is not opened a second time.
                    playerSnapshot?.let {
                        pendingPackAnimationGraphOpen = null
                        playerOwner.runAction("open_graph")
                    }
                    refresh(view)
                }

                DbeWorkspaceTreeItemKind.MODEL -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openModelFromPack(target.packId, target.assetId)
                    if (playerSnapshot == null) {
                        requestPlayerSnapshot()
                    }
                    refresh(view)
                }

                DbeWorkspaceTreeItemKind.ACTION -> openActionAsset(target.packId, target.assetId)
                DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION -> openResourceAnimationAsset(target.packId, target.assetId)
                else -> Unit
            }
        }

        private fun openActionAsset(packId: String, actionId: String) {
            val storage = ActionAssetStorage(packId)
            // A draft wins over the official copy; the official copy is read only when the draft
            // read fails or yields null.
            val asset = storage.readDraft(actionId).getOrNull()
                ?: storage.readOfficial(actionId).getOrNull()
                ?: run {
                    showStatus(
                        Component.translatable(
                            "screen.dbe_npc.workspace.pack.asset_open_failed",
                            actionId
                        )
                    )
                    return
                }
            val graphTitle = "[${asset.model.modelType}]${asset.model.modelId}"
            // The title is round-tripped through ModelIndex.parse so that a malformed model type
            // or id is reported as an open failure before the editor is called.
            val model = ModelIndex.parse(graphTitle) ?: run {
                showStatus(
                    Component.translatable(
                        "screen.dbe_npc.workspace.pack.asset_open_failed",
                        actionId
                    )
                )
                return
            }
            if (
                !AnimationEditorClientDriver.open(
                    model.toString(),
                    skillAssetPackId = packId,
                    actionAssetId = actionId
                )
            ) {
                showStatus(
                    Component.translatable(
                        "screen.dbe_npc.workspace.pack.asset_open_failed",
                        actionId
                    )
                )
            }
        }

        // encoded has the form "<model index>::<source file name>"
        private fun openResourceAnimationAsset(packId: String, encoded: String) {
            // A separator at index 0 (empty model index) or as the final characters (empty file
            // name) is rejected, so both halves are non-empty before parsing.
            val separator = encoded.indexOf("::")
            if (separator <= 0 || separator >= encoded.length - 1) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", encoded))
                return
            }
            val modelAssetId = encoded.substring(0, separator)
            // Skips both separator characters; "model::walk.animation.json" yields
            // "walk.animation.json".
            val sourceFileName = encoded.substring(separator + 2)
            val parsedModel = ModelIndex.parse(modelAssetId) ?: run {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", sourceFileName))
                return
            }
            // When the model's clip dictionary has no entry for this source file, the file name
            // minus ".animation.json" becomes the animation name, so "walk.animation.json" opens
            // as "walk".
            val animationName = animationNameForSourceFile(
                AnimationClipDictionary.getSourceFilesForModel(parsedModel),
                sourceFileName
            ) ?: sourceFileName.removeSuffix(".animation.json")
            val opened = AnimationEditorClientDriver.open(
                modelAssetId,
                selectedAnimationName = AnimationAssetReference.encode(parsedModel, animationName),
                skillAssetPackId = packId
            )
            if (!opened) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", animationName))
            }
        }

        private fun updateNpcFactionLibrary(
            currentFactionId: String?,
            selectedFactionId: String?,
            factions: List<NpcFactionOptionPayload>
        ) {
            // A null result from the session keeps the previous snapshot, so a rejected faction
            // update never clears the editor's data.
            npcSnapshot = npcOwner.acceptFactionSnapshot(currentFactionId, selectedFactionId, factions) ?: npcSnapshot
        }

        override fun refresh(view: DbeMenuWorkspaceTypedView) {
            val pack = packs.find { it.id == selectedPackId }
            view.pathLabel.text = pack?.let { Component.translatable("screen.dbe_npc.workspace.pack.local").append(": ").append(Component.literal(it.name)) } ?: Component.translatable("screen.dbe_npc.workspace.pack.local")
            view.openFolder.setDisplay(true)
            val template = if (RtsNpcPlacementClient.hasSelectedTemplate()) Component.literal(RtsNpcPlacementClient.selectedTemplateId()) else Component.translatable("screen.dbe_npc.workspace.placement.select_npc")
            view.placementTemplate.text = Component.translatable("screen.dbe_npc.workspace.placement.current", template)
            view.placementNpc.text = if (RtsNpcPlacementClient.hasSelectedNpc()) Component.translatable("screen.dbe_npc.workspace.placement.selected", RtsNpcPlacementClient.selectedNpcName()) else Component.empty()
            val pending = RtsNpcPlacementClient.pendingNpcActionLabel()
            view.placementPending.text = if (pending.isBlank()) Component.empty() else Component.translatable("screen.dbe_npc.workspace.placement.pending", pending)
        }

        override fun openPackFolder() {
            // With a pack selected, its official directory is opened; with none selected, the
            // local pack root is opened. takeIf makes the fallback null when a pack is selected
            // but has no official directory.
            openOfficialFolder(selectedPackId?.let(::officialPackDirectory) ?: packRoot.takeIf { selectedPackId == null })
        }

        override fun runPlacementAction(action: String): Boolean {
            val success = when (action) {
                "select_npc" -> selectNpcFromPlacement()
                "primary" -> RtsNpcPlacementClient.applyPendingNpcActionFromCursor() ||
                    if (RtsNpcPlacementClient.hasSelectedTemplate()) RtsNpcPlacementClient.placeSelectedFromMenu() else selectNpcFromPlacement()
                "place" -> RtsNpcPlacementClient.placeSelectedFromMenu()
                "copy" -> RtsNpcPlacementClient.runSelectedNpcAction("copy")
                "move" -> RtsNpcPlacementClient.runSelectedNpcAction("move")
                "save" -> RtsNpcPlacementClient.runSelectedNpcAction("save")
                "delete" -> RtsNpcPlacementClient.runSelectedNpcAction("delete")
                else -> false
            }
            if (!success) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.status.placement_failed"))
            }
            // The menu is refreshed on success and on failure alike, so the placement labels
            // always match the client state after an action.
            refresh(menuView)
            return success
        }

        private fun selectNpcFromPlacement(): Boolean {
            if (!RtsNpcPlacementClient.selectNpcFromCursor()) {
                return false
            }
            val selectedId = RtsNpcPlacementClient.selectedNpcEntityId()
            // Ids of zero or below are not loaded, and the selection still counts as a success.
            if (selectedId > 0) {
                loadNpcEntity(selectedId, false)
            }
            return true
        }

        private fun updateNpcEquipmentPreview() {
            val level = Minecraft.getInstance().level
            // With no level, an unknown id, or a non-living entity, the preview receives an empty
            // map instead of empty stacks.
            val target = level?.getEntity(npcEntityId) as? LivingEntity
            getNpcView().setEquipmentPreview(
                target?.let {
                    mapOf(
                        "head" to it.getItemBySlot(EquipmentSlot.HEAD),
                        "chest" to it.getItemBySlot(EquipmentSlot.CHEST),
                        "legs" to it.getItemBySlot(EquipmentSlot.LEGS),
                        "feet" to it.getItemBySlot(EquipmentSlot.FEET),
                        "main" to it.getItemBySlot(EquipmentSlot.MAINHAND),
                        "offhand" to it.getItemBySlot(EquipmentSlot.OFFHAND)
                    )
                } ?: emptyMap()
            )
        }

        // Turns a player presenter row id ("state_tree:<id>" or an animation graph row) into a pack node id.
        private fun presenterActionHandler(rowId: String, action: String) {
            // Everything after the first colon is the asset id; the pack is found from that id,
            // and "default" is used when no owner is known.
            val id = rowId.substringAfter(":")
            val pack = LocalPackAssetIdentity.owner(id) ?: "default"
            // Any row not prefixed with "state_tree:" is treated as an animation graph row.
            val board = if (rowId.startsWith("state_tree:")) "state_tree" else "animation_blueprint"
            // For "state_tree:p/state_trees/a/b" the path becomes "a/b", giving the node
            // "node:<pack>/state_tree/a/b".
            val path = id.substringAfter(if (board == "state_tree") "state_trees/" else "animation_graphs/")
            runPackNodeContextAction("node:$pack/$board/$path", action)
        }

        private fun inputActionHandler(
            title: Component,
            hint: Component,
            initialValue: String,
            submit: (String) -> Unit
        ) {
            // No prompt is shown; the submit callback runs at once with the initial value.
            submit(initialValue)
        }

        private fun confirmActionHandler(
            title: Component,
            message: Component,
            action: () -> Unit
        ) {
            // No confirmation is asked; the action runs straight away.
            action()
        }

        private fun renameActionHandler(
            title: Component,
            initialName: String,
            initialId: String,
            submit: (String, String) -> Unit
        ) {
            // The rename is submitted with the unchanged initial name and id.
            submit(initialName, initialId)
        }

        private fun moveConflictActionHandler(
            title: Component,
            message: Component,
            resolve: (LocalAssetMoveConflictChoice) -> Unit
        ) {
            // Move conflicts are always settled as SKIP, so a conflicting asset stays where it is.
            resolve(LocalAssetMoveConflictChoice.SKIP)
        }

        private fun initHandler(action: String) {
            requestActiveContextChange {
                // With no pack selected, new assets go to the "default" pack.
                val pack = selectedPackId ?: "default"
                // Any action other than the two named ones creates a plain state tree.
                val kind = when (action) {
                    "create_graph" -> "animation_graph"
                    "create_package" -> "state_tree_group"
                    else -> "state_tree"
                }
                requestNewAssetName(kind) { name, id ->
                    when (kind) {
                        "animation_graph" -> playerOwner.createAnimationGraphFromPack(pack, name, id)
                        "state_tree_group" -> playerOwner.createStateTreePackageFromPack(pack, name, id)
                        else -> playerOwner.createStateTreeFromPack(
                            pack,
                            playerOwner.selectedPackageId(),
                            name,
                            id
                        )
                    }
                }
            }
        }

        private fun stageRenameResult(
            target: PackTreeTarget,
            name: String,
            id: String
        ) = stageWorkspaceAssetRename(target, name, id)
    }
}
