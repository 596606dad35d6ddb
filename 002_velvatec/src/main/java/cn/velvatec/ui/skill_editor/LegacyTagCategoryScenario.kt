/*
 * Runs a dev-only scenario that migrates legacy gameplay tag libraries and then checks the result
 * in the editor. The server step scans every local pack's official tag libraries and counts tags
 * with no category. It re-saves only the affected libraries through the typed tag storage, then
 * checks that identities, drafts and the codec round-trip are unchanged. After that it reloads the
 * registry and checks sample categories. The client steps open the animation editor shell, switch
 * between tag category tabs, and use the recursive hasId search to find the expected tag editors.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tags.asset.GameplayTagLibraryCodec
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 注册 LDLib UI Scenario 辅助能力，用于真实点击验证、截图归档和 Dev 测试环境自检。
 */
@LDLRegisterClient(
    name = "legacy_tag_categories",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class LegacyTagCategoryScenario : UIScenario {

    override fun configure(options: ScenarioOptions) {
        // A world is required because the migration runs as a server step; the timeout is 120000
        // ms, two minutes.
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        s.server("persist legacy category metadata through official asset storage") {
            // Counts migrated tags across all packs, not libraries.
            var total = 0
            for (packId in LocalPackIndex.listPackIds()) {
                val taggingStorage = GameplayTagAssetStorage(packId)
                val rawStorage = LocalPackStorageRegistry.storage(packId)
                for (libraryId in taggingStorage.listOfficialIds()) {
                    // Reads the raw tags.json rather than the decoded library, so a missing
                    // category field can still be seen.
                    val ref = LocalStorageRef(LocalStorageBoard.TAG, libraryId, "tags.json")
                    // Throws IllegalStateException when a listed official library has no readable
                    // content.
                    val content = checkNotNull(rawStorage.readOfficial(ref))
                    val original = JsonParser.parseString(content).asJsonObject
                    // 旧格式的字符串标签和缺少 category 字段的对象都算作待迁移
                    val missing = original.getAsJsonArray("tags").count { item ->
                        item.isJsonPrimitive || !item.asJsonObject.has("category")
                    }
                    // Fully categorized libraries are never rewritten, so running the scenario
                    // again leaves them untouched.
                    if (missing == 0) continue
                    // A pending draft would be replaced by the commit, so the whole step aborts
                    // instead.
                    check(rawStorage.readDraft(ref) == null) {
                        "Refusing to overwrite pending tag draft: $packId/$libraryId"
                    }
                    val source = checkNotNull(taggingStorage.readOfficial(libraryId).getOrThrow())
                    // The decoded library is written back unchanged; this method sets no category
                    // itself.
                    val saved = taggingStorage.writeAndCommit(libraryId, source).getOrThrow()
                    check(saved.ok)
                    val migrated = checkNotNull(taggingStorage.readOfficial(libraryId).getOrThrow())
                    // Re-reading must give a value equal to what was written, so the save cannot
                    // change identities, rules or redirects.
                    check(migrated == source) {
                        "Tag migration changed identities, rules or redirects"
                    }
                    // After a successful commit, no draft may remain for this library.
                    check(rawStorage.readDraft(ref) == null)
                    val encoded = GameplayTagLibraryCodec.encode(migrated)
                    // Round trip: encoding, decoding and encoding again must produce the same
                    // string.
                    check(GameplayTagLibraryCodec.encode(GameplayTagLibraryCodec.decode(encoded).getOrThrow()) == encoded)
                    total += missing
                    DbeNpc.LOGGER.info(
                        "[TagCategoryMigration] pack={} library={} updated={} categories={}",
                        packId,
                        libraryId,
                        missing,
                        migrated.tags.groupingBy { it.category }.eachCount()
                    )
                }
            }
            // Reloads only after every library is written, so the snapshot reflects all packs.
            val snapshot = GameplayTagRegistry.reloadFromLocalPacks()
            check(snapshot.errors.isEmpty())
            // Samples both root tags and dotted child tags such as Weapon.Type.Sword.
            val expected = mapOf(
                "Action" to GameplayTagCategory.ACTION,
                "Attack.heavy" to GameplayTagCategory.ACTION,
                "Input" to GameplayTagCategory.INPUT,
                "Weapon" to GameplayTagCategory.EQUIPMENT,
                "Weapon.Type.Sword" to GameplayTagCategory.EQUIPMENT,
                "Lock" to GameplayTagCategory.STATE
            )
            for ((name, category) in expected) {
                // A missing tag gives null through the safe calls and fails the check just like a
                // wrong category.
                check(snapshot.tags[name]?.definition?.category == category) { "$name category mismatch" }
            }
            DbeNpc.LOGGER.info(
                "[TagCategoryMigration] total={} registryErrors=0 identitiesPreserved=true PASS",
                total
            )
        }.openScreen("inspect migrated tags in skill editor") {
            // An anonymous Screen serves as the parent screen. The model index points at the
            // dbe:default entity.
            AnimationEditorScreen(
                object : Screen(Component.literal("Legacy categories")) {},
                ModelIndex("entity", ResourceLocation.parse("dbe:default"))
            ).createTypedTimelineShell()
        }.awaitScreen(AnimationEditorShellScreen::class.java).awaitModularUI()
            .click("#skill-tab-tags")
            .click("#tag-category-equipment")
            .step("sword appears in equipment category") { modular ->
                check(modular.el("#tag-manager-content").element().hasId("tag-edit-Weapon.Type.Sword"))
            }
            .screenshot("legacy_equipment_categories")
            .click("#tag-category-action")
            .step("legacy heavy attack appears in action category") { modular ->
                check(modular.el("#tag-manager-content").element().hasId("tag-edit-Attack.heavy"))
            }
            .click("#tag-category-input")
            .step("dodge appears in input category") { modular ->
                check(modular.el("#tag-manager-content").element().hasId("tag-edit-Input.dodge.forward"))
            }
            .click("#tag-category-state")
            .step("lock appears in state category") { modular ->
                check(modular.el("#tag-manager-content").element().hasId("tag-edit-Lock"))
            }
            .screenshot("legacy_state_categories")
            .teardown("close editor after migration inspection") { it.mc().setScreen(null) }
    }

    /**
     * Depth-first search through the whole subtree. For example, a tag-edit-Lock element nested
     * two levels under the content root still returns true.
     */
    private fun UIElement.hasId(id: String): Boolean = this.id == id || children.any { it.hasId(id) }
}
