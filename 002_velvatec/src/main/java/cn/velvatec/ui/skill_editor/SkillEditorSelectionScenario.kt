/*
 * Drives the skill editor end to end with simulated mouse and keyboard input: it seeds a timeline
 * whose slot is unassigned, then checks slot undo and redo, that cooldown edits survive a section
 * collapse and a tab switch, saving, the pack and model selectors staying in sync across tabs, and
 * that reopening restores the remembered pack and model. The local helpers `click`, `pick` and
 * `selected` do not act when called; they append steps to the builder, so the order of calls in
 * `define` is the order of the steps. The vars `x` and `y` carry the press point into the matching
 * release step. `original` is captured in the first server step and written back in the last one.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "skill_editor_selection",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class SkillEditorSelectionScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The whole scenario may run for 180 s, and each server block is limited to 30 s by
        // `timeoutMs`.
        options.requiresWorld(true).scenarioTimeoutMs(180_000)
    }

    override fun define(s: ScenarioBuilder) {
        val base = ModelIndex.parse("[entity]dbe:default")!!
        val copied = ModelIndex.parse("[entity]pack_74657374__dbe:default")!!
        val zombie = ModelIndex.parse("[entity]dbe:zombie")!!
        val storage = ActionAssetStorage("default")
        val id = "unarmed/combo"
        var original: ActionAsset? = null
        var x = 0f
        var y = 0f
        s.timeoutMs(30_000).server("prepare isolated timeline") {
            // Stops the scenario unless the working directory path contains "skill-client", so the
            // storage writes below happen only in that run directory.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            original = storage.readOfficial(id).getOrThrow()
            // Start from an unassigned slot so the slot picker change is observable
            val draft = original!!.copy(slotId = null)
            // The draft is written and then committed, so the editor opens a timeline with no
            // slot.
            check(storage.writeDraft(id, draft).getOrThrow().ok)
            check(storage.commit(id).ok)
        }.openScreen("open skill details") {
            AnimationEditorScreen(null, base, actionId = id).createTypedTimelineShell()
        }.awaitModularUI()
            .step("skill tab is first and selected") { c ->
                check(c.el("#animation-editor-tab-actions").bounds().centerX() < c.el("#animation-editor-tab-assets").bounds().centerX())
                check(c.el("#animation-editor-action-create").element().isVisible)
            }
        // Throws if any other screen is open, so it may only be called in steps that run while the
        // editor shell is showing.
        fun owner(c: TestContext) = (c.mc().screen as AnimationEditorShellScreen).editorOwner()!!
        // With `scroll`, the inspector is first scrolled until the target is visible; press and
        // release are then queued as separate steps at one shared point.
        fun click(id: String, scroll: Boolean = false) {
            if (scroll) s.waitUntil("reveal $id") { c ->
                val b = c.el("#$id").bounds()
                val v = c.el("#animation-editor-inspector-scroller").`as`(ScrollerView::class.java).viewPort
                // The target's centre must lie 10 px inside the viewport; for example, with
                // `positionY` 100 and `sizeHeight` 200 the accepted range is 110..290.
                val min = v.positionY + 10; val max = v.positionY + v.sizeHeight - 10
                val ok = b.centerY() in min..max
                // A positive delta is used when the target is above the band and a negative one
                // otherwise; returning `ok` makes `waitUntil` retry until the target is inside.
                if (!ok) c.input().scroll(v.positionX + v.sizeWidth / 2, v.positionY + v.sizeHeight / 2, if (b.centerY() < v.positionY + 10) 2.0 else -2.0)
                ok
            }
            s.step("press $id") { c ->
                val e = c.el("#$id").element()
                // Fails rather than clicking an element that is hidden, inactive or has zero size.
                check(e.isVisible && e.isActive && e.sizeWidth > 0f && e.sizeHeight > 0f)
                val b = c.el("#$id").bounds()
                x = b.centerX(); y = b.centerY(); c.input().mouseDown(x, y, 0)
            }.step("release $id") { it.input().mouseUp(x, y, 0) }
        }
        fun pick(id: String, value: Any) {
            click(id)
            s.waitUntil("option $value visible") { c ->
                val picker = c.el("#$id").`as`(Selector::class.java)
                // If the value is not a candidate, the check fails and its message lists the
                // candidates.
                val index = picker.candidates.indexOf(value)
                check(index >= 0) { picker.candidates.toString() }
                // Assumes the list's children line up one-to-one with `candidates`.
                val item = picker.listView.children[index] as UIElement
                val viewport = picker.scrollerView.viewPort
                // A viewport with no height yet counts as showing the item; otherwise the whole
                // item must fit inside the viewport.
                val visible = item.isVisible && item.sizeHeight > 0f && (viewport.sizeHeight <= 0f || item.positionY >= viewport.positionY && item.positionY + item.sizeHeight <= viewport.positionY + viewport.sizeHeight)
                if (!visible) c.input().scroll(viewport.positionX + viewport.sizeWidth / 2, viewport.positionY + viewport.sizeHeight / 2, if (item.positionY < viewport.positionY) 1.0 else -1.0)
                visible
            }.step("press option $value") { c ->
                val picker = c.el("#$id").`as`(Selector::class.java)
                val index = picker.candidates.indexOf(value)
                val item = picker.listView.children[index] as UIElement
                // The press point is the item's centre, stored for the release step.
                x = item.positionX + item.sizeWidth / 2f; y = item.positionY + item.sizeHeight / 2f
                c.input().mouseDown(x, y, 0)
            }.step("release option $value") { it.input().mouseUp(x, y, 0) }
        }
        // Only asserts the selector's current value, with no input.
        fun selected(id: String, value: Any) {
            s.step("$id synchronized") { check(it.el("#$id").`as`(Selector::class.java).value == value) }
        }
        pick("skill-slot", "all")
        s.step("slot updates document") { check(owner(it).document.actionSlotId == "all") }
        click("animation-editor-undo")
        // Undo must return the slot to unset, that is null or empty.
        s.step("slot undo") { check(owner(it).document.actionSlotId.isNullOrEmpty()) }
        click("animation-editor-redo")
        s.step("slot redo") { check(owner(it).document.actionSlotId == "all") }
        click("skill-section-costs", true)
        s.typeInto("#skill-cooldown", "1.25")
        // Two more toggles close the section and reopen it before the document value is checked.
        click("skill-section-costs", true); click("skill-section-costs", true)
        s.step("collapse preserves field and document") { check(owner(it).document.skillRules.cooldownSeconds == 1.25) }
        click("skill-tab-tags"); selected("tag-pack", "default")
        click("skill-tab-actions")
        s.step("tab switch preserves unsaved skill fields") { check(owner(it).document.skillRules.cooldownSeconds == 1.25) }
        s.screenshot("skill_grouped_details")
        click("animation-editor-save")
        // Save is confirmed by reading the official asset until both the slot and the cooldown
        // appear.
        s.waitUntil("slot and cooldown saved") { storage.readOfficial(id).getOrNull()?.let { it.slotId == "all" && it.skill.cooldownSeconds == 1.25 } == true }
        pick("animation-editor-pack-selector", "test")
        s.waitUntil("details switched pack") { owner(it).packId == "test" }
        click("skill-tab-skills"); selected("skill-pack", "test")
        selected("skill-model", ActionModelBinding(copied.location.toString(), copied.type))
        click("skill-tab-attributes"); selected("attribute-pack", "test"); click("skill-tab-tags"); selected("tag-pack", "test")
        // Changing the tag pack also moves the attributes tab to "default", which shows the pack
        // choice is shared between tabs.
        pick("tag-pack", "default")
        click("skill-tab-attributes"); selected("attribute-pack", "default")
        // An invalid id is typed into an attribute so the next pack switch should be refused.
        click("attribute-edit-dbe_npc-stamina"); s.typeInto("#attribute-id", "invalid id")
        pick("attribute-pack", "test")
        selected("attribute-pack", "default")
        s.step("invalid field blocks pack switch without losing input") { c ->
            check(SkillEditorSelection.pack == "default")
            check(c.el("#attribute-id").`as`(TextField::class.java).text == "invalid id")
        }
        // A valid id lets the following switch to "test" go through.
        s.typeInto("#attribute-id", "dbe_npc:stamina")
        pick("attribute-pack", "test")
        click("skill-tab-tags"); selected("tag-pack", "test")
        click("skill-tab-attributes"); pick("attribute-pack", "default")
        click("skill-tab-skills"); selected("skill-pack", "default")
        pick("skill-model", ActionModelBinding(zombie.location.toString(), zombie.type))
        click("skill-tab-actions")
        s.waitUntil("management model reaches details") { owner(it).document.modelIndex == zombie }
        click("skill-back")
        // Reopening with `restoreSelection` must return true and bring back the zombie model
        // chosen before leaving.
        s.step("reopen through remembered editor entry") { check(AnimationEditorClientDriver.open(base.toString(), restoreSelection = true)) }.awaitModularUI()
            .step("reopen retains model and opens skills") { c ->
                check(owner(c).document.modelIndex == zombie && owner(c).packId == "default")
                check(c.el("#animation-editor-action-create").element().isVisible)
            }
        pick("animation-editor-pack-selector", "test"); s.waitUntil("test selected again") { owner(it).packId == "test" }
        click("skill-back")
        // After reopening, the "test" pack comes back with its own model binding instead of the
        // zombie model chosen under "default".
        s.step("reopen remembers test pack") { check(AnimationEditorClientDriver.open(base.toString(), restoreSelection = true)) }.awaitModularUI()
            .step("pack and model retained") { check(owner(it).packId == "test" && owner(it).document.modelIndex == copied) }
            .screenshot("skill_remembered_pack")
        // The editor is closed before the server step overwrites the timeline it had open.
        s.step("close before restoring fixture") { it.mc().setScreen(null) }
        s.timeoutMs(30_000).server("restore timeline") { check(storage.writeDraft(id, original!!).getOrThrow().ok); check(storage.commit(id).ok) }
    }
}
