/*
 * Drives the animation editor through a full skill editing workflow with real mouse and key
 * events. It seeds two saved skills in a throwaway pack, opens the editor, then edits the cooldown
 * field across both skills. After each stage it checks the document's dirty flag and the draft and
 * official copies in storage. Steps are only queued here on the ScenarioBuilder and run later in
 * the order added, so locals such as owner, x and y are written by one step and read by a later
 * one. Save, cancel and discard on the unsaved dialog are each exercised, followed by a rename and
 * a context-menu delete.
 */
package cn.velvatec.ui.animation_editor.uitest

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path

/**
 * 技能编辑完整用例。
 */
@LDLRegisterClient(
    name = "skill_editing_workflow",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class SkillEditingWorkflowScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The scenario needs a loaded world, and the whole run fails if it takes longer than 120
        // 000 ms.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // The same pack id scopes the asset storage, the category storage checks and the deletion
        // at setup, so every run starts from the two seeded skills.
        val pack = "aaa_skill_workflow"
        val storage = ActionAssetStorage(pack)
        // This is lateinit because it is assigned inside the setup step, which runs after define
        // has returned, and is read only by later steps.
        lateinit var owner: AnimationEditorScreen
        // The press step stores its point here so that the matching release step ends the click at
        // the same spot.
        var x = 0f
        var y = 0f
        // Each call adds a press step and a release step. The press step fails unless the element
        // is visible, active and has a non-zero size, and then presses at the center of its
        // bounds.
        fun defineClick(s: ScenarioBuilder, id: String) {
            s.step("press $id") {
                val el = it.el("#$id").`as`(UIElement::class.java)
                check(el.isVisible && el.isActive && el.sizeWidth > 0 && el.sizeHeight > 0)
                val b = it.el("#$id").bounds()
                x = b.centerX(); y = b.centerY()
                it.input().mouseDown(x, y, 0)
            }.step("release $id") { it.input().mouseUp(x, y, 0) }
        }
        s.step("prepare isolated saved skills") {
            // Setup refuses to run unless the working directory path contains skill-client, which
            // keeps the pack deletion below inside that run directory.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            // The old pack is deleted only if discover finds it, and getOrThrow fails the step
            // when deletion fails.
            LocalPackAccess.discover(pack)?.let { LocalPackAccess.deletePack(pack).getOrThrow() }
            listOf("first", "second").forEach { id ->
                val asset = ActionAsset(id = id, model = ActionModelBinding("dbe:vanilla_player", "entity"),
                    windows = listOf(ActionWindow(typeId = "dbe:attack_window", name = "hit", startTime = 0.2, endTime = 1.0)))
                // Each skill is written as a draft and committed, so both start as official
                // assets; the check after the first switch expects the official cooldown to be
                // 0.0.
                check(storage.writeDraft(id, asset).getOrThrow().ok)
                check(storage.commit(id).ok)
            }
            owner = AnimationEditorScreen(DbeWorkspaceTypedShellScreen(null),
                ModelIndex.parse("[entity]dbe:vanilla_player")!!, packId = pack)
        }.openScreen("open skill details") { owner.createTypedTimelineShell() }.awaitModularUI()
        defineClick(s, "animation-editor-action-first")
        // This polls until the click has made first the active action.
        s.waitUntil("skill inspector ready") { owner.document.activeActionId == "first" }
            .step("read only open is clean and route fields are absent") {
                check(!owner.document.dirty)
                check(it.query().withId("skill-input").count() == 0)
                check(it.query().withId("skill-priority").count() == 0)
            }
        defineClick(s, "skill-section-costs")
        defineClick(s, "skill-cooldown")
        defineClick(s, "skill-section-usage")
        // The clicks on the sections and the cooldown field only move focus, so they must not mark
        // the document dirty.
        s.step("focus without editing remains clean") { check(!owner.document.dirty) }
            .waitUntil("window hit geometry ready") {
                val timeline = it.el("#animation-editor-timeline-element")
                val element = timeline.`as`(
                    AnimationEditorTypedTimelineElement::class.java)
                // single() throws unless the document holds exactly one node. While no hit rect
                // exists, the step scrolls near the bottom of the timeline and returns false so
                // the wait polls again.
                val visible = element.nodeHitRect(owner.document.nodes.single().guid) != null
                if (!visible) timeline.bounds().let { b ->
                    it.input().scroll(b.centerX(), b.y() + b.height() - 16f, -1.0)
                }
                visible
            }
            .step("press real timeline window") {
                val element = it.el("#animation-editor-timeline-element").`as`(
                    AnimationEditorTypedTimelineElement::class.java)
                val hit = checkNotNull(element.nodeHitRect(owner.document.nodes.single().guid))
                // The press lands at the center of the node's hit rect, the same geometry the
                // timeline element reports for hits.
                x = hit.x + hit.width / 2f; y = hit.y + hit.height / 2f
                it.input().mouseDown(x, y, 0)
            }
            .step("release window") { it.input().mouseUp(x, y, 0) }
            .step("window selected") { check(owner.document.selectedNode() != null) }
        defineClick(s, "animation-editor-action-first")
        s.checkExists("#animation-editor-inspector-selected-action")
            .step("returning to skill details did not edit") { check(!owner.document.dirty) }
            .screenshot("skill_sections")
        defineClick(s, "skill-tab-skills")
        s.checkExists("#skill-item-first")
        defineClick(s, "skill-tab-actions")
        // This types cooldown 2 into first, then switches to second without saving.
        s.typeInto("#skill-cooldown", "2")
        defineClick(s, "animation-editor-action-second")
        // Switching stages the edit as a draft: first's draft holds 2.0 while its official copy
        // still holds 0.0, and no unsaved dialog is shown.
        s.step("switching skills stages without saving or prompting") {
            check(owner.document.activeActionId == "second")
            check(it.query().withId("skill-unsaved-dialog").count() == 0)
            val first = storage.readDraft("first").getOrThrow()!!
            check(first.skill.cooldownSeconds == 2.0)
            storage.readOfficial("first").getOrThrow()!!.let { check(it.skill.cooldownSeconds == 0.0) }
        }.typeInto("#skill-cooldown", "3")
        defineClick(s, "skill-tab-skills")
        // Leaving for the skills tab with second's pending edit of 3 has to bring up the unsaved
        // dialog.
        s.checkExists("#skill-unsaved-dialog").screenshot("real_changes_prompt")
        defineClick(s, "skill-unsaved-save")
        // One save commits the staged draft of first (2.0) and the current edit of second (3.0),
        // and leaves no pending category changes.
        s.checkExists("#skill-item-first").step("single save commits both edited skills") {
            storage.readOfficial("first").getOrThrow()!!.let { check(it.skill.cooldownSeconds == 2.0) }
            storage.readOfficial("second").getOrThrow()!!.let { check(it.skill.cooldownSeconds == 3.0) }
            check(!ActionCategoryStorage(pack).hasPendingChanges())
            check(ActionCategoryStorage(pack).read().getOrThrow().categories.isEmpty())
        }.screenshot("saved_management")
        // After the save, 4 goes to the active skill, which is second, and 5 goes to first after
        // the switch.
        defineClick(s, "skill-tab-actions")
        s.typeInto("#skill-cooldown", "4")
        defineClick(s, "animation-editor-action-first")
        s.typeInto("#skill-cooldown", "5")
        defineClick(s, "skill-tab-skills")
        s.checkExists("#skill-unsaved-dialog")
        defineClick(s, "skill-unsaved-cancel")
        // Cancel closes the dialog but keeps the document at 5.0 and second's staged draft at 4.0.
        s.step("cancel keeps current edits and earlier skill draft") {
            check(owner.document.skillRules.cooldownSeconds == 5.0)
            storage.readDraft("second").getOrThrow()!!.let { check(it.skill.cooldownSeconds == 4.0) }
        }
        defineClick(s, "skill-tab-skills")
        // Discard drops both drafts while the official copies stay at the values saved earlier,
        // 2.0 and 3.0.
        defineClick(s, "skill-unsaved-discard")
        s.checkExists("#skill-item-first")
            .step("discard clears all staged skills without touching saved assets") {
                check(storage.readDraft("first").getOrThrow() == null)
                check(storage.readDraft("second").getOrThrow() == null)
                storage.readOfficial("first").getOrThrow()!!.let { check(it.skill.cooldownSeconds == 2.0) }
                storage.readOfficial("second").getOrThrow()!!.let { check(it.skill.cooldownSeconds == 3.0) }
            }
        defineClick(s, "skill-tab-actions")
        s.step("return after discard restores saved document without pending edits") {
            // On return the document reloads first's saved cooldown of 2.0 with no pending edits.
            check(owner.document.skillRules.cooldownSeconds == 2.0)
            check(!owner.document.dirty)
        }.screenshot("discarded_details")
        defineClick(s, "skill-tab-skills")
        // This renames second through the skill management dialog before moving on to deletion.
        defineClick(s, "skill-item-second")
        defineClick(s, "skill-rename")
        s.typeInto("#skill-name", "Renamed second")
        defineClick(s, "skill-management-confirm")
        defineClick(s, "skill-tab-actions")
        s.step("open skill context menu with right mouse") {
            val b = it.el("#animation-editor-action-second").bounds()
            // Button 1 is the right mouse button, which opens the action's context menu.
            x = b.centerX(); y = b.centerY(); it.input().mouseDown(x, y, 1)
        }.step("release context menu") { it.input().mouseUp(x, y, 1) }
        // The next check requires that this menu item brings up the delete dialog.
        defineClick(s, "animation-editor-context-menu-0-3")
        s.checkExists("#skill-delete-dialog")
            .step("confirm deletion with Enter") { it.input().keyDown(257, 0); it.input().keyUp(257, 0) }
            .step("deletion dialog closes and skill disappears") {
                check(it.query().withId("skill-delete-dialog").count() == 0)
                check(it.query().withId("animation-editor-action-second").count() == 0)
                // The deletion stays pending in category storage until it is saved.
                check(ActionCategoryStorage(pack).hasPendingChanges())
            }
        defineClick(s, "skill-tab-skills")
        // The pending delete makes the unsaved dialog appear on leaving, and saving it removes
        // second's official asset.
        defineClick(s, "skill-unsaved-save")
        s.step("Enter deletion is persisted") { check(storage.readOfficial("second").getOrThrow() == null) }
            .screenshot("managed_skill_deleted_from_details")
    }
}
