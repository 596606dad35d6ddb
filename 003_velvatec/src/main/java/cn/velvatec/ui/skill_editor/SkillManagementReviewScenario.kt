/*
 * A development-only UI scenario that drives the skill management screen with real mouse presses
 * and typed text, covering rename, copy, move, delete, group rename, group deletion and group
 * creation, and checks each result through the storage APIs. A setup step clears leftover test
 * groups and commits two fixtures bound to different models into one group. The steps are chained
 * by reassigning `current`, so each step relies on the assets created or removed by the steps
 * before it. Most edits are first checked as drafts, then the screen is closed and reopened before
 * saving, so the checks show that unsaved drafts survive a reopen.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.asset.SkillEditorSession
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.resources.ResourceLocation
import java.nio.file.Path

/**
 * The scenario is registered in the ui_scenario registry with the development-only environment
 * flag.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "skill_management_review",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class SkillManagementReviewScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // Requires a loaded world, and allows 120 000 ms for the whole chain of steps.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // The list shows a fixture id such as this one as item id skill-item-000_review-player,
        // with the slash replaced by a dash.
        val player = "000_review/player"
        val zombie = "000_review/zombie"
        val actions = ActionAssetStorage("default")
        val skills = SkillAssetStorage("default")
        // The press and release run as separate step closures, so the coordinates live in these
        // shared variables to make the release land where the press did.
        var x = 0f
        var y = 0f

        // Splits a click into a press step and a release step. It first requires the element to be
        // visible and active with non-zero bounds, so a click on a hidden or disabled element
        // fails at once. The click point is the center of the bounds, for example 70 for a left
        // edge of 20 and a width of 100.
        fun definePress(scenario: ScenarioBuilder, id: String): ScenarioBuilder = scenario
            .step("press $id using laid out bounds") { c ->
                val element = c.el("#$id").element()
                check(element.isVisible && element.isActive)
                val bounds = c.el("#$id").bounds()
                check(bounds.width() > 0f && bounds.height() > 0f)
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }
            .step("release $id at original position") { c ->
                c.input().mouseUp(x, y, 0)
            }

        // Presses back, waits until no screen is open, then opens a new shell for the given model
        // and selects the skills tab again. Callers that work on the zombie fixture pass
        // "dbe:zombie" so that its skill is listed.
        fun defineReopen(scenario: ScenarioBuilder, label: String, model: String = "dbe:vanilla_player"): ScenarioBuilder =
            definePress(scenario, "skill-back")
                .waitUntil("management closed before $label") { c -> c.mc().screen == null }
                .openScreen(label) { defineScreen(model) }
                .awaitModularUI()
                .let { definePress(it, "skill-tab-skills") }

        // Setup requires a run directory path containing "skill-client" and GUI scale 4, so
        // laid-out bounds match the screenshots. It deletes test groups left from earlier runs,
        // saves the session, then discards, drafts and commits both fixtures.
        var current = s.step("prepare isolated mixed model group") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            check(c.mc().options.guiScale().get() == 4)
            val session = SkillEditorSession("default")
            // Only groups that are present in the session are passed to deleteGroup.
            listOf("000_copy", "000_move", "000_renamed", "001_empty")
                .filter { it in session.groups }
                .forEach(session::deleteGroup)
            session.save()
            listOf(player to "dbe:default", zombie to "dbe:zombie").forEach { (actionId, modelId) ->
                actions.discard(actionId)
                // Each fixture is written as a draft and then committed, and both calls must
                // report ok.
                check(actions.writeDraft(actionId, ActionAsset(id = actionId, displayName = "Review skill", model = ActionModelBinding(modelId, "entity"))).getOrThrow().ok)
                check(actions.commit(actionId).ok)
                check(skills.read(actionId) != null) { "Fixture was not committed: $actionId" }
            }
        }
            .openScreen("open player skill management") { defineScreen() }
            .awaitModularUI()

        // With nothing selected, only the two creation buttons may be active, though all six
        // buttons are laid out. The group starts collapsed, so neither fixture item exists yet.
        current = definePress(current, "skill-tab-skills")
            .step("toolbar visible without selection and groups initially collapsed") { c ->
                listOf("skill-new", "skill-group-new", "skill-rename", "skill-copy", "skill-move", "skill-delete").forEach { id ->
                    val element = c.el("#$id").element()
                    check(element.isVisible && element.sizeWidth > 0f && element.sizeHeight > 0f)
                    check(element.isActive == (id == "skill-new" || id == "skill-group-new"))
                }
                check(c.query().withId("skill-group-000_review").count() == 1)
                check(c.query().withId("skill-item-000_review-player").count() == 0)
                check(c.query().withId("skill-item-000_review-zombie").count() == 0)
            }
            .screenshot("toolbar_visible_groups_collapsed")
        // After expanding, only the player fixture is listed, and delete must still be inactive.
        current = definePress(current, "skill-group-toggle-000_review")
            .step("expanded list only contains compatible model and protects mixed group") { c ->
                check(c.query().withId("skill-item-000_review-player").count() == 1)
                check(c.query().withId("skill-item-000_review-zombie").count() == 0)
                check(!c.el("#skill-delete").element().isActive)
            }

        current = definePress(current, "skill-item-000_review-player")
        current = definePress(current, "skill-rename").typeInto("#skill-name", "Renamed skill")
        // Confirming the rename changes only the draft: the committed name stays "Review skill".
        current = definePress(current, "skill-management-confirm").step("rename is a draft until save") {
            check(skills.read(player)!!.name == "Review skill")
            check(skills.read(player, draft = true)!!.name == "Renamed skill")
        }
        current = defineReopen(current, "reopen unsaved display name")
        // Saving commits the new name, leaves the model binding as dbe:default, and leaves the
        // zombie fixture's name untouched.
        current = definePress(current, "skill-save").step("name saved without changing identity or model") {
            check(skills.read(player)!!.name == "Renamed skill")
            check(skills.read(player)!!.model.matches(ActionModelBinding("dbe:default", "entity")))
            check(skills.read(zombie)!!.name == "Review skill")
        }

        // The reopened screen shows the group collapsed, so it is expanded and the item is
        // reselected before the tab switch checks that the expansion is kept.
        current = definePress(current, "skill-group-toggle-000_review")
        current = definePress(current, "skill-item-000_review-player")
        current = definePress(current, "skill-tab-actions")
        current = definePress(current, "skill-tab-skills")
            .step("return retains manually expanded group") { c ->
                check(c.query().withId("skill-item-000_review-player").count() == 1)
            }
            .screenshot("skill_toolbar_selected")

        // Copying onto the existing id must be rejected: the dialog keeps the typed id, stays at
        // least 240 wide, and the original asset is unchanged.
        current = definePress(current, "skill-copy").typeInto("#skill-copy-id", player)
        current = definePress(current, "skill-management-confirm")
            .step("duplicate copy keeps dialog input and original asset") { c ->
                check(c.el("#skill-copy-id").`as`(TextField::class.java).text == player)
                check(c.el("#skill-copy-id").bounds().width() >= 240f)
                check(skills.read(player)!!.name == "Renamed skill")
            }
            .screenshot("copy_conflict_keeps_input")
        // The same field is retyped with a free id. The copy then exists only as a draft, and its
        // single effect points at the copy's own id.
        current = current.typeInto("#skill-copy-id", "000_copy/player_copy")
        current = definePress(current, "skill-management-confirm").step("copy has its own draft and identity") {
            check(skills.read("000_copy/player_copy") == null)
            check(skills.read("000_copy/player_copy", draft = true)!!.effects.single().actionId == "000_copy/player_copy")
        }
        current = defineReopen(current, "reopen unsaved copy")
        current = definePress(current, "skill-save").step("reopened copy saved") {
            check(skills.read("000_copy/player_copy") != null)
        }

        current = definePress(current, "skill-group-toggle-000_copy")
        current = definePress(current, "skill-item-000_copy-player_copy")
        // Moves the saved copy from group 000_copy into directory 000_move, and the change is
        // checked only after a reopen and save.
        current = definePress(current, "skill-move").typeInto("#skill-move-directory", "000_move")
        current = definePress(current, "skill-management-confirm")
        current = defineReopen(current, "reopen unsaved move")
        current = definePress(current, "skill-save").step("copy and move preserve original and save destination") {
            check(skills.read("000_copy/player_copy") == null)
            check(skills.read("000_move/player_copy") != null)
            check(skills.read(player)!!.name == "Renamed skill")
        }

        current = definePress(current, "skill-group-toggle-000_move")
        current = definePress(current, "skill-item-000_move-player_copy")
        current = definePress(current, "skill-delete")
        // Cancelling the delete dialog must leave the draft in place.
        current = definePress(current, "skill-management-cancel")
            .step("cancel deletion leaves asset untouched") {
                check(skills.read("000_move/player_copy", draft = true) != null)
            }
        current = definePress(current, "skill-delete")
        current = definePress(current, "skill-management-confirm")
        current = defineReopen(current, "reopen unsaved deletion")
        current = definePress(current, "skill-save").step("confirmed copy deletion saved") {
            check(skills.read("000_move/player_copy") == null)
        }

        // This deletion is saved without a reopen, and the zombie fixture, which is not listed for
        // this model, must still exist.
        current = definePress(current, "skill-group-toggle-000_review")
        current = definePress(current, "skill-item-000_review-player")
        current = definePress(current, "skill-delete")
        current = definePress(current, "skill-management-confirm")
        current = definePress(current, "skill-save").step("deletion preserves hidden incompatible skill") {
            check(skills.read(player) == null && skills.read(zombie) != null)
        }

        // The model is chosen by clicking its row in the selector list. The row is found by the
        // candidate's index, and its center is position plus half the size, for example 110 for x
        // 10 and width 200.
        current = definePress(current, "skill-model")
            .step("select zombie model with actual input") { c ->
                val picker = c.el("#skill-model").`as`(Selector::class.java)
                val candidates = picker.candidates
                val index = candidates.indexOf(ActionModelBinding("dbe:zombie", "entity"))
                check(index >= 0)
                val row = picker.listView.children[index]
                check(row.isVisible && row.sizeWidth > 0f && row.sizeHeight > 0f)
                x = row.positionX + row.sizeWidth / 2f
                y = row.positionY + row.sizeHeight / 2f
                c.input().mouseDown(x, y, 0)
            }
            .step("release model option") { c ->
                c.input().mouseUp(x, y, 0)
            }
            .waitUntil("zombie selection is applied") { c ->
                c.query().withId("skill-item-000_review-zombie").count() == 1
            }
        // Pressing the group header selects the group itself, so rename edits the group name
        // field.
        current = definePress(current, "skill-group-000_review")
        current = definePress(current, "skill-rename").typeInto("#skill-group-name", "000_renamed")
        current = definePress(current, "skill-management-confirm")
        current = defineReopen(current, "reopen unsaved group rename", "dbe:zombie")
        // Renaming the group relocates the zombie skill to 000_renamed/zombie with the same model
        // binding.
        current = definePress(current, "skill-save").step("group rename saved with model preserved") {
            check(skills.read(zombie) == null)
            check(skills.read("000_renamed/zombie")!!.model == ActionModelBinding("dbe:zombie", "entity"))
        }.screenshot("skill_group_renamed")

        current = definePress(current, "skill-group-000_renamed")
        current = definePress(current, "skill-delete")
        current = definePress(current, "skill-management-confirm")
        current = defineReopen(current, "reopen unsaved group deletion", "dbe:zombie")
        current = definePress(current, "skill-save").step("confirmed group deletion saved") {
            check(skills.read("000_renamed/zombie") == null)
        }

        // The new empty group is saved without a reopen.
        current = definePress(current, "skill-group-new").typeInto("#skill-group-name", "001_empty")
        current = definePress(current, "skill-management-confirm")
        current = definePress(current, "skill-save").step("new empty group saved") {
            // The empty group is expected to show up even when drafts are excluded, so
            // saving must have stored it.
            check("001_empty" in skills.groups(drafts = false))
        }
        // A fresh screen is opened to check that the empty group is still listed.
        current.openScreen("reopen management with initial collapsed state") { defineScreen() }
            .awaitModularUI()
            .let { definePress(it, "skill-tab-skills") }
            .step("new group remains available after reopening") { c ->
                check(c.query().withId("skill-group-001_empty").count() == 1)
            }
            .screenshot("toolbar_reopened")
    }

    /**
     * Builds the editor for an entity model index in the "default" pack and returns its timeline
     * shell, which the scenario opens as the screen.
     */
    private fun defineScreen(model: String = "dbe:vanilla_player"): AnimationEditorShellScreen = AnimationEditorScreen(
        null,
        ModelIndex("entity", ResourceLocation.parse(model)),
        packId = "default"
    ).createTypedTimelineShell()
}
