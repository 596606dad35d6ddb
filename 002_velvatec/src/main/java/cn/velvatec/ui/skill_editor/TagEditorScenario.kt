/*
 * Drives the skill editor's tag tab through a scripted UI run against a throwaway local pack.
 * After each group of clicks it checks that edits stay in the pack's draft until saved, and that
 * saving then reaches the official files, the tag registry, the server-side tag runtime and the
 * client animation tag source. define only queues steps on the ScenarioBuilder. The local vars it
 * captures (ownsPack, the before-snapshots, the saved hand items) are filled by earlier steps when
 * they run and read by later steps and the teardowns. The click and choose helpers turn an element
 * id or selector value into an optional scroll-until-visible wait, then a press step and a release
 * step.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.animation_graph.DbeAnimationGameplayTagSource
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.model.ModelIndex
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Files
import java.nio.file.attribute.FileTime

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.neoforged.neoforge.server.ServerLifecycleHooks

/**
 * Registered only for the development environment, under the ldlib2 UI scenario registry and the
 * spark group.
 */
@LDLRegisterClient(name = "tag_editor_workflow", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class TagEditorScenario : UIScenario {
    /**
     * Pointer position carried from a press step to its release step. Both helpers set it while
     * pressing, so mouseUp lands on the same point as mouseDown even though the two run as
     * separate steps.
     */
    private var x = 0f
    private var y = 0f
    /**
     * A world is required because the server steps move items on the player and refresh its tags.
     * The timeout of 180_000 ms allows three minutes for the whole run.
     */
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(180_000)
    }
    override fun define(s: ScenarioBuilder) {
        val pack = "uitest_tag_editor"
        // Becomes true only after the check that no pack with this id exists. The teardown
        // therefore deletes only a pack this run created.
        var ownsPack = false
        // Snapshot of the official input mappings from the storage built without a pack id. Later
        // steps compare against it to prove that edits in the fixture pack never touch that asset.
        var beforeInput: cn.velvatec.input_mapping.asset.InputMappingAsset? = null
        // Byte and modification-time snapshots of the pack's physical path, taken right after the
        // seeded save. They let a later step prove that draft edits leave the official data
        // untouched.
        var officialBeforeDraft: ByteArray? = null
        var officialTimestampBeforeDraft: FileTime? = null
        // Hand items captured by the first equipment step. They stay null if that step never ran,
        // in which case the teardown restores nothing.
        var mainBefore: ItemStack? = null
        var offBefore: ItemStack? = null
        val equipmentTag = "Weapon.Type.UiReview"
        s.teardownServer("restore equipment") { mainBefore?.let { serverPlayer().setItemSlot(EquipmentSlot.MAINHAND, it) }; offBefore?.let { serverPlayer().setItemSlot(EquipmentSlot.OFFHAND, it) } }
        // The registry reload runs even when no pack is deleted, so registry state is refreshed
        // from whatever packs remain.
        s.teardown("remove owned tag fixture pack") { if (ownsPack && LocalPackAccess.discover(pack) != null) LocalPackAccess.deletePack(pack).getOrThrow(); GameplayTagRegistry.reloadFromLocalPacks() }
        s.server("prepare isolated tag pack") {
            // Fails the run if the pack id already exists, so an existing pack is never
            // overwritten here and then removed by the teardown.
            check(pack !in LocalPackIndex.listPackIds())
            ownsPack = true
            beforeInput = InputMappingAssetStorage().readOfficial().getOrThrow()
            // Seeds one tag per category and saves them as official data. "State.UiReview" exists
            // only as the parent of the child path, which is the structural parent checked later.
            // The two bindings (key codes 65 and 66) both output the same input tag, so mapping
            // rows 0 and 1 exist from the start.
            TagEditorSession(pack).also {
                it.add(GameplayTagDefinition("State.UiReview.Child"))
                it.add(GameplayTagDefinition("Input.UiReview", category = GameplayTagCategory.INPUT))
                it.add(GameplayTagDefinition(equipmentTag, category = GameplayTagCategory.EQUIPMENT))
                it.input(InputMappingAsset(bindings = listOf(
                    InputMappingBinding("a", keyCode = 65, outputTag = "Input.UiReview"),
                    InputMappingBinding("b", keyCode = 66, outputTag = "Input.UiReview"),
                )))
                it.save()
            }
            // Read after save, so the snapshot holds the seeded official content rather than any
            // draft.
            officialBeforeDraft = Files.readAllBytes(LocalPackRoots.physicalPackPath(pack))
            officialTimestampBeforeDraft = Files.getLastModifiedTime(LocalPackRoots.physicalPackPath(pack))
        }
        // Three frames let the modular UI lay out before the first element query.
        s.openScreen("open actual skill editor") { screen() }.awaitModularUI().frames(3)
        // With detail set, a reveal wait runs before the press. Ids ending in "-enabled" are
        // looked up in the tag manager's scroller, all others in the editor's. The 12 px margin
        // means a viewport at y 100 with height 200 accepts centres from 112 to 288. A centre at
        // 90 scrolls by 1.0, and one at 300 scrolls by -1.0, until it fits.
        fun click(id: String, detail: Boolean = false) {
            // scroll the owning panel until the target's center lies inside its viewport
            if (detail) s.waitUntil("reveal $id") {
                val element = it.el("#$id")
                val scroller = if (id.endsWith("-enabled")) "#tag-manager-content-scroll" else "#tag-editor-content-scroll"
                val port = it.el(scroller).`as`(ScrollerView::class.java).viewPort
                val visible = element.bounds().centerY() in (port.positionY + 12f)..(port.positionY + port.sizeHeight - 12f)
                if (!visible) it.input().scroll(port.positionX + port.sizeWidth / 2f, port.positionY + port.sizeHeight / 2f, if (element.bounds().centerY() < port.positionY + 12f) 1.0 else -1.0)
                visible
            }.frames(1)
            // one() requires exactly one element with this id, so a missing or duplicated id fails
            // the press step.
            s.step("press $id") { val target = it.query().withId(id).one(); x = target.bounds().centerX(); y = target.bounds().centerY(); it.input().mouseDown(x, y, 0) }.step("release $id") { it.input().mouseUp(x, y, 0) }.frames(2)
        }
        // The pack selector is pressed without a reveal wait, because detail is false only when
        // selectorId is "tag-pack". Every other selector is first scrolled into view.
        fun choose(value: String, selectorId: String = "tag-pack") {
            click(selectorId, selectorId != "tag-pack")
            s.waitUntil("reveal pack $value") {
                val selector = it.el("#$selectorId").`as`(Selector::class.java)
                // A value absent from candidates fails here rather than indexing at -1.
                val index = selector.candidates.indexOf(value).also { offset -> check(offset >= 0) }
                // If listView has rows, they are treated as ready. Otherwise the row sits in the
                // scroller's container and is scrolled until it fits fully inside the viewport
                // with a 2 px margin on each side.
                if (selector.listView.children.isNotEmpty()) true else {
                    val target = selector.scrollerView.viewContainer.children[index]; val view = selector.scrollerView.viewPort
                    val visible = target.positionY >= view.positionY + 2 && target.positionY + target.sizeHeight <= view.positionY + view.sizeHeight - 2
                    if (!visible) it.input().scroll(view.positionX + view.sizeWidth / 2, view.positionY + view.sizeHeight / 2, if (target.positionY < view.positionY) 1.0 else -1.0)
                    visible
                }
            }.step("choose pack $value") {
                val selector = it.el("#$selectorId").`as`(Selector::class.java)
                // The row is picked from the same source as in the reveal step, using the
                // candidate index. This relies on rows keeping the order of candidates.
                val rows = selector.listView.children.ifEmpty { selector.scrollerView.viewContainer.children }
                val target = rows[selector.candidates.indexOf(value)]
                x = target.positionX + target.sizeWidth / 2
                y = target.positionY + target.sizeHeight / 2
                it.input().mouseDown(x, y, 0)
            }.step("release pack") { it.input().mouseUp(x, y, 0) }.frames(2)
                .step("pack is $value") { check(it.el("#$selectorId").`as`(Selector::class.java).value == value) }
        }
        click("skill-tab-tags")
        choose(pack)
        // The parent was never defined directly. The check shows the editor still opens it under
        // its own name.
        click("tag-edit-State.UiReview")
        s.step("structural parent shows metadata") { check(it.el("#tag-name").text() == "State.UiReview") }
            .typeInto("#tag-display-name", "父级验收")
        // The following step expects the typed display name to be in the draft after this click.
        click("tag-description", detail = true)
        s.step("parent metadata appears in draft before saving") { check(GameplayTagAssetStorage(pack).readDraft("state").getOrThrow()!!.tags.any { it.name == "State.UiReview" && it.displayName == "父级验收" }) }
            .screenshot("tag_parent_details")
        click("tag-create-child")
        s.step("child appears immediately but only in draft") {
            check(it.query().withId("tag-edit-State.UiReview.NewTag").count() == 1)
            check(GameplayTagAssetStorage(pack).readDraft("state").getOrThrow()!!.tags.any { it.name == "State.UiReview.NewTag" })
            check(GameplayTagAssetStorage(pack).readOfficial("state").getOrThrow()!!.tags.none { it.name == "State.UiReview.NewTag" })
            // The byte and timestamp comparisons prove that creating a child rewrote nothing on
            // the physical pack path before saving.
            check(Files.readAllBytes(LocalPackRoots.physicalPackPath(pack)).contentEquals(officialBeforeDraft!!))
            check(Files.getLastModifiedTime(LocalPackRoots.physicalPackPath(pack)) == officialTimestampBeforeDraft)
        }
        click("tag-undo")
        s.step("undo removes new child") { check(it.query().withId("tag-edit-State.UiReview.NewTag").count() == 0) }
        click("tag-redo")
        // Renaming the parent and clicking away is expected to move the redone child from
        // State.UiReview.NewTag to State.UiMoved.NewTag.
        click("tag-edit-State.UiReview"); s.typeInto("#tag-name", "State.UiMoved"); click("tag-display-name", detail = true)
        s.step("parent rename moves child paths in draft") {
            check(it.query().withId("tag-edit-State.UiMoved.NewTag").count() == 1)
        }
        click("tag-save")
        s.step("parent redirect and children saved") {
            // After saving, the old child path resolves to its moved name through the registry.
            check(GameplayTagRegistry.resolve("State.UiReview.Child") == "State.UiMoved.Child")
        }.screenshot("tag_layout_and_history")
        click("tag-category-input")
        click("tag-edit-Input.UiReview")
        s.typeInto("#tag-display-name", "输入验收").typeInto("#tag-description", "同一标签的两条映射")
        click("tag-mapping-0-fold", detail = true)
        s.step("collapsed mapping retains summary and actions") {
            check(it.query().withId("tag-mapping-0-capture").count() == 0)
            check("按下" in it.el("#tag-mapping-0-summary").text())
            check(it.query().withId("tag-mapping-0-delete").count() == 1)
        }
        // The undo step later expects this binding disabled again, so this toggle turns the first
        // binding on. Only the pack draft may change, not the asset captured in beforeInput.
        click("tag-mapping-0-enabled", detail = true)
        s.step("inline mapping changes only selected pack draft") {
            check(InputMappingAssetStorage(pack).readDraft().getOrThrow()!!.bindings.first().enabled)
            check(InputMappingAssetStorage().readOfficial().getOrThrow() == beforeInput)
        }.screenshot("tag_inline_input")
        s.step("enabled change keeps mapping collapsed") { check(it.query().withId("tag-mapping-0-capture").count() == 0) }
        click("tag-mapping-0-fold", detail = true)
        s.step("expand restores mapping fields without summary and keeps enabled toggle") {
            check(it.query().withId("tag-mapping-0-capture").count() == 1)
            check(it.el("#tag-mapping-0-summary").text().isBlank())
            check(it.query().withId("tag-mapping-0-enabled").count() == 1)
        }
        // Switching category and typing a search come after the toggle. Undo is expected to revert
        // the toggle and also bring back the input category, the selected tag, an empty search and
        // both mapping rows.
        click("tag-category-state"); s.typeInto("#tag-search", "does_not_match"); click("tag-undo")
        s.step("cross category undo restores input inspector and mappings") {
            check(!InputMappingAssetStorage(pack).readDraft().getOrThrow()!!.bindings.first().enabled)
            check(it.el("#tag-list-heading").text().startsWith("输入"))
            check(it.el("#tag-name").text() == "Input.UiReview")
            check(it.el("#tag-search").text().isBlank())
            check(it.query().withId("tag-edit-Input.UiReview").count() == 1)
            check(it.query().withId("tag-mapping-1").count() == 1)
        }
        // Redo re-applies the enabled toggle. The tag is reselected before saving so metadata and
        // mapping go out in one save.
        click("tag-redo"); click("tag-edit-Input.UiReview"); click("tag-save")
        s.step("save commits metadata and mappings together") {
            check(GameplayTagAssetStorage(pack).readOfficial("input").getOrThrow()!!.tags.single().displayName == "输入验收")
            check(InputMappingAssetStorage(pack).readOfficial().getOrThrow()!!.bindings.first().enabled)
        }
        // Leaving for the default pack, changing category there, and returning checks that the
        // fixture pack's own selection and input category are restored, not the state category
        // clicked in between.
        choose("default")
        click("tag-category-state")
        choose(pack)
        s.step("pack switch restores selection category and input inspector") {
            check(it.el("#tag-display-name").text() == "输入验收")
            check(it.el("#tag-list-heading").text().startsWith("输入"))
            check(it.query().withId("tag-mapping-1").count() == 1)
        }
        // Delete is pressed twice before saving. The following step expects the official input
        // file to still hold the tag, since mappings reference it.
        click("tag-delete"); click("tag-delete"); click("tag-save")
        s.step("referenced tag deletion cannot partially save") {
            check(GameplayTagAssetStorage(pack).readOfficial("input").getOrThrow()!!.tags.single().name == "Input.UiReview")
        }
        click("tag-undo")
        s.step("failed save retains undo and restored selection") { check(it.el("#tag-name").text() == "Input.UiReview") }
        // Saving after the undo leaves no draft before the screen is rebuilt.
        click("tag-save")
        // A new shell is built, so the checks below read state loaded from storage rather than the
        // previous screen's memory.
        s.openScreen("reopen saved tag editor") { screen() }.awaitModularUI().frames(3)
        click("skill-tab-tags")
        choose(pack)
        click("tag-category-input")
        click("tag-edit-Input.UiReview")
        s.step("reopen retains metadata and all mappings") {
            check(it.el("#tag-description").text() == "同一标签的两条映射")
            check(it.query().withId("tag-mapping-1").count() == 1)
            check(InputMappingAssetStorage().readOfficial().getOrThrow() == beforeInput)
        }.screenshot("tag_saved_reopened")
        // Two added mappings bring the count from 2 to 4. The step expects them saved as disabled
        // without blocking the save.
        click("tag-mapping-add", detail = true); click("tag-mapping-add", detail = true)
        click("tag-save")
        s.step("two disabled default mappings save without blocking") {
            check(InputMappingAssetStorage(pack).readOfficial().getOrThrow()!!.bindings.size == 4)
            check("无未保存" in it.el("#tag-draft-status").text())
        }
        // Enabling the two added mappings (indexes 2 and 3) sets up the conflict that the
        // equipment save reports. The status names them by the one-based numbers 3 and 4.
        click("tag-mapping-2-enabled", detail = true); click("tag-mapping-3-enabled", detail = true)
        click("tag-category-equipment"); click("tag-edit-$equipmentTag"); click("tag-item-id-root-0", detail = true); s.typeInto("#tag-item-id-root-0", "minecraft:stick")
        click("tag-add-item-root-0", detail = true)
        // The main hand gets a stick and the offhand is cleared, so the draft rule would match if
        // it were live. The refresh must not grant the tag while the rule exists only in the
        // draft.
        s.server("draft equipment rule does not run before saving") {
            val player = serverPlayer()
            mainBefore = player.mainHandItem.copy(); offBefore = player.offhandItem.copy()
            player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.STICK)); player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY)
            ManagedTagRuntime.refresh(player)
            check(!GameplayTagRuntimeRegistry.container(player).has(equipmentTag, exact = true))
            check(GameplayTagAssetStorage(pack).readOfficial("equipment").getOrThrow()!!.tags.single().rule == null)
            check(GameplayTagAssetStorage(pack).readDraft("equipment").getOrThrow()!!.tags.single().rule!!.children.single().items == listOf("minecraft:stick"))
        }
        // This save is expected to fail on the input conflict. Official equipment data keeps no
        // rule, both drafts survive, and the two added bindings stay disabled in the official
        // file.
        click("tag-save")
        s.step("equipment save reports conflicting input tag and preserves drafts") {
            val status = it.el("#tag-status").text()
            check(status.contains("Input.UiReview") && status.contains("映射 3") && status.contains("映射 4") && status.contains("空格键 · 按下"))
            check("尚未生效" in it.el("#tag-draft-status").text())
            check(GameplayTagAssetStorage(pack).readOfficial("equipment").getOrThrow()!!.tags.single().rule == null)
            check(GameplayTagAssetStorage(pack).readDraft("equipment").getOrThrow()!!.tags.single().rule != null)
            check(InputMappingAssetStorage(pack).readOfficial().getOrThrow()!!.bindings.drop(2).none { it.enabled })
        }.screenshot("tag_mapping_conflict")
        click("tag-conflict-0")
        s.step("conflict link opens input tag details") {
            check(it.el("#tag-name").text() == "Input.UiReview")
            check(it.query().withId("tag-mapping-3-enabled").count() == 1)
        }
        // Turning off the last added mapping removes the conflict. One save then commits both the
        // input and equipment drafts, leaving hasDraft false.
        click("tag-mapping-3-enabled", detail = true); click("tag-save")
        s.step("resolving conflict saves both input and equipment drafts") {
            check(!TagEditorSession(pack).hasDraft)
            check("无未保存" in it.el("#tag-draft-status").text())
        }
        click("tag-category-equipment"); click("tag-edit-$equipmentTag")
        // The saved rule matches the stick placed in the main hand earlier, before any slot was
        // chosen.
        s.server("saved main-hand item grants tag") { ManagedTagRuntime.refresh(serverPlayer()); check(GameplayTagRuntimeRegistry.container(serverPlayer()).has(equipmentTag, exact = true)) }
        // This selector is not the pack selector, so choose reveals it in the scroller before
        // opening it.
        choose("OFFHAND", selectorId = "tag-slot-root")
        click("tag-save")
        s.server("offhand rule ignores matching main-hand item") {
            ManagedTagRuntime.refresh(serverPlayer())
            check(!GameplayTagRuntimeRegistry.container(serverPlayer()).has(equipmentTag, exact = true))
            serverPlayer().setItemSlot(EquipmentSlot.OFFHAND, ItemStack(Items.STICK))
            ManagedTagRuntime.refresh(serverPlayer())
            check(GameplayTagRuntimeRegistry.container(serverPlayer()).has(equipmentTag, exact = true))
        }.waitUntil("animation receives the equipment tag without legacy weapon mapping") {
            DbeAnimationGameplayTagSource.read(it.mc().player as LivingEntity).tags.contains(equipmentTag)
        }.screenshot("tag_equipment_items")
        click("tag-remove-item-root-0-0", detail = true); click("tag-save")
        // Removing the only item leaves an empty set, and the refresh then drops the tag.
        s.server("empty item set removes equipped tag") { ManagedTagRuntime.refresh(serverPlayer()); check(!GameplayTagRuntimeRegistry.container(serverPlayer()).has(equipmentTag, exact = true)) }
        click("tag-undo"); click("tag-save")
        s.server("undo restores the saved equipment rule") { ManagedTagRuntime.refresh(serverPlayer()); check(GameplayTagRuntimeRegistry.container(serverPlayer()).has(equipmentTag, exact = true)) }
        click("tag-redo"); click("tag-save")
        // Redo reapplies the removal. The saved rule keeps an empty item list rather than falling
        // back to a default item.
        s.server("redo saves empty collection without restoring a default weapon item") {
            check(GameplayTagAssetStorage(pack).readOfficial("equipment").getOrThrow()!!.tags.single().rule!!.children.single().items.isEmpty())
            ManagedTagRuntime.refresh(serverPlayer())
            check(!GameplayTagRuntimeRegistry.container(serverPlayer()).has(equipmentTag, exact = true))
        }
        click("tag-item-tag-root-0", detail = true); s.typeInto("#tag-item-tag-root-0", "minecraft:planks")
        click("tag-add-itemtag-root-0", detail = true); click("tag-save")
        s.server("item tag matches an equipped member rather than an unrelated item") {
            // The offhand still holds a stick, which is not in the planks item tag, so no tag is
            // granted until oak planks are equipped.
            ManagedTagRuntime.refresh(serverPlayer()); check(!GameplayTagRuntimeRegistry.container(serverPlayer()).has(equipmentTag, exact = true))
            serverPlayer().setItemSlot(EquipmentSlot.OFFHAND, ItemStack(Items.OAK_PLANKS)); ManagedTagRuntime.refresh(serverPlayer())
            check(GameplayTagRuntimeRegistry.container(serverPlayer()).has(equipmentTag, exact = true))
        }.screenshot("tag_equipment_item_tags")
        click("tag-rule-advanced", detail = true)
        // Opening the advanced view shows the operation editors but creates no equipment draft.
        s.step("advanced conditions stay editable without altering saved equipment data") { check(it.query().withId("tag-operation-root").count() == 1); check(it.query().withId("tag-operation-root-0").count() == 1); check(GameplayTagAssetStorage(pack).readDraft("equipment").getOrThrow() == null) }
    }
    /**
     * Uses the first player in the server's player list. The !! throws if no server is running.
     */
    private fun serverPlayer() = ServerLifecycleHooks.getCurrentServer()!!.playerList.players.first()
    /**
     * Each call builds a new shell, with an anonymous Screen as its parent and the default entity
     * model index, so every open starts from stored state.
     */
    private fun screen(): AnimationEditorShellScreen {
        val screen = object : Screen(Component.literal("标签验收")) {}
        return AnimationEditorScreen(screen, ModelIndex("entity", ResourceLocation.parse("dbe:default"))).createTypedTimelineShell()
    }
}
