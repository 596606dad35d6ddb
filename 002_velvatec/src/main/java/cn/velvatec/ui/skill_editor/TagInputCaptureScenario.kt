/*
 * Drives the real skill editor through a dev-only UI scenario that checks gameplay-tag input
 * capture and the consistency of saved mappings. The first step builds a throwaway pack holding
 * one input tag and one binding. The scenario then opens the editor and captures a keyboard key, a
 * mouse button and a wheel scroll, checking after each whether the draft or the official copy in
 * InputMappingAssetStorage changed. Later steps seed redirected and orphaned mappings, repair them
 * and check the localized labels. The private fields x and y carry pointer coordinates from each
 * press step to the release step that follows it.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.input_mapping.asset.InputDeviceType
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.asset.InputTriggerType
import cn.velvatec.model.ModelIndex
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagRedirect
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.hud.AttributeHudPosition
import cn.velvatec.ui.hud.AttributeHudSettingsScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants
import com.mojang.logging.LogUtils

import java.nio.file.Files
import java.nio.file.Path

/** Real UI scenario for tag input capture and mapping consistency. */
@LDLRegisterClient(
    name = "tag_input_capture",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class TagInputCaptureScenario : UIScenario {
    private var x = 0f
    private var y = 0f

    /**
     * The world is required because the scenario opens in-game screens, and the 120-second timeout
     * covers the long chain of steps.
     */
    override fun configure(options: ScenarioOptions) { options.requiresWorld(true).scenarioTimeoutMs(120_000) }

    override fun define(s: ScenarioBuilder) {
        // A fixed pack id is used so that the preparation step can find and delete the leftovers
        // of an earlier run before rebuilding the pack.
        val pack = "aaa_input_capture"
        val tag = "Input.CaptureReview"
        val storage = InputMappingAssetStorage(pack)
        s.step("prepare isolated input tag") {
            // The run stops unless the working directory path contains "skill-client", and this
            // check comes before any pack is deleted.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            LocalPackAccess.discover(pack)?.let { LocalPackAccess.deletePack(pack).getOrThrow() }
            val session = TagEditorSession(pack)
            session.add(GameplayTagDefinition(tag, category = GameplayTagCategory.INPUT))
            session.input(InputMappingAsset(bindings = listOf(InputMappingBinding("capture", outputTag = tag))))
            session.save()
            // A zero-filled 32 MiB file is written into the pack's resources, so key capture runs
            // while a large file sits in the pack.
            val model = LocalPackRoots.packRoot(pack).resolve("files/resources/recording-latency.bin")
            Files.createDirectories(model.parent)
            Files.write(model, ByteArray(32 * 1024 * 1024))
        }.openScreen("open actual tag editor") { defineOpen(pack) }.awaitModularUI()
        // The tab, the category and the tag row must be clicked in this order, because each click
        // reveals the element with the next id.
        defineClick(s, "skill-tab-tags"); defineClick(s, "tag-category-input"); defineClick(s, "tag-edit-$tag")
        defineClick(s, "tag-mapping-0-capture", detail = true)
        s.checkExists("#tag-input-capture").step("capture keyboard key") { c ->
            val started = System.nanoTime()
            // The second argument is the modifier mask, and the draft check below expects it to
            // appear as the control modifier.
            c.input().keyDown(75, 2)
            c.input().keyUp(75, 0)
            val millis = (System.nanoTime() - started) / 1_000_000
            LogUtils.getLogger().info("[InputCapture] keyboardMillis={} modelMiB=32", millis)
            // The elapsed time covers the key press and release, so a capture that blocks the UI
            // for a second or more fails this step.
            check(millis < 1_000) { "Key recording blocked UI for $millis ms" }
        }.step("keyboard stored in draft only") {
            val b = storage.readDraft().getOrThrow()!!.bindings.single()
            check(b.device == InputDeviceType.KEYBOARD && b.keyCode == 75 && b.modifiers.control)
            // The official copy must still report KEY_SPACE, which shows that capturing changed
            // only the draft and not the saved asset.
            check(storage.readOfficial().getOrThrow()!!.bindings.single().keyCode == InputConstants.KEY_SPACE)
        }
        defineClick(s, "tag-mapping-0-capture", detail = true)
        // Escape ends the capture. The next check requires the binding captured earlier to stay
        // unchanged.
        s.step("cancel capture") { c -> c.input().keyDown(InputConstants.KEY_ESCAPE, 0); c.input().keyUp(InputConstants.KEY_ESCAPE, 0) }
            .step("cancel retains keyboard binding") { check(storage.readDraft().getOrThrow()!!.bindings.single().keyCode == 75) }
        defineClick(s, "tag-mapping-0-capture", detail = true)
        // The press is stored in x and y because the release happens in a separate step and must
        // land on the same point.
        s.step("capture mouse button") { c -> val b = c.el("#tag-input-capture-target").bounds(); x = b.centerX(); y = b.centerY(); c.input().mouseDown(x, y, 1) }
            .step("release mouse button") { c -> c.input().mouseUp(x, y, 1) }
            .step("mouse stored") { check(storage.readDraft().getOrThrow()!!.bindings.single().let { it.device == InputDeviceType.MOUSE_BUTTON && it.keyCode == 1 }) }
            .screenshot("mouse_binding")
        defineClick(s, "tag-mapping-0-capture", detail = true)
        s.step("capture wheel") { c -> val b = c.el("#tag-input-capture-target").bounds(); c.input().scroll(b.centerX(), b.centerY(), -1.0) }
        defineClick(s, "tag-save")
        // The wheel scroll of -1.0 is expected to be stored as key code -1 with a PRESS trigger.
        // Because tag-save was clicked, it must now be in the official copy.
        s.step("wheel saved") { check(storage.readOfficial().getOrThrow()!!.bindings.single().let { it.device == InputDeviceType.MOUSE_WHEEL && it.keyCode == -1 && it.trigger == InputTriggerType.PRESS }) }
            .openScreen("reopen saved mapping") { defineOpen(pack) }.awaitModularUI()
        defineClick(s, "skill-tab-tags"); defineClick(s, "tag-category-input"); defineClick(s, "tag-edit-$tag")
        defineClick(s, "tag-mapping-0-capture", detail = true)
        s.step("cancel after reopen") { c -> c.input().keyDown(InputConstants.KEY_ESCAPE, 0); c.input().keyUp(InputConstants.KEY_ESCAPE, 0) }
            .step("saved mapping survives reopen") { check(storage.readOfficial().getOrThrow()!!.bindings.single().keyCode == -1) }
            .screenshot("reopened_mapping")
            .step("seed historical redirected and missing mapping drafts") {
                val session = TagEditorSession(pack)
                // getValue throws if the session has no "input" library, so the step fails instead
                // of seeding into a missing file.
                val file = session.state.libraries.getValue("input")
                // The redirect maps Input.NewTag to the current tag, so a binding that names the
                // old tag should be listed under the current one.
                session.change(session.state.copy(libraries = session.state.libraries + ("input" to file.copy(
                    redirects = listOf(GameplayTagRedirect("Input.NewTag", tag))
                ))))
                session.input(session.state.input.copy(bindings = session.state.input.bindings + listOf(
                    InputMappingBinding("old-alias", outputTag = "Input.NewTag"),
                    InputMappingBinding("missing", outputTag = "Input.Missing")
                )))
            }
            .openScreen("reopen legacy mappings") { defineOpen(pack) }.awaitModularUI()
        defineClick(s, "skill-tab-tags"); defineClick(s, "tag-category-input"); defineClick(s, "tag-edit-$tag")
        s.step("redirected mapping is visible under the current tag") { c ->
            check(c.query().withId("tag-mapping-1").count() == 1)
            check(c.query().withId("tag-missing-0").count() == 1)
        }
        defineClick(s, "tag-save")
        s.step("failed save preserves drafts and exposes repair") { c ->
            check(c.el("#tag-status").text().contains("Input.Missing"))
            // Under en_us, the status text must contain no characters in the code-point range from
            // 0x4E00 up to, but not including, 0xA000.
            if (c.mc().languageManager.selected == "en_us") check(!c.el("#tag-status").text().any { it.code in 0x4E00 until 0xA000 })
            // Three draft bindings remain after the failed save: the captured one, old-alias and
            // missing. The failed save therefore discarded nothing.
            check(storage.readDraft().getOrThrow()!!.bindings.size == 3)
        }
        // After the missing entry is opened, the repair target must appear, and it must offer no
        // add buttons for mappings or combinations.
        defineClick(s, "tag-missing-0"); s.checkExists("#tag-repair-target")
            .step("repair only exposes existing mappings") { c ->
                check(c.query().withId("tag-mapping-add").count() == 0)
                check(c.query().withId("tag-combination-add").count() == 0)
            }
        // In the repair view, mapping 0 is expected to be the orphan that points at Input.Missing.
        defineClick(s, "tag-mapping-0-delete", detail = true)
        defineClick(s, "tag-save")
        s.step("removing orphan permits save and canonicalizes legacy names") { c ->
                val saved = storage.readOfficial().getOrThrow()!!.bindings
                // Two bindings should remain, and both must name the current tag, because saving
                // rewrites the redirected Input.NewTag to its target.
                check(saved.size == 2 && saved.all { it.outputTag == tag })
                check(c.query().withId("tag-missing-0").count() == 0)
                check(c.query().withId("tag-repair-target").count() == 0)
                // A null draft shows that a successful save clears the draft file.
                check(storage.readDraft().getOrThrow() == null)
            }
            .screenshot("repaired_legacy_mappings")
            .step("localized labels and formatted values") { c ->
                if (c.mc().languageManager.selected == "en_us") {
                    check(c.el("#skill-title").text() == "Skill editor")
                    check(c.el("#tag-save").text() == "Save")
                    check(c.el("#tag-status").text().startsWith("Tags, input mappings"))
                    // The check expects the prefix symbol and the number 3 to be placed into the
                    // formatted mapping label.
                    check(skillText("text.mapping_number", "unused", "\u2304", 3).string == "\u2304 Mapping 3")
                    check(AttributeHudPosition.HEALTH.label == "Above health")
                }
            }
        defineClick(s, "skill-tab-skills"); s.screenshot("localized_skill_management")
        defineClick(s, "skill-tab-attributes"); defineClick(s, "attribute-profile-new")
        defineClick(s, "attribute-create"); defineClick(s, "attribute-add")
        // Before this step runs, the attribute tab clicks create a new profile and add an
        // attribute, so the form heading and save button exist.
        s.step("attribute form translated without changing draft values") { c ->
                if (c.mc().languageManager.selected == "en_us") {
                    check(c.el("#attribute-form-heading").text() == "Edit attribute")
                    check(c.el("#attribute-save").text() == "Save profile")
                }
            }.screenshot("localized_attribute_form")
            .openScreen("open localized HUD settings") { AttributeHudSettingsScreen() }
            .awaitModularUI().screenshot("localized_hud_settings")
    }

    /**
     * When detail is true, this first waits until the element's center is at least 12 units inside
     * the editor scroll viewport, scrolling one notch per poll. For example, with positionY 100
     * and height 200, a center at 50 is outside 112..288, so it scrolls by +1.0. A center at 300
     * scrolls by -1.0. After the wait, it presses and releases the left button at the element's
     * center.
     */
    private fun defineClick(s: ScenarioBuilder, id: String, detail: Boolean = false) {
        if (detail) s.waitUntil("reveal $id") { c ->
            val b = c.query().withId(id).one().bounds()
            val v = c.el("#tag-editor-content-scroll").`as`(ScrollerView::class.java).viewPort
            val visible = b.centerY() >= v.positionY + 12 && b.centerY() <= v.positionY + v.sizeHeight - 12
            if (!visible) c.input().scroll(
                v.positionX + v.sizeWidth / 2, v.positionY + v.sizeHeight / 2,
                if (b.centerY() < v.positionY + 12) 1.0 else -1.0
            )
            visible
        }
        // A zero-size element fails the step here, instead of receiving a click at a meaningless
        // point.
        s.step("press $id") { c -> val b = c.query().withId(id).one().bounds(); check(b.width() > 0 && b.height() > 0); x = b.centerX(); y = b.centerY(); c.input().mouseDown(x, y, 0) }
            .step("release $id") { c -> c.input().mouseUp(x, y, 0) }
    }

    /**
     * Each open builds a fresh editor for the given pack and returns its typed timeline shell. The
     * `!!` throws if the model index string fails to parse.
     */
    private fun defineOpen(pack: String): AnimationEditorShellScreen =
        AnimationEditorScreen(null, ModelIndex.parse("[entity]dbe:default")!!, packId = pack).createTypedTimelineShell()
}
