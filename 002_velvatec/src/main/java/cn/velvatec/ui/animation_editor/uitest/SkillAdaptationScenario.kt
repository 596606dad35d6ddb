/*
 * Drives the animation editor, in development builds only, through the life of a skill that starts
 * with no animation. The setup step builds a throwaway local pack holding a committed, empty
 * action and one probe animation file, then reloads packs. Later steps set a duration, save,
 * reopen, add a grant, rename, drag the probe animation onto the fragment lane and save again.
 * Each helper and step call only queues work on the ScenarioBuilder, which runs it in order. The
 * closures share `editor` and the pointer coordinates, so `openEditor` must run before any step
 * that reads `editor`. Teardown deletes the pack whether or not the steps passed.
 */
package cn.velvatec.ui.animation_editor.uitest

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.PackLoader
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackSession
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.animation_editor.AnimationEditorTimelineRoot
import cn.velvatec.ui.animation_editor.AnimationEditorTimelineRowKind
import cn.velvatec.ui.animation_editor.AnimationEditorDragPayload
import cn.velvatec.ui.animation_editor.Rect
import cn.velvatec.ui.animation_editor.AnimationEditorTimelineRows

import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Path

import net.minecraft.resources.ResourceLocation

import org.lwjgl.glfw.GLFW

