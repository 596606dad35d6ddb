/*
 * Drives the animation and skill editors with mouse input to check that each screen lists and
 * edits only the action bound to the selected model. A fresh pack holds two committed actions in
 * one "hit" group, one for the player model and one for the generic humanoid model. The test
 * checks the player view, switches to the humanoid from the skill manager, edits and saves its
 * cooldown, and reopens the editor. The steps must run in order, because each one relies on the
 * selection and saved data left by the one before. The click helper stores its point in the shared
 * x and y, so each release lands where its press did.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path

/** Verifies that skill management and editing stay scoped to the selected model. */
@LDLRegisterClient(
    name = "native_skill_model_scope",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class NativeSkillModelScopeScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(90_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val pack = "zz_native_skill_scope"
        val player = ModelDefaultHumanoid.animatedPlayerIndex
        val humanoid = ModelDefaultHumanoid.genericHumanoidIndex
        val storage = ActionAssetStorage(pack)
        // The hash code is read as unsigned before it is printed in hex, so a negative hash gives
        // plain hex digits with no minus sign.
        val groupRow = "animation-editor-action-group-${"hit".hashCode().toUInt().toString(16)}"
        var x = 0f
        var y = 0f

        s.step("prepare isolated mixed model group") {
            // The scenario refuses to run unless the working directory path contains skill-client.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            // Deleting a leftover pack means the run starts from only the two actions written
            // below, and getOrThrow stops the step if the delete fails.
            if (LocalPackAccess.discover(pack) != null) LocalPackAccess.deletePack(pack).getOrThrow()
            // Both actions share the hit group and a 1.0 second cooldown, so the save check can
            // later tell whether the player action was changed.
            listOf("player" to player, "humanoid" to humanoid).forEach { (state, model) ->
                val action = ActionAsset(
                    id = "hit/$state",
                    model = ActionModelBinding(model.location.toString(), model.type),
                    skill = SkillRules(cooldownSeconds = 1.0),
                )
                // Each action is written as a draft and then committed, and both calls must report
                // ok.
                check(storage.writeDraft(action.id, action).getOrThrow().ok)
                check(storage.commit(action.id).ok)
            }
        }.openScreen("open player skill details") {
            AnimationEditorScreen(parent = null, initialModelIndex = player, packId = pack).createTypedTimelineShell()
        }.awaitModularUI().step("GUI scale remains four") {
            // The later screenshots and bounds-based clicks run at this scale.
            check(it.mc().options.guiScale().get() == 4)
        }

        // Adds a press step and a release step. These steps run later, not while define is
        // building them, so x and y carry the point from one to the other. A bounds check with a
        // zero size fails first, so the click never goes to the origin.
        fun click(id: String) {
            s.step("press $id") { c ->
                val b = c.el("#$id").bounds()
                check(b.width() > 0 && b.height() > 0)
                x = b.centerX(); y = b.centerY(); c.input().mouseDown(x, y, 0)
            }.step("release $id") { it.input().mouseUp(x, y, 0) }
        }

        // Checks for exactly one element with id prefix+shown and none with prefix+hidden.
        fun verify(prefix: String, shown: String, hidden: String) {
            s.step("$prefix shows only $shown") { c ->
                check(c.query().withId("$prefix$shown").count() == 1)
                check(c.query().withId("$prefix$hidden").count() == 0)
            }
        }

        click(groupRow); verify("animation-editor-action-hit-", "player", "humanoid")
        click("animation-editor-action-hit-player")
        // The player's slot must be inactive and must not show the empty placeholder.
        s.step("native player slot is disabled") { c ->
            check(!c.el("#skill-slot").element().isActive)
            check(c.query().withId("skill-slot-empty").count() == 0)
        }
        click("skill-slot")
        // A click on the disabled slot must add no children and must leave the document clean.
        s.step("disabled player slot ignores clicks") { c ->
            val field = c.el("#skill-slot").element()
            check(!field.isActive && field.children.isEmpty())
            val editor = (c.mc().screen as AnimationEditorShellScreen).editorOwner()!!
            check(!editor.document.dirty)
        }.screenshot("player_automatic_playback")
        click("skill-tab-skills"); click("skill-group-toggle-hit")
        verify("skill-item-hit-", "player", "humanoid")
        click("skill-model")
        // The candidate index is also the row index. For example, with candidates [player,
        // humanoid], index 1 clicks the second row.
        s.step("choose humanoid in management with mouse") { c ->
            @Suppress("UNCHECKED_CAST")
            val selector = c.el("#skill-model").`as`(Selector::class.java) as Selector<ActionModelBinding>
            val target = ActionModelBinding(humanoid.location.toString(), humanoid.type)
            val index = selector.candidates.indexOf(target)
            check(index >= 0)
            // Rows come from the list view, or from the scroller container when the list view has
            // no children.
            val rows = selector.listView.children.ifEmpty { selector.scrollerView.viewContainer.children }
            val row = rows[index]
            check(row.sizeWidth > 0 && row.sizeHeight > 0)
            // Presses at the centre of the row, which is its position plus half its size.
            x = row.positionX + row.sizeWidth / 2
            y = row.positionY + row.sizeHeight / 2
            c.input().mouseDown(x, y, 0)
        }.step("release management model choice") { it.input().mouseUp(x, y, 0) }
        verify("skill-item-hit-", "humanoid", "player")
        s.screenshot("humanoid_management")

        click("skill-tab-actions")
        // The switch to the humanoid model may take several frames. The wait returns false until
        // the shell screen shows a document whose modelIndex is the humanoid.
        s.waitUntil("details switches to humanoid") { c ->
            val screen = c.mc().screen as? AnimationEditorShellScreen ?: return@waitUntil false
            screen.editorOwner()?.document?.modelIndex == humanoid
        }
        click(groupRow); verify("animation-editor-action-hit-", "humanoid", "player")
        click("animation-editor-action-hit-humanoid")
        s.step("native humanoid slot is disabled") { c ->
            check(!c.el("#skill-slot").element().isActive)
            check(c.query().withId("skill-slot-empty").count() == 0)
        }
        click("skill-slot")
        s.step("disabled humanoid slot ignores clicks") { c ->
            val field = c.el("#skill-slot").element()
            check(!field.isActive && field.children.isEmpty())
            val editor = (c.mc().screen as AnimationEditorShellScreen).editorOwner()!!
            check(!editor.document.dirty)
        }.screenshot("humanoid_automatic_playback")
        // The cooldown field now belongs to the humanoid action, and the save below writes it.
        s.typeInto("#skill-cooldown", "3")
        click("skill-tab-skills"); click("skill-unsaved-save")
        // Only hit/humanoid should hold 3.0. hit/player must keep its 1.0 cooldown and its own
        // model id.
        s.step("save keeps both model identities and player content") {
            val saved = storage.readOfficial("hit/humanoid").getOrThrow()!!
            check(saved.model.modelId == humanoid.location.toString() && saved.skill.cooldownSeconds == 3.0)
            val untouched = storage.readOfficial("hit/player").getOrThrow()!!
            check(untouched.model.modelId == player.location.toString() && untouched.skill.cooldownSeconds == 1.0)
        }
        click("skill-group-toggle-hit"); verify("skill-item-hit-", "humanoid", "player")
        s.step("close editor") { it.mc().setScreen(null) }
            .step("reopen selected model") {
                // The editor is opened with the player index but restoreSelection set to true, so
                // the check below expects the humanoid to stay selected.
                check(AnimationEditorClientDriver.open(player.toString(), restoreSelection = true))
            }.awaitModularUI()
        click(groupRow); verify("animation-editor-action-hit-", "humanoid", "player")
        s.screenshot("humanoid_details_reopened")
            .teardown("close fixture") { it.mc().setScreen(null) }
    }
}
