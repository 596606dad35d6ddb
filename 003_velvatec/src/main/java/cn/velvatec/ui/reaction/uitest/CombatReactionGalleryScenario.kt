/*
 * Registers a development-only UI test that seeds two local packs with combat reaction tables,
 * opens the manager and editor screens on them, and takes screenshots of the populated, empty and
 * error states. `define` builds one chained script. The first step creates the packs and records
 * them in `ownedPacks`, and the teardown later deletes only those packs. Each `openScreen` lambda
 * reseeds storage through `prepare` or `clearPack` before it builds the screen, so the seeded data
 * depends on that order.
 */
package cn.velvatec.ui.reaction.uitest

import cn.velvatec.sheet.reaction.CombatReactionColumn
import cn.velvatec.sheet.reaction.CombatReactionCondition
import cn.velvatec.sheet.reaction.CombatReactionOperator
import cn.velvatec.sheet.reaction.CombatReactionOutput
import cn.velvatec.sheet.reaction.CombatReactionRule
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.sheet.reaction.CombatReactionValueType
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import cn.velvatec.ui.reaction.CombatReactionTableEditorScreen
import cn.velvatec.ui.reaction.CombatReactionTableManagerScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

@LDLRegisterClient(
    name = "combat_reaction_gallery",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class CombatReactionGalleryScenario : UIScenario {
    private companion object {
        /**
         * The pack ids are fixed, so the reserve step refuses to run if either pack is already on
         * disk.
         */
        const val PACK_POPULATED = "uitest_combat_reaction_populated"
        const val PACK_EMPTY = "uitest_combat_reaction_empty"
    }

    /**
     * The step that checks for GUI scale 4 relies on the `guiScale(4)` set here.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "combat-reaction", "gallery")
            .requiresWorld(true)
            .guiScale(4)
            .scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // This list is filled only after the existence check passes, so the teardown never deletes
        // a pack that existed before the run.
        val ownedPacks = mutableListOf<String>()
        // The teardown closes the screen first, then deletes each owned pack that is still
        // present. A failed deletion throws through `getOrThrow`.
        s.teardown("remove owned combat reaction fixture packs") { context ->
            context.mc().setScreen(null)
            ownedPacks.forEach { packId ->
                if (LocalPackAccess.discover(packId) != null) LocalPackAccess.deletePack(packId).getOrThrow()
            }
        }
        s.step("reserve isolated combat reaction fixture packs") {
            val packs = listOf(PACK_POPULATED, PACK_EMPTY)
            // This throws before anything is added to `ownedPacks`, so nothing is created or
            // deleted.
            check(packs.none { LocalPackAccess.discover(it) != null }) { "Test pack already exists; refusing to overwrite it" }
            ownedPacks.addAll(packs)
            // Both packs are recorded before creation. If creating the second pack fails, the
            // teardown still removes the first.
            packs.forEach { LocalPackAccess.createPack(it).getOrThrow() }
        }.openScreen("Combat reaction manager populated") {
            // The manager must list a row with id `gallery`. The next step types that same id into
            // the create field and expects the status element the error screenshot captures.
            prepare(PACK_POPULATED, populatedAsset())
            CombatReactionTableManagerScreen(CaptureParentScreen(), PACK_POPULATED)
        }.awaitScreen(CombatReactionTableManagerScreen::class.java)
            .awaitModularUI()
            .awaitElement("#combat-manager-refresh")
            .checkExists("#combat-table-row-gallery")
            .frames(3)
            .screenshot("combat_manager_populated")
            .step("trigger manager storage error") { context ->
                context.el("#combat-manager-id").`as`<TextField>(TextField::class.java).setText("gallery")
            }
            .click("#combat-manager-create")
            .frames(3)
            .checkExists("#combat-manager-status")
            .screenshot("combat_manager_error")
            .openScreen("Combat reaction manager empty") {
                // Removing every table is what makes the manager show its empty element.
                clearPack(PACK_EMPTY)
                CombatReactionTableManagerScreen(CaptureParentScreen(), PACK_EMPTY)
            }
            .awaitScreen(CombatReactionTableManagerScreen::class.java)
            .awaitModularUI()
            .awaitElement("#combat-manager-empty")
            .frames(3)
            .screenshot("combat_manager_empty")
            .openScreen("Combat reaction editor populated") {
                // No reseeding happens here, so the editor depends on the `gallery` table written
                // for the populated manager still being stored.
                CombatReactionTableEditorScreen(CaptureParentScreen(), PACK_POPULATED, "gallery")
            }
            .awaitScreen(CombatReactionTableEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#combat-editor-save")
            .checkExists("#combat-editor-table")
            .frames(3)
            .screenshot("combat_editor_populated")
            .openScreen("Combat reaction editor empty") {
                // The table is stored under id `empty`, which is the id the editor is opened with.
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
            .step("new row state baseline") { context ->
                val screen = context.mc().screen as CombatReactionTableEditorScreen
                // The editor keeps its working asset private, so it is read reflectively.
                val assetField = CombatReactionTableEditorScreen::class.java.getDeclaredField("asset")
                // The field is private, so access must be forced. Renaming it makes
                // `getDeclaredField` throw and fails this step.
                assetField.isAccessible = true
                val asset = assetField.get(screen) as CombatReactionTableAsset
                // One click giving exactly one rule holds only if the seeded table started with no
                // rules.
                context.check("click creates exactly one fresh row", asset.rules.size == 1)
                // The populated table uses a non-empty animation id, while a fresh row has an
                // empty one. The save clicked next is expected to show the validation status.
                context.check(
                    "new row uses baseline output",
                    asset.rules.single().output.animationId.isEmpty()
                )
                // This confirms that the scale requested in `configure` was applied.
                val scale = context.mc().options.guiScale().get()
                context.check("GUI scale is 4", scale == 4)
            }
            .click("#combat-editor-save")
            .frames(3)
            .checkExists("#combat-editor-status")
            .screenshot("combat_editor_validation_error")
    }

    /**
     * Every stored id is deleted and committed one by one, then the asset is written under its own
     * id. Any failure throws and stops the step.
     */
    private fun prepare(packId: String, asset: CombatReactionTableAsset) {
        val storage = CombatReactionTableStorage(packId)
        storage.listIds().forEach { storage.deleteAndCommit(it).getOrThrow() }
        storage.writeAndCommit(asset.id, asset).getOrThrow()
    }

    /**
     * Uses the same deletion loop as `prepare` but writes nothing back.
     */
    private fun clearPack(packId: String) {
        val storage = CombatReactionTableStorage(packId)
        storage.listIds().forEach { storage.deleteAndCommit(it).getOrThrow() }
    }

    /**
     * One TEXT column, `damage_type`, and one rule that maps the equality match `damage_type ==
     * "slash"` to an animation id.
     */
    private fun populatedAsset() = CombatReactionTableAsset(
        id = "gallery",
        displayName = "Gallery reactions",
        columns = listOf(CombatReactionColumn("damage_type", CombatReactionValueType.TEXT)),
        rules = listOf(CombatReactionRule(
            id = "slash",
            name = "Slash reaction",
            conditions = listOf(CombatReactionCondition(
                field = "damage_type",
                valueType = CombatReactionValueType.TEXT,
                operator = CombatReactionOperator.EQUALS,
                value = "slash"
            )),
            output = CombatReactionOutput(animationId = "gallery:react/slash")
        ))
    )

    private fun emptyAsset() = CombatReactionTableAsset(id = "empty", displayName = "Empty reactions")
}
