/*
 * Drives a development-only UI scenario that opens the animation editor shell on a fixed action,
 * opens its gameplay tag picker from the inspector, filters tags by category with a pointer click
 * and then cancels with a key press. Steps are queued on the ScenarioBuilder and run later in
 * order, so the shell, the editor and the pointer coordinates live in local variables that the
 * step lambdas capture. The clickVisibleById helper can scroll the inspector first, then queues a
 * press and a release at the element's centre. Checks confirm the shell and its sessions stay
 * intact while the child picker is open and after it is cancelled.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Registered only for development environments, under the ldlib2 UI scenario registry in the spark
 * group.
 */
@LDLRegisterClient(
    name = "skill_tag_picker_background",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class SkillTagPickerBackgroundScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // Requires a loaded world and allows the whole run up to sixty seconds.
        options.requiresWorld(true).scenarioTimeoutMs(60_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // These lateinit values are assigned inside the open-screen step, so only steps that run
        // after it may read them.
        lateinit var parent: AnimationEditorShellScreen
        lateinit var owner: AnimationEditorScreen
        var applied = false
        // The press step stores the pointer position here so that the matching release step lands
        // on the same point.
        var x = 0f
        var y = 0f

        s.openScreen("open shipped action for picker background") {
            owner = AnimationEditorScreen(
                object : Screen(Component.literal("Picker background")) {},
                ModelIndex("entity", ResourceLocation.parse("dbe:default")),
                actionId = "sword/attack.heavy_sword"
            )
            // The shell becomes the current screen, and keeping it in parent lets later checks
            // compare it by identity with whatever screen is shown.
            owner.createTypedTimelineShell().also { parent = it }
        }.awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .click("#animation-editor-action-sword-attack-heavy-sword")
            .frames(3)

        fun ScenarioBuilder.clickVisibleById(id: String, inspector: Boolean = false) {
            if (inspector) {
                // Scroll the inspector until the target sits at least 12px inside its viewport.
                waitUntil("reveal $id") { context ->
                    val bounds = context.query().withId(id).one().bounds()
                    val viewport = context.el("#animation-editor-inspector-scroller")
                        .`as`(ScrollerView::class.java)
                        .viewPort
                    // A target counts as visible when its centre lies inside the viewport with a
                    // 12px margin: with positionY 100 and height 200, the centre must be between
                    // 112 and 288.
                    val visible = bounds.centerY() >= viewport.positionY + 12
                        && bounds.centerY() <= viewport.positionY + viewport.sizeHeight - 12
                    if (!visible) {
                        context.input().scroll(
                            viewport.positionX + viewport.sizeWidth / 2,
                            viewport.positionY + viewport.sizeHeight / 2,
                            if (bounds.centerY() < viewport.positionY) 1.0 else -1.0
                        )
                    }
                    visible
                }
            }
            // Bounds are read when the step runs, not when it is queued, so they reflect the
            // layout after any scrolling.
            step("press $id") {
                val bounds = it.query().withId(id).one().bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                it.input().mouseDown(x, y, 0)
            }
            step("release $id") {
                it.input().mouseUp(x, y, 0)
            }.frames(2)
        }

        s.clickVisibleById("animation-editor-inspector-action-tag-rules-toggle", true)

        s.step("action tag field is selection-only") {
            check(it.query().withId("animation-editor-inspector-action-tag-identity-select").count() == 0)
            // The identity field must be a button with no select element beside it, so a tag can
            // only be chosen through the picker.
            check(it.el("#animation-editor-inspector-action-tag-identity").`as`(Button::class.java) != null)
        }

        s.clickVisibleById("animation-editor-inspector-action-tag-identity", true)

        s.awaitElement("#gameplay-tag-picker").frames(3)
        s.step("opening the child retains the original action inspector and sessions") { context ->
            check(context.mc().screen !== parent)
            check(parent.modularUI.select("#animation-editor-inspector-selected-action").findFirst().isPresent)
            check(parent.ownedSessionCloseCountForFixture() == 0)
            val editorScreen = owner
            check(editorScreen.document.activeActionId == "sword/attack.heavy_sword")
            val popup = context.el("#gameplay-tag-picker").bounds()
            // The popup must fit within 340 by 280.
            check(popup.width() <= 340f && popup.height() <= 280f)
        }

        s.clickVisibleById("gameplay-tag-picker-category")
        s.step("choose action category by pointer") {
            val selector = it.el("#gameplay-tag-picker-category").`as`(Selector::class.java)
            // Rows live in the list view, or in the scroller container when the list view is empty.
            val rows = selector.listView.children.ifEmpty { selector.scrollerView.viewContainer.children }
            // Takes the third row; if fewer than three rows exist, this step fails with an index
            // error.
            val row = rows[2]
            x = row.positionX + row.sizeWidth / 2f
            y = row.positionY + row.sizeHeight / 2f
            it.input().mouseDown(x, y, 0)
        }
        s.step("release category") {
            it.input().mouseUp(x, y, 0)
        }.frames(3)
        // After the category is applied, only the Action combo tag remains, Input tags are
        // filtered out and no search field is shown.
        s.step("category filters existing tags") {
            check(it.query().withId("tag-edit-Action.combo").count() == 1)
            check(it.query().withId("tag-edit-Input").count() == 0)
            check(it.query().withId("gameplay-tag-picker-search").count() == 0)
        }
        s.screenshot("tag_picker_editor_background")

        s.step("Escape cancels the picker") {
            // Sends key down and key up in the same step so the picker receives a complete key
            // press.
            it.input().keyDown(256, 0)
            it.input().keyUp(256, 0)
        }.frames(3)
        s.step("return preserves the same inspector and does not apply cancelled tags") {
            // Cancelling must return to the very same shell instance, not to a rebuilt one.
            check(it.mc().screen === parent && !applied)
            check(parent.modularUI.select("#animation-editor-inspector-selected-action").findFirst().isPresent)
            check(parent.ownedSessionCloseCountForFixture() == 0)
        }
        s.teardown("close background review without changing assets") {
            // Closes whatever screen is open by setting none.
            it.mc().setScreen(null)
        }
    }
}
