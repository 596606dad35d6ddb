/*
 * Builds a UI test scenario that writes 27 skill assets into a separate pack and opens skill
 * management. It then clicks the "bow" and "hammer" group enable toggles, checking draft values
 * through SkillAssetStorage and saved values through readOfficial. The steps run in order and
 * share the captured x, y and oldTop variables. A press always releases at the same point it
 * pressed. The final step closes the screen.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path
import kotlin.io.path.absolutePathString

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "skill_group_toggle",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class SkillGroupToggleScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The scenario needs a loaded world and fails if it runs longer than 120 000 ms.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        val pack = "zz_group_toggle"
        val storage = ActionAssetStorage(pack)
        // Each press step writes x and y and the release step that follows reads them. oldTop
        // holds the container position from before the wheel event so the later waitUntil can
        // measure the scroll.
        var x = 0f
        var y = 0f
        var oldTop = 0f

        fun ScenarioBuilder.press(id: String): ScenarioBuilder {
            return step("press $id") { context ->
                val bounds = context.el("#$id").bounds()
                // Fails the press if the element has zero width or height, so a click is never
                // sent to a point that lies outside it.
                check(bounds.width() > 0f && bounds.height() > 0f)
                x = bounds.centerX()
                y = bounds.centerY()
                context.input().mouseDown(x, y, 0)
            }.step("release $id") { it.input().mouseUp(x, y, 0) }
        }

        s.step("create isolated grouped skills") {
            // The scenario refuses to run unless the working directory path contains
            // "skill-client", because it writes into pack storage.
            check(Path.of("").absolutePathString().contains("skill-client"))
            LocalPackStorage(pack).ensurePack()
            (listOf("bow/a", "bow/nested/b", "hammer/a") + (1..24).map { "hammer/skill_$it" })
                .forEach { id ->
                    val draft = ActionAsset(
                        id = id,
                        model = ActionModelBinding("dbe:vanilla_player", "entity"),
                        skill = SkillRules(enabled = id != "bow/nested/b")
                    )
                    // Each of the 27 ids (3 named plus hammer/skill_1..24) is written as a draft
                    // and committed, so draft and official state start out equal. Only
                    // bow/nested/b starts disabled, which leaves the bow group partly enabled.
                    check(storage.writeDraft(id, draft).getOrThrow().ok)
                    check(storage.commit(id).ok)
                }
        }.openScreen("open grouped skill management") {
            AnimationEditorScreen(null, ModelDefaultHumanoid.animatedPlayerIndex, packId = pack).createTypedTimelineShell()
        }.awaitModularUI().press("skill-tab-skills").awaitElement("#skill-group-enabled-bow")
            .screenshot("group_partial").press("skill-group-enabled-bow").step("partial group enables every descendant in draft only") {
                // Pressing a partly enabled group enables every bow descendant, including the
                // nested one, but only in draft. The official copy of bow/nested/b stays disabled
                // until a save.
                check(draft(pack, "bow/a") && draft(pack, "bow/nested/b") && draft(pack, "hammer/a"))
                check(!storage.readOfficial("bow/nested/b").getOrThrow()!!.skill.enabled)
            }.press("skill-group-enabled-bow").step("whole group disables without touching hammer") {
                // A second press on the now fully enabled bow group disables all of its
                // descendants, while hammer/a keeps its draft value.
                check(!draft(pack, "bow/a") && !draft(pack, "bow/nested/b") && draft(pack, "hammer/a"))
            }.press("skill-group-enabled-bow").step("collapsed group also enables descendants") {
                // A third press enables the bow descendants again.
                check(draft(pack, "bow/a") && draft(pack, "bow/nested/b"))
            }.press("skill-save").step("group enable saved") {
                // After the save, the official copy of bow/nested/b is enabled.
                check(storage.readOfficial("bow/nested/b").getOrThrow()!!.skill.enabled)
            }.press("skill-group-enabled-hammer").press("skill-save").step("hammer batch saved independently") {
                // The hammer group was fully enabled, so one press disables it. After the save,
                // the last hammer skill is officially disabled and bow/a keeps its saved enabled
                // state.
                check(!storage.readOfficial("hammer/skill_24").getOrThrow()!!.skill.enabled)
                check(storage.readOfficial("bow/a").getOrThrow()!!.skill.enabled)
            }.press("skill-group-toggle-hammer").step("scroll one notch over list") { c ->
                val scroll = c.el("#skills-list-scroll").`as`(ScrollerView::class.java)
                // The scroller's content Y position is recorded before the wheel event. The
                // waitUntil passes once it has moved up by at least 30.
                oldTop = scroll.viewContainer.positionY
                val viewport = scroll.viewPort
                // Sends one wheel notch (delta -1.0) at the centre of the viewport so the event
                // lands over the list.
                c.input().scroll(
                    viewport.positionX + viewport.sizeWidth / 2f,
                    viewport.positionY + viewport.sizeHeight / 2f,
                    -1.0
                )
            }.waitUntil("wheel moves at least one full row") { c ->
                oldTop - c.el("#skills-list-scroll").`as`(ScrollerView::class.java).viewContainer.positionY >= 30f
            }.screenshot("group_scrolled")
            .press("skill-tab-actions").press("skill-tab-skills").step("return retains official group state") {
                // Switching to the actions tab and back must show the saved values again: hammer
                // disabled and bow enabled.
                check(!draft(pack, "hammer/a") && draft(pack, "bow/a"))
            }.screenshot("group_saved_return").teardown("close management") { it.mc().setScreen(null) }
    }

    /**
     * Reads a skill's enabled flag from SkillAssetStorage. getValue throws if the pack has no such
     * id.
     */
    private fun draft(pack: String, id: String) =
        SkillAssetStorage(pack).all().getValue(id).enabled
}
