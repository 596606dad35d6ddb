/*
 * Defines a development-only UI scenario that seeds reaction-table storage, opens the combat
 * reaction manager and editor screens in turn, and screenshots their populated, empty and error
 * states. Each openScreen block prepares storage and then builds the screen with a throwaway
 * parent. The chain then waits for the screen, its modular UI and a key element before any check
 * or capture. The order of steps matters: the populated editor step relies on the "gallery" table
 * that the first step wrote into PACK_POPULATED. The empty editor step writes its own table into
 * PACK_EMPTY after the empty manager step has cleared that pack.
 */
package cn.velvatec.ui.reactiontest

import cn.velvatec.sheet.reaction.CombatReactionColumn
import cn.velvatec.sheet.reaction.CombatReactionCondition
import cn.velvatec.sheet.reaction.CombatReactionOperator
import cn.velvatec.sheet.reaction.CombatReactionOutput
import cn.velvatec.sheet.reaction.CombatReactionRule
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.sheet.reaction.CombatReactionValueType
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import cn.velvatec.ui.reaction.CombatReactionTableEditorScreen
import cn.velvatec.ui.reaction.CombatReactionTableManagerScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

/** Captures combat reaction manager/editor populated, empty, and error states. */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "combat_reaction_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class CombatReactionGalleryScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The tags label the scenario, requiresWorld(true) asks for a loaded world, and the
        // timeout of 120_000 ms is 120 seconds.
        options.tags("spark", "combat-reaction", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    /**
     * Everything is one linear chain, so each screenshot only runs after the await and frames(3)
     * calls before it have passed.
     */
    override fun define(s: ScenarioBuilder) {
        // After the first capture the same manager screen is reused: typing "gallery", an id that
        // is already stored, into the id field and clicking create is meant to bring up the status
        // element for the error screenshot.
        s.openScreen("Combat reaction manager populated") {
            // Wiping the pack before writing means only the gallery table is listed, so the
            // "#combat-table-row-gallery" check has a known target.
            prepare(PACK_POPULATED, populatedAsset())
            CombatReactionTableManagerScreen(CaptureParentScreen(), PACK_POPULATED)
        }
            .awaitScreen(CombatReactionTableManagerScreen::class.java)
            .awaitModularUI()
            .awaitElement("#combat-manager-refresh")
            .checkExists("#combat-table-row-gallery")
            .frames(3)
            .screenshot("combat_manager_populated")
            .step("trigger manager storage error") { ctx ->
                ctx.el("#combat-manager-id").`as`(TextField::class.java).setText("gallery")
            }
            .click("#combat-manager-create")
            .frames(3)
            .checkExists("#combat-manager-status")
            .screenshot("combat_manager_error")
            .openScreen("Combat reaction manager empty") {
                // This deletes every table and writes none back, so the manager has nothing to
                // list and shows its empty element.
                clearPack(PACK_EMPTY)
                CombatReactionTableManagerScreen(CaptureParentScreen(), PACK_EMPTY)
            }
            .awaitScreen(CombatReactionTableManagerScreen::class.java)
            .awaitModularUI()
            .awaitElement("#combat-manager-empty")
            .frames(3)
            .screenshot("combat_manager_empty")
            .openScreen("Combat reaction editor populated") {
                // There is no prepare here; the screen opens the "gallery" table that the first
                // step stored in PACK_POPULATED.
                CombatReactionTableEditorScreen(
                    CaptureParentScreen(),
                    PACK_POPULATED,
                    "gallery",
                )
            }
            .awaitScreen(CombatReactionTableEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#combat-editor-save")
            .checkExists("#combat-editor-table")
            .frames(3)
            .screenshot("combat_editor_populated")
            .openScreen("Combat reaction editor empty") {
                // The asset written here sets only an id and a display name. After the add-row
                // click, saving is expected to show the editor's status element as a validation
                // error.
                prepare(PACK_EMPTY, emptyAsset())
                CombatReactionTableEditorScreen(CaptureParentScreen(), PACK_EMPTY, "empty")
            }
            .awaitScreen(CombatReactionTableEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#combat-editor-add-row")
            .frames(3)
            .screenshot("combat_editor_empty")
            .click("#combat-editor-add-row")
            .frames(1)
            .click("#combat-editor-save")
            .frames(3)
            .checkExists("#combat-editor-status")
            .screenshot("combat_editor_validation_error")
    }

    /**
     * Each stored id is deleted and committed first, and getOrThrow stops the scenario on the
     * first delete that fails. The asset is then written under its own id, which is the id the
     * screens are opened with.
     */
    private fun prepare(packId: String, asset: CombatReactionTableAsset) {
        val storage = CombatReactionTableStorage(packId)
        storage.listIds().forEach { storage.deleteAndCommit(it).getOrThrow() }
        storage.writeAndCommit(asset.id, asset)
    }

    /**
     * This is the same deletion loop as prepare without the write, leaving the pack with no
     * tables.
     */
    private fun clearPack(packId: String) {
        val storage = CombatReactionTableStorage(packId)
        storage.listIds().forEach { storage.deleteAndCommit(it).getOrThrow() }
    }

    /**
     * One TEXT column, damage_type, plus one rule, slash. The rule's single condition names that
     * same column and type with EQUALS "slash", and its output is "gallery:react/slash".
     */
    private fun populatedAsset() = CombatReactionTableAsset(
        id = "gallery",
        displayName = "Gallery reactions",
        columns = listOf(CombatReactionColumn("damage_type", CombatReactionValueType.TEXT)),
        rules = listOf(
            CombatReactionRule(
                id = "slash",
                name = "Slash reaction",
                conditions = listOf(
                    CombatReactionCondition(
                        field = "damage_type",
                        valueType = CombatReactionValueType.TEXT,
                        operator = CombatReactionOperator.EQUALS,
                        value = "slash",
                    )
                ),
                output = CombatReactionOutput("gallery:react/slash"),
            )
        ),
    )

    private fun emptyAsset() = CombatReactionTableAsset(id = "empty", displayName = "Empty reactions")

    /**
     * The two pack ids are distinct, so clearing or rewriting the empty pack never touches the
     * gallery table the editor step reads.
     */
    private companion object {
        const val PACK_POPULATED = "uitest_combat_reaction_populated"
        const val PACK_EMPTY = "uitest_combat_reaction_empty"
    }
}
