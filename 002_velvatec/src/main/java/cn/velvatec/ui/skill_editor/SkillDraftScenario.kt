/*
 * Drives the skill editor's attribute-profile and gameplay-tag editors through simulated mouse,
 * keyboard and scroll input, and after each action checks what reached draft storage and what
 * reached committed storage. One chain of steps runs in a fixed order: reserve fixtures, open the
 * editor shell, exercise attribute tables, reopen and clean them up, exercise tags, then the tag
 * picker, and finally teardown. The local helpers append steps to the same builder, and locals
 * declared in define are shared between steps: press steps store coordinates for their release
 * steps, and the fixture step records the prior tag library. Teardown relies on the prepared flag
 * and that recorded library to undo only what this scenario wrote.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tools.storage.attribute.AttributeProfileStorage
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.tags.GameplayTagSelectionScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * Registers the scenario in the ldlib2:ui_scenario registry under the name and group given here,
 * limited to the dev-only environment.
 */
@LDLRegisterClient(
    name = "skill_foundation_drafts",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY,
    group = "spark",
)
class SkillDraftScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // 120_000 ms gives the whole scenario two minutes; a loaded world is required before steps
        // run.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    /**
     * Every step below is a lambda run later by the builder, so the vars declared here are mutable
     * captures read and written across steps, not values fixed at definition time.
     */
    override fun define(s: ScenarioBuilder) {
        val profileId = "skill_draft_review"
        val libraryId = "state"
        // Holds the official tag library as it was before the fixture write; teardown writes it
        // back, or deletes the library when it was null.
        var previousTags: GameplayTagLibraryAsset? = null
        // Set only after the fixture write succeeds, so a failed precondition check leaves
        // teardown with nothing to delete or restore.
        var prepared = false
        // Shared between a press step and its release step, because the release must hit the same
        // point even when the target no longer exists.
        var clickX = 0f
        var clickY = 0f
        var pickedTags = emptySet<String>()

        // Splits a click into two steps: the press resolves the element by bare id (the leading #
        // is stripped for withId) and stores its centre, and the release reuses the stored point
        // without querying again, so it still works when the press has closed or replaced the
        // control.
        fun ScenarioBuilder.clickClosing(selector: String): ScenarioBuilder {
            return step("press $selector before controls close") { context ->
                val bounds = context.query().withId(selector.removePrefix("#")).one().bounds()
                clickX = bounds.centerX()
                clickY = bounds.centerY()
                context.input().mouseDown(clickX, clickY, 0)
            }.step("release $selector") { context ->
                context.input().mouseUp(clickX, clickY, 0)
            }
        }

        // Scrolls the pane step by step until the element lies fully inside it.
        fun ScenarioBuilder.reveal(selector: String, paneId: String): ScenarioBuilder {
            // waitUntil re-evaluates this block until it returns true, so each false result costs
            // one half-step scroll and the loop ends only when the field fits.
            return waitUntil("scroll $selector into view") { context ->
                val field = context.el(selector).bounds()
                val pane = context.el(paneId).bounds()
                // Fits when the top is at or below the pane top and the bottom at or above the
                // pane bottom; with pane y=100 height=200 and field y=320 height=24, 344 > 300 so
                // it does not fit yet.
                if (field.y() >= pane.y() && field.y() + field.height() <= pane.y() + pane.height()) {
                    true
                } else {
                    // A field starting above the pane top scrolls by +0.5, any other misfit by
                    // -0.5; the wheel is aimed at the pane centre so the scroll reaches this pane.
                    context.input().scroll(pane.centerX(), pane.centerY(), if (field.y() < pane.y()) 0.5 else -0.5)
                    false
                }
            }
        }

        // Opens the profile dropdown, waits two frames for its list to be built, then presses and
        // releases the row whose index matches value in the candidates list.
        fun ScenarioBuilder.selectProfile(value: String): ScenarioBuilder {
            return click("#attribute-profile")
                .frames(2)
                .step("select profile $value") { context ->
                    val selector = context.el("#attribute-profile").`as`(Selector::class.java)
                    // A value absent from candidates gives index -1, and the children lookup then
                    // throws, failing the step.
                    val row = selector.listView.children[selector.candidates.indexOf(value)] as UIElement
                    // The row centre is computed from its position plus half its size, because the
                    // row is reached through the list view rather than through a query.
                    clickX = row.positionX + row.sizeWidth / 2
                    clickY = row.positionY + row.sizeHeight / 2
                    context.input().mouseDown(clickX, clickY, 0)
                }.step("release profile choice") { context ->
                    context.input().mouseUp(clickX, clickY, 0)
                }
        }

        // Refuses to run when either profile id already exists or when the fixture tag names are
        // already in the library, so cleanup never deletes data the scenario did not create.
        s.step("reserve isolated draft fixtures") {
            check(profileId !in AttributeProfileStorage().ids())
            check(profileId + "_copy" !in AttributeProfileStorage().ids())
            // getOrThrow turns a storage failure into a step failure; a null result means there is
            // no official library yet.
            previousTags = GameplayTagAssetStorage().readOfficial(libraryId).getOrThrow()
            check(previousTags?.tags.orEmpty().none { it.name in setOf("State.DraftProtected", "Equipment.LegacyFixture") })
            // With no existing library a fresh asset with this id is seeded, which teardown later
            // deletes instead of restoring.
            val seed = previousTags ?: GameplayTagLibraryAsset(id = libraryId)
            // Writes and commits the library plus Equipment.LegacyFixture, which is given only a
            // name and a category; the write must report ok.
            check(GameplayTagAssetStorage().writeAndCommit(
                libraryId,
                seed.copy(tags = seed.tags + GameplayTagDefinition(
                    name = "Equipment.LegacyFixture",
                    category = GameplayTagCategory.EQUIPMENT,
                )),
            ).getOrThrow().ok)
            prepared = true
        }.openScreen("open skill editor draft workflow") {
            // A blank titled screen is passed as the parent, and createTypedTimelineShell returns
            // the screen that awaitScreen then waits for.
            AnimationEditorScreen(
                object : Screen(Component.literal("Draft review")) {},
                ModelIndex("entity", ResourceLocation.parse("dbe:default")),
            ).createTypedTimelineShell()
        }.awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .step("apply requested physical viewport after editor initialization") { context ->
                val size = System.getProperty("ldlib2.uitest.window", "")
                    .split('x')
                    .mapNotNull { it.toIntOrNull() }
                // The property is read as WIDTHxHEIGHT, e.g. "1280x720" gives [1280, 720]; the
                // empty default gives no numbers and "1280" gives one, so both skip the resize.
                if (size.size == 2) {
                    GLFW.glfwSetWindowSize(context.mc().window.window, size[0], size[1])
                }
            }.frames(3)
            .click("#skill-tab-attributes")
            .click("#attribute-profile-new")
            .step("new table form does not rename the selected table") { context ->
                check(context.query().withId("attribute-profile-name").count() == 0)
            }.screenshot("attribute_create_table")
            .reveal("#attribute-new-id", "#attribute-detail-content-scroll")
            .typeInto("#attribute-new-id", profileId)
            .reveal("#attribute-create", "#attribute-detail-content-scroll")
            .clickClosing("#attribute-create")
            .step("new table starts empty and selected without changing another table") { context ->
                check(AttributeProfileStorage().read(profileId, draft = true)?.attributes?.isEmpty() == true)
                // The id field vanishing shows the create form closed after the press.
                check(context.query().withId("attribute-new-id").count() == 0)
            }.clickClosing("#attribute-profile-rename")
            .step("rename form has no creation controls") { context ->
                check(context.query().withId("attribute-create").count() == 0)
            }.screenshot("attribute_rename_table")
            .typeInto("#attribute-profile-name", "Cancelled name")
            .clickClosing("#attribute-profile-cancel")
            .step("cancel rename retains the previous profile name") {
                // The draft keeps the id as its name, so the typed "Cancelled name" never reached
                // storage.
                check(AttributeProfileStorage().read(profileId, draft = true)?.name == profileId)
            }.clickClosing("#attribute-profile-rename")
            .reveal("#attribute-profile-name", "#attribute-detail-content-scroll")
            .typeInto("#attribute-profile-name", "Draft retained")
            .click("#attribute-add")
            .step("adding an attribute preserves pending profile name") {
                // Clicking add must have flushed the pending name into the draft before the new
                // attribute was inserted.
                check(AttributeProfileStorage().read(profileId, draft = true)?.name == "Draft retained")
            }.reveal("#attribute-id", "#attribute-detail-content-scroll")
            .typeInto("#attribute-id", "dbe_npc:stamina")
            .reveal("#attribute-name", "#attribute-detail-content-scroll")
            .typeInto("#attribute-name", "体力值")
            .step("all attribute inputs retain a usable height") { context ->
                listOf("name", "id", "default", "minimum", "maximum", "recovery", "recovery-ticks").forEach {
                    // Each listed field must be at least 20 units tall; the message names the
                    // first field that fails.
                    check(context.el("#attribute-$it").bounds().height() >= 20f) {
                        "Collapsed attribute field: $it"
                    }
                }
            }
            .reveal("#attribute-default", "#attribute-detail-content-scroll")
            .typeInto("#attribute-default", "80")
            .screenshot("attribute_numeric_fields")
            .step("press apply before the form closes") { context ->
                val bounds = context.el("#attribute-maximum").bounds()
                // Presses the maximum field's centre, with press and release split as in
                // clickClosing, and the next check expects the typed default of 80 in the draft.
                clickX = bounds.centerX()
                clickY = bounds.centerY()
                context.input().mouseDown(clickX, clickY, 0)
            }.step("release apply") { context ->
                context.input().mouseUp(clickX, clickY, 0)
            }
            .step("name action retains pending attribute fields") {
                val draft = checkNotNull(AttributeProfileStorage().read(profileId, draft = true))
                check(draft.name == "Draft retained" && draft.attributes.single().defaultValue == 80.0)
                // A read without the draft flag returns only committed data, so null here means
                // nothing has been saved yet.
                check(AttributeProfileStorage().read(profileId) == null)
            }.click("#skill-tab-tags")
            .click("#skill-tab-attributes")
            .reveal("#attribute-default", "#attribute-detail-content-scroll")
            .typeInto("#attribute-default", "72")
            .click("#skill-tab-tags")
            .click("#skill-tab-attributes")
            .step("returning to a retained attribute form still flushes further edits") {
                // Leaving for the tags tab and returning must not detach the form: the later edit
                // to 72 still lands in the draft.
                check(
                    AttributeProfileStorage()
                        .read(profileId, draft = true)
                        ?.attributes
                        ?.single()
                        ?.defaultValue == 72.0,
                )
            }.reveal("#attribute-default", "#attribute-detail-content-scroll")
            .typeInto("#attribute-default", "64")
            .clickClosing("#attribute-copy")
            .step("selecting another form preserves edits without requiring apply") {
                // Copying an attribute first flushes the pending 64 and then duplicates it, so
                // both entries hold 64.0 under two distinct ids.
                val attributes = AttributeProfileStorage().read(profileId, draft = true)!!.attributes
                check(attributes.size == 2)
                check(attributes.all { it.defaultValue == 64.0 })
                check(attributes.map { it.id }.distinct().size == 2)
            }.clickClosing("#attribute-remove")
            .clickClosing("#attribute-remove")
            .step("deleting the copied attribute retains the original draft") {
                // After two presses of remove on the copy, only the original stamina entry may
                // remain.
                val attributes = AttributeProfileStorage().read(profileId, draft = true)!!.attributes
                check(attributes.single().id == "dbe_npc:stamina")
            }.clickClosing("#attribute-add")
            .clickClosing("#attribute-add")
            .clickClosing("#attribute-add")
            .step("consecutive adds allocate after the preceding draft has been flushed") { context ->
                check(context.el("#attribute-id").text() == "dbe_npc:new_attribute_3")
                // New ids are numbered from the list's contents: the first add takes
                // new_attribute, the next _2, then _3, which needs each draft to be flushed before
                // the following add picks its id.
                val ids = AttributeProfileStorage().read(profileId, draft = true)!!
                    .attributes
                    .map { it.id }
                check(ids == listOf(
                    "dbe_npc:stamina",
                    "dbe_npc:new_attribute",
                    "dbe_npc:new_attribute_2",
                    "dbe_npc:new_attribute_3",
                ))
            }.clickClosing("#attribute-undo")
            .clickClosing("#attribute-edit-dbe_npc-new_attribute")
            .reveal("#attribute-id", "#attribute-detail-content-scroll")
            .typeInto("#attribute-id", "dbe_npc:stamina")
            .clickClosing("#attribute-maximum")
            .clickClosing("#skill-back")
            .awaitElement("#attribute-invalid-exit")
            .screenshot("attribute_invalid_exit")
            .clickClosing("#attribute-exit-keep")
            .step("cancelling exit preserves invalid text and the previous valid draft") { context ->
                check(context.el("#attribute-id").text() == "dbe_npc:stamina")
                // Four ids existed before the undo, which leaves three; typing the duplicate id
                // dbe_npc:stamina must not be written, while the field keeps showing it.
                check(
                    AttributeProfileStorage()
                        .read(profileId, draft = true)!!
                        .attributes
                        .size == 3,
                )
            }.clickClosing("#attribute-undo")
            .step("cancel current fields restores the selected definition") {
                // Undo replaces the invalid field text with the stored id of the selected
                // definition.
                check(it.el("#attribute-id").text() == "dbe_npc:new_attribute")
            }.typeInto("#attribute-id", "dbe_npc:stamina")
            .clickClosing("#attribute-remove")
            .clickClosing("#attribute-remove")
            .step("delete is not blocked by invalid pending fields and preserves the original") {
                // The duplicate id was typed again before removal, yet the entry removed is the
                // selected new_attribute, leaving the two ids below.
                val ids = AttributeProfileStorage().read(profileId, draft = true)!!
                    .attributes
                    .map { it.id }
                check(ids == listOf("dbe_npc:stamina", "dbe_npc:new_attribute_2"))
            }.clickClosing("#attribute-edit-dbe_npc-new_attribute_2")
            .reveal("#attribute-default", "#attribute-detail-content-scroll")
            .typeInto("#attribute-default", "oops")
            .step("Escape offers recovery for invalid numeric input") { context ->
                context.input().keyDown(256, 0)
                context.input().keyUp(256, 0)
            }.awaitElement("#attribute-invalid-exit")
            .step("Escape cancels the dialog instead of opening another") { context ->
                context.input().keyDown(256, 0)
                // A second Escape, sent while the dialog is open, must close it rather than stack
                // a new one.
                context.input().keyUp(256, 0)
            }.step("dialog cancelled without dropping input") { context ->
                check(context.query().withId("attribute-invalid-exit").count() == 0)
                // Closing the dialog keeps the invalid text in the field.
                check(context.el("#attribute-default").text() == "oops")
            }
            .clickClosing("#skill-back")
            .awaitElement("#attribute-invalid-exit")
            .clickClosing("#attribute-exit-discard")
            .step("Back exits and retains the last valid draft") { context ->
                check(context.mc().screen !is AnimationEditorShellScreen)
                // Discarding leaves the editor, and the draft keeps 100.0 for the last attribute
                // rather than the text "oops".
                val draft = AttributeProfileStorage().read(profileId, draft = true)!!
                check(draft.attributes.last().defaultValue == 100.0)
                // Even after leaving the editor nothing has been committed.
                check(AttributeProfileStorage().read(profileId) == null)
            }.openScreen("reopen after recovering from invalid attributes") {
                // Reopening checks that the draft created above can be selected and edited from a
                // fresh editor instance.
                AnimationEditorScreen(
                    object : Screen(Component.literal("Draft review")) {},
                    ModelIndex("entity", ResourceLocation.parse("dbe:default")),
                ).createTypedTimelineShell()
            }.awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .click("#skill-tab-attributes")
            .selectProfile(profileId)
            .clickClosing("#attribute-edit-dbe_npc-new_attribute_2")
            .clickClosing("#attribute-remove")
            .clickClosing("#attribute-remove")
            .step("cleanup of extra attribute leaves the edited original") {
                val attributes = AttributeProfileStorage().read(profileId, draft = true)!!
                    .attributes
                // Removing new_attribute_2 leaves only stamina, still holding the 64 set before
                // the attribute copy.
                check(attributes.single().defaultValue == 64.0)
            }.clickClosing("#attribute-profile-copy")
            .step("copy table preserves values and selects a distinct draft") {
                // Copying a table writes a draft under the id plus "_copy"; the whole attribute
                // lists must compare equal.
                val copy = AttributeProfileStorage().read(profileId + "_copy", draft = true)!!
                    .attributes
                val original = AttributeProfileStorage().read(profileId, draft = true)!!
                    .attributes
                check(copy == original)
            }.clickClosing("#attribute-save")
            .step("save commits the copied table") {
                // Saving the copy makes it readable without the draft flag, with the copied 64.0
                // intact.
                val saved = AttributeProfileStorage().read(profileId + "_copy")!!
                check(saved.attributes.single().defaultValue == 64.0)
            }.clickClosing("#attribute-profile-delete")
            .clickClosing("#attribute-profile-delete")
            .step("delete removes only copied table and its draft") {
                // Two delete presses remove the copy's id, while the original draft must survive.
                check(profileId + "_copy" !in AttributeProfileStorage().ids())
                check(AttributeProfileStorage().read(profileId, draft = true) != null)
            }.selectProfile(profileId)
            .clickClosing("#attribute-profile-delete")
            .clickClosing("#attribute-profile-delete")
            .step("delete removes the unsaved table") {
                // Deleting a table that was never saved also drops its id from storage.
                check(profileId !in AttributeProfileStorage().ids())
            }.click("#skill-tab-tags")
            .click("#tag-create")
            .reveal("#tag-name", "#tag-editor-content-scroll")
            .typeInto("#tag-name", "State.DraftProtected")
            .click("#tag-category-action")
            .step("category navigation retains the tag draft without publishing") {
                // Switching category flushes the new tag into the draft library while the official
                // library stays unchanged.
                check(GameplayTagAssetStorage().readDraft(libraryId).getOrThrow()!!
                    .tags.any { it.name == "State.DraftProtected" })
                check(GameplayTagAssetStorage().readOfficial(libraryId).getOrThrow()!!
                    .tags.none { it.name == "State.DraftProtected" })
            }.screenshot("skill_draft_protection")
            .clickClosing("#tag-save")
            .step("save writes the chosen source file and leaves no draft") {
                val storage = GameplayTagAssetStorage()
                check(storage.readOfficial(libraryId).getOrThrow()!!
                    .tags.any { it.name == "State.DraftProtected" })
                // Saving both publishes the tag and clears the draft, so readDraft returns null.
                check(storage.readDraft(libraryId).getOrThrow() == null)
            }.click("#tag-category-equipment")
            .typeInto("#tag-search", "Equipment.LegacyFixture")
            .clickClosing("#tag-edit-Equipment.LegacyFixture")
            .step("legacy equipment does not silently become an iron sword rule") { context ->
                check(context.el("#tag-slot-root").bounds().height() > 0f)
                // A tag with no rule still shows its slot section, but no add-rule control is
                // offered for it.
                check(context.query().withId("tag-add-rule").count() == 0)
            }.click("#tag-category-state")
            .step("browsing unchanged equipment does not block category navigation") { context ->
                check(context.query().withId("tag-edit-State.DraftProtected").one().bounds().height() > 0f)
            }.typeInto("#tag-search", "State.DraftProtected")
            .clickClosing("#tag-edit-State.DraftProtected")
            .reveal("#tag-display-name", "#tag-editor-content-scroll")
            .typeInto("#tag-display-name", "Edited label")
            .click("#tag-category-equipment")
            .step("an actual unsaved edit remains in draft across category navigation") {
                // single throws if the name is missing or duplicated, so this also checks the
                // draft holds exactly one such tag.
                val draft = GameplayTagAssetStorage().readDraft(libraryId).getOrThrow()!!
                val edited = draft.tags.single { it.name == "State.DraftProtected" }
                check(edited.displayName == "Edited label")
            }.clickClosing("#tag-undo")
            .click("#tag-category-equipment")
            .typeInto("#tag-search", "Equipment.LegacyFixture")
            .clickClosing("#tag-edit-Equipment.LegacyFixture")
            .clickClosing("#tag-save")
            .step("saving an unchanged legacy definition preserves both tags and its null rule") {
                val saved = GameplayTagAssetStorage().readOfficial(libraryId).getOrThrow()!!
                // Expected names are the prior library's names plus the two fixture names, which
                // also holds when there was no prior library.
                check(saved.tags.map { it.name }.toSet() == previousTags?.tags.orEmpty().map { it.name }.toSet() +
                    setOf("State.DraftProtected", "Equipment.LegacyFixture"))
                val legacy = saved.tags.single { it.name == "Equipment.LegacyFixture" }
                check(legacy.rule == null)
            }.clickClosing("#tag-copy")
            .clickClosing("#tag-save")
            .step("copied tag is independent and preserves its null legacy rule") {
                val tags = GameplayTagAssetStorage().readOfficial(libraryId).getOrThrow()!!.tags
                check(tags.any { it.name == "Equipment.LegacyFixture" })
                // The copy is named with the suffix _Copy and, like its source, has no rule.
                val copy = tags.single { it.name == "Equipment.LegacyFixture_Copy" }
                check(copy.rule == null)
            }.clickClosing("#tag-delete")
            .clickClosing("#tag-delete")
            .clickClosing("#tag-save")
            .step("delete copied tag preserves its source") {
                val tags = GameplayTagAssetStorage().readOfficial(libraryId).getOrThrow()!!.tags
                check(tags.any { it.name == "Equipment.LegacyFixture" })
                check(tags.none { it.name == "Equipment.LegacyFixture_Copy" })
            }.click("#tag-category-state")
            .typeInto("#tag-search", "State.DraftProtected")
            .clickClosing("#tag-edit-State.DraftProtected")
            .clickClosing("#tag-create-child")
            .clickClosing("#tag-save")
            .step("child is saved with its parent path") {
                // The child's name is the parent path followed by .NewTag.
                check(GameplayTagAssetStorage().readOfficial(libraryId).getOrThrow()!!
                    .tags.any { it.name == "State.DraftProtected.NewTag" })
            }.step("open production bounded tag selector") { context ->
                GameplayTagSelectionScreen.open(
                    context.mc().screen!!,
                    "层级标签选择",
                    emptySet(),
                ) { pickedTags = it }
            }.awaitElement("#gameplay-tag-picker")
            .step("tag picker is bounded and has visible confirmation") { context ->
                val popup = context.el("#gameplay-tag-picker").bounds()
                val confirm = context.el("#gameplay-tag-picker-apply").bounds()
                // The popup must be smaller than the scaled window, at most 340 by 280, and the
                // apply button must lie horizontally within it.
                check(popup.width() < context.mc().window.guiScaledWidth && popup.height() < context.mc().window.guiScaledHeight)
                check(popup.width() <= 340f && popup.height() <= 280f)
                check(confirm.x() >= popup.x() && confirm.x() + confirm.width() <= popup.x() + popup.width())
            }.step("filter state tags") { context ->
                (context.el("#gameplay-tag-picker-category").`as`(Selector::class.java) as Selector<Int>).setValue(0, true)
            }.clickClosing("#tag-edit-State.DraftProtected.NewTag")
            .screenshot("hierarchical_tag_picker")
            .clickClosing("#gameplay-tag-picker-apply")
            .step("picker commits the exact leaf and returns to the editor") {
                // Exact set equality: only the clicked leaf may be returned, with no parents
                // added.
                check(pickedTags == setOf("State.DraftProtected.NewTag"))
            }.teardown("close and clean isolated draft fixtures") { context ->
                context.mc().setScreen(null)
                if (prepared) {
                    // Each profile is deleted only if its id is still listed, since the steps
                    // above may already have removed it.
                    listOf(profileId, profileId + "_copy").forEach {
                        if (it in AttributeProfileStorage().ids()) AttributeProfileStorage().deleteAndCommit(it)
                    }
                    val storage = GameplayTagAssetStorage()
                    // Restore the original library, or drop the one created for this scenario.
                    previousTags?.let { storage.writeAndCommit(libraryId, it).getOrThrow() } ?: run {
                        // The library is deleted only if it is still listed, and only on this
                        // branch, where the scenario had created it from an empty seed.
                        if (libraryId in storage.listIds()) storage.deleteAndCommit(libraryId)
                    }
                }
            }
    }
}