/** UI scenario covering animation-free skills in the animation editor. */
@LDLRegisterClient(
    name = "skill_adaptation",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class SkillAdaptationScenario : UIScenario {

    /**
     * The scenario needs a loaded world and fails if the whole run takes longer than 120 seconds.
     */
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val packId = "zz_skill_adaptation"
        val actionId = "group/skill"
        val actionStorage = ActionAssetStorage(packId)
        val probePath = ResourceLocation.parse(
            LocalPackAssetIdentity.namespace(packId, "dbe") + ":animations/probe",
        )
        // This key names clip `probe.hit` under the probe animation path. It is used below both as
        // the navigator search text and as the source of the asset element id.
        val probeKey = AnimationAssetReference.encode(ModelIndex("animation", probePath), "probe.hit")
        // Assigned only when an `openEditor` screen step runs, so every later step reads the most
        // recently opened editor.
        lateinit var editor: AnimationEditorScreen
        // Mouse down and mouse up run as separate steps, so the release reads the coordinates that
        // the press or drag step stored here.
        var pointerX = 0f
        var pointerY = 0f
        // Queues a click on the centre of the element with this id. Before pressing, it checks
        // that the element is visible, active and has non-zero size, so a hidden or collapsed
        // button fails the scenario instead of clicking empty space.
        fun press(buttonId: String) {
            s.step("press $buttonId") { harness ->
                val button = harness.el("#$buttonId")
                val bounds = button.bounds()
                check(button.element().isVisible && button.element().isActive && bounds.width() > 0f && bounds.height() > 0f)
                pointerX = bounds.centerX()
                pointerY = bounds.centerY()
                harness.input().mouseDown(pointerX, pointerY, 0)
            }.step("release $buttonId") { it.input().mouseUp(pointerX, pointerY, 0) }
        }
        // Each call builds a new editor screen for the same pack and action, so any state it shows
        // after a reopen must come from storage rather than from the previous screen.
        fun openEditor() {
            s.openScreen("open animation free skill") {
                editor = AnimationEditorScreen(
                    null,
                    ModelDefaultHumanoid.animatedPlayerIndex,
                    packId = packId,
                    actionId = actionId,
                )
                editor.createTypedTimelineShell()
            }.awaitModularUI()
        }

        s.step("prepare isolated animation free skill") { harness ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            check(harness.mc().options.guiScale().get() == 4)
            // Removes any pack left by an earlier run so that the draft starts empty.
            if (LocalPackAccess.discover(packId) != null) {
                LocalPackAccess.deletePack(packId).getOrThrow()
            }
            val model = ActionModelBinding("dbe:vanilla_player", "entity")
            // The draft is committed so that `readOfficial` has an official copy with no duration
            // and no segments to compare against later.
            check(
                actionStorage.writeDraft(actionId, ActionAsset(id = actionId, model = model)).getOrThrow().ok,
            )
            check(actionStorage.commit(actionId).ok)
            LocalPackAccess.mutate(packId, ::writeProbeAnimation)
            // The pack graph is reread before the content so the new pack and its probe animation
            // appear in the editor's assets.
            PackLoader.readPackageGraph(false)
            PackLoader.readPackageContent(false)
        }
        openEditor()

        // Exercise the duration path before a source animation is chosen.
        s.typeInto("#animation-editor-inspector-action-length", "3.5")
        press("animation-editor-inspector-selected-action")
        s.step("explicit duration works without animation") {
            // No segments exist, so the 3.5 length can only come from the typed duration and not
            // from an animation.
            check(editor.document.actionSegments.isEmpty())
            check(editor.document.timelineLength == 3.5f)
            // 3.5 is exact in binary, so the float and its double widening both compare equal.
            check(editor.document.timelineLength.toDouble() == 3.5)
        }.screenshot("animation_free_duration")
        s.step("save through editor keyboard") { harness ->
            harness.input().keyDown(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL)
            harness.input().keyUp(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL)
        }.waitUntil("duration saved") {
            actionStorage.readOfficial(actionId).getOrThrow()?.duration == 3.5
        }
        s.closeScreen()
        openEditor()
        s.step("reopen restores authored duration") { harness ->
            check(editor.document.timelineLength == 3.5f)
            // Checks the text field as well as the document, so the field is shown to be filled
            // from the restored value.
            check(harness.el("#animation-editor-inspector-action-length").`as`(TextField::class.java).text.toFloat() == 3.5f)
        }.screenshot("duration_reopened")

        press("skill-tab-skills")
        // `group` is the folder part of action id `group/skill`.
        press("skill-group-group")
        press("skill-grant-add")
        s.step("new grant defaults to always available") { harness ->
            check(harness.el("#skill-grant-0-trigger").`as`(Selector::class.java).value == "ALWAYS")
            // A grant that is always available must show no button for adding conditions.
            check(harness.query().withId("skill-grant-0-all-add").count() == 0)
        }.screenshot("always_grant")

        // Rename the skill and verify the official copy keeps its group and content.
        press("skill-save")
        press("skill-item-group-skill")
        press("skill-rename")
        // The rename field holds only the leaf `skill`, not the full id `group/skill`.
        s.step("rename contains only leaf name") { harness ->
            check(harness.el("#skill-name").text() == "skill")
        }
        s.typeInto("#skill-name", "renamed")
        press("skill-management-confirm")
        press("skill-save")
        s.step("rename preserves group and content") {
            // The read still uses the original id: the rename only changed the display name, and
            // the group, the duration and the empty segment list stay the same.
            val saved = checkNotNull(actionStorage.readOfficial(actionId).getOrThrow())
            check(saved.displayName == "renamed")
            check(saved.duration == 3.5)
            check(saved.segments.isEmpty())
        }.screenshot("renamed_skill")
        s.closeScreen()

        // Drop a source-animation fragment while the edited skill is still
        // active; the saved official asset must contain it.
        openEditor()
        press("animation-editor-tab-assets")
        s.typeInto("#animation-editor-navigator-search", "probe.hit")
        // Lowercases the key and turns each character that is not a letter or digit into a hyphen,
        // so `probe.hit` becomes `probe-hit` inside the id.
        val assetId = "animation-editor-asset-${probeKey.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")}"
        // The curves root is collapsed only when it is expanded, because a second click would
        // expand it again. Collapsing it keeps the fragment lane inside the visible rows that are
        // searched next.
        s.step("collapse curves to reveal animation fragment track") { harness ->
            val curveRoot = AnimationEditorTimelineRoot.CURVES
            if (editor.document.isTimelineRootExpanded(curveRoot)) {
                val element = harness.el("#animation-editor-timeline-element").element()
                val timeline = Rect(element.contentX.toInt(), element.contentY.toInt(), element.contentWidth.toInt(), element.contentHeight.toInt())
                val curveRow = AnimationEditorTimelineRows.window(
                    timeline,
                    editor.document.timelineRows(),
                    0,
                )
                    .visibleRows.first { it.row.root == curveRoot }
                // Click the curves root row to collapse it.
                harness.input().mouseDown(timeline.x + 10f, curveRow.y + 8f, 0)
                harness.input().mouseUp(timeline.x + 10f, curveRow.y + 8f, 0)
            }
        }
        s.step("press animation without leaving skill") { harness ->
            val asset = harness.el("#$assetId").bounds()
            pointerX = asset.centerX()
            pointerY = asset.centerY()
            harness.input().mouseDown(pointerX, pointerY, 0)
            // Pressing an asset must not switch the active action away from the skill.
            check(editor.document.activeActionId == actionId)
        }.step("drag animation onto fragment lane") { harness ->
            val element = harness.el("#animation-editor-timeline-element").element()
            val timeline = Rect(element.contentX.toInt(), element.contentY.toInt(), element.contentWidth.toInt(), element.contentHeight.toInt())
            val lane = AnimationEditorTimelineRows.window(timeline, editor.document.timelineRows(), 0)
                .visibleRows.first {
                    it.row.kind == AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT
                }
            // The target point lies 24 pixels inside the right edge of the timeline and 8 pixels
            // into the fragment lane.
            pointerX = element.positionX + element.sizeWidth - 24f
            pointerY = lane.y + 8f
            harness.input().dragTo(pointerX, pointerY, 0)
            val screen = harness.mc().screen as AnimationEditorShellScreen
            // Fails at once if the drag handler no longer holds the animation payload, rather than
            // waiting for a drop that cannot happen.
            check(screen.modularUI.dragHandler.draggingObject is AnimationEditorDragPayload.AnimationAsset) {
                "Animation drag source was lost"
            }
        }.step("drop animation") { harness ->
            harness.input().dragTo(pointerX + 1f, pointerY, 0)
            harness.input().mouseUp(pointerX + 1f, pointerY, 0)
        }.waitUntil("fragment added while skill remains open") {
            // Both conditions must hold together: one segment was added and the edited skill is
            // still the active action.
            editor.document.activeActionId == actionId && editor.document.actionSegments.size == 1
        }.screenshot("animation_dropped_into_skill")
        s.step("save dropped fragment") { harness ->
            harness.input().keyDown(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL)
            harness.input().keyUp(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL)
        }.waitUntil("fragment saved") { actionStorage.readOfficial(actionId).getOrThrow()?.segments?.size == 1 }
        press("animation-editor-tab-actions")
        press("animation-editor-action-create")
        s.step("new timeline uses skill default name") {
            // A timeline created while skills are shown takes the default id `skill`.
            check(editor.document.activeActionId == "skill")
        }
        s.closeScreen()
        // Clears the screen before deleting the pack, so that no open editor is still using it.
        s.teardown("remove isolated skill") { harness ->
            harness.mc().setScreen(null)
            if (LocalPackAccess.discover(packId) != null) {
                LocalPackAccess.deletePack(packId).getOrThrow()
            }
        }
    }

    /**
     * Writes a one-clip animation file named `hit` (1.0 long, rotating `head`) into the pack,
     * creating parent folders first, and returns the path of the written file.
     */
    private fun writeProbeAnimation(session: LocalPackSession): java.nio.file.Path {
        val path = session.packRoot.resolve("files/resources/probe.animation.json")
        java.nio.file.Files.createDirectories(path.parent)
        return java.nio.file.Files.writeString(
            path,
            """{"animations":{"hit":{"animation_length":1.0,"bones":{"head":{"rotation":[0,20,0]}}}}}""",
        )
    }
}
