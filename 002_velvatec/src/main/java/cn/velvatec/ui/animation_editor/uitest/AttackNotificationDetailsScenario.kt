/*
 * Registers a development-only UI scenario that creates an isolated attack-window notification in
 * its own local pack, opens it in the animation editor, edits its name, duration and damage
 * through the inspector, and checks the stored asset and graph after each edit and after
 * reopening. The helper methods only append steps to the builder, so everything runs later in the
 * order it was defined. defineOpen sets owner, which later steps read. defineClick passes the
 * press point to its release step through x and y. The teardown removes the fixture, and the steps
 * of a HitDodgeScenario are then appended to the same run.
 */
package cn.velvatec.ui.animation_editor.uitest

import cn.velvatec.action.authoring.AttackWindowParameters
import cn.velvatec.action.notifications.asset.NotificationLibraryAsset
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.tools.storage.notification.NotificationLibraryStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.skill_editor.HitDodgeScenario
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "attack_notification_details",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class AttackNotificationDetailsScenario : UIScenario {
    /**
     * Replaced on every defineOpen, so later steps always query the screen opened most recently.
     */
    private lateinit var owner: AnimationEditorScreen
    /**
     * Shared between the press and release steps of defineClick, because each step is a separate
     * closure.
     */
    private var x = 0f
    private var y = 0f

    override fun configure(options: ScenarioOptions) {
        // Scenario needs a loaded world and may run for up to 90 seconds.
        options.requiresWorld(true).scenarioTimeoutMs(90_000)
    }

    override fun define(s: ScenarioBuilder) {
        val pack = "zz_attack_notification_details"
        val id = "custom/window/zz_review_damage"
        val storage = NotificationLibraryStorage()
        // Aborts at once unless the working directory path contains "skill-client" and the GUI
        // scale is 4.
        s.step("prepare graph with stale legacy defaults") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            check(c.mc().options.guiScale().get() == 4)
            // Deletes any pack left over from an earlier run so the scenario starts empty.
            LocalPackAccess.discover(pack)?.let { LocalPackAccess.deletePack(pack).getOrThrow() }
            // Refuses to run if the notification ID already exists officially, so no existing
            // entry is overwritten.
            check(storage.readOfficial(id).getOrThrow() == null) { "Isolated notification ID already exists" }
            val type = ActionWindowTypeRegistry.standard().find("dbe:attack_window")!!
            val asset = NotificationLibraryAsset(
                displayName = "Review Attack",
                typeId = type.id,
                defaultDuration = 1.0,
                parameters = type.defaultParameters()
            )
            // The asset is created and committed with the type's default parameters, and only then
            // is the graph rewritten with damage 7.5. This leaves the asset's own fields holding
            // defaults while the graph holds the real values.
            check(storage.createDraft(id, asset).getOrThrow().ok)
            check(storage.commit(id).ok)
            val entry = storage.readOfficial(id).getOrThrow()!!
            val graph = AttackWindowParameters.write(
                entry.graphJson!!,
                mapOf("damage" to 7.5, "damage_type" to "groin_hit")
            )
            check(storage.writeGraphDraft(id, graph).getOrThrow().ok)
            check(storage.commit(id).ok)
        }
        defineOpen(s, pack, id)
        defineReveal(s, "animation-editor-inspector-notification-name")
        s.typeInto("#animation-editor-inspector-notification-name", "Review Renamed")
        defineReveal(s, "animation-editor-inspector-notification-duration")
        s.typeInto("#animation-editor-inspector-notification-duration", "2")
        defineReveal(s, "animation-editor-inspector-notification-damage")
        // Reads storage directly, so each typed edit above must already have been saved by the
        // time this step runs.
        s.step("metadata edits preserve graph values") {
            val saved = storage.readOfficial(id).getOrThrow()!!
            check(saved.asset.displayName == "Review Renamed")
            check(saved.asset.defaultDuration == 2.0)
            check(AttackWindowParameters.read(saved.graphJson!!)["damage"] == 7.5)
            val details = owner.typedSelectedNotificationDetails()!!
            check(details.node.typedFields["damage_type"] == "groin_hit")
        }.screenshot("metadata_preserves_attack")
        // Typing "1" sets damage to 1.0, which the next checks expect in the saved graph.
        s.typeInto("#animation-editor-inspector-notification-damage", "1")
        defineReveal(s, "attack-details-damage")
        defineClick(s, "attack-details-damage")
        s.step("notification folding preserves saved damage") { c ->
            check(c.el("#attack-details-damage-content").bounds().height() == 0f)
            check(AttackWindowParameters.read(storage.readOfficial(id).getOrThrow()!!.graphJson!!)["damage"] == 1.0)
        }.screenshot("notification_categories_collapsed")
        // Opens a fresh screen so the values below come from storage and not from the earlier
        // editor state.
        defineOpen(s, pack, id)
        defineReveal(s, "animation-editor-inspector-notification-damage")
        s.step("reopen preserves changed damage and other graph inputs") {
            val saved = storage.readOfficial(id).getOrThrow()!!
            check(AttackWindowParameters.read(saved.graphJson!!)["damage"] == 1.0)
            check(AttackWindowParameters.read(saved.graphJson!!)["damage_type"] == "groin_hit")
            val details = owner.typedSelectedNotificationDetails()!!
            check(details.node.typedFields["damage"] == 1.0)
            // Damage must live only in the graph and never be copied into the asset's typedFields.
            check(!saved.asset.parameters.getAsJsonObject("typedFields").has("damage"))
        }.screenshot("reopened_notification_damage")
        s.teardownServer("remove isolated notification fixture") {
            check(storage.delete(id).ok)
            LocalPackAccess.discover(pack)?.let { LocalPackAccess.deletePack(pack).getOrThrow() }
        }
        // These steps run after the fixture teardown, in the same builder.
        HitDodgeScenario().define(s)
    }

    private fun defineClick(s: ScenarioBuilder, id: String) {
        s.step("press $id") { c ->
            val e = c.el("#$id")
            val b = e.bounds()
            // Fails the step rather than clicking an element that is hidden, inactive or
            // zero-sized.
            check(e.element().isVisible && e.element().isActive && b.width() > 0 && b.height() > 0)
            x = b.centerX()
            y = b.centerY()
            c.input().mouseDown(x, y, 0)
        }.step("release $id") { c -> c.input().mouseUp(x, y, 0) }
    }

    private fun defineReveal(s: ScenarioBuilder, id: String) {
        // waitUntil retries this check, and each failed pass scrolls one notch toward the element.
        // For example, with viewport y 100 and height 200, the accepted centre range is 112..288.
        // A centre at 50 scrolls by +1.0, and a centre at 300 scrolls by -1.0.
        s.waitUntil("reveal $id") { c ->
            val b = c.el("#$id").bounds()
            val v = c.el("#animation-editor-inspector-scroller").`as`(ScrollerView::class.java).viewPort
            val top = v.positionY + 12
            val bottom = v.positionY + v.sizeHeight - 12
            val visible = b.centerY() in top..bottom
            if (!visible) {
                c.input().scroll(
                    v.positionX + v.sizeWidth / 2,
                    v.positionY + v.sizeHeight / 2,
                    if (b.centerY() < v.positionY + 12) 1.0 else -1.0
                )
            }
            visible
        }
    }

    private fun defineOpen(s: ScenarioBuilder, pack: String, id: String) {
        s.openScreen("open isolated notification library") {
            owner = AnimationEditorScreen(null, ModelDefaultHumanoid.animatedPlayerIndex, packId = pack)
            owner.createTypedTimelineShell()
        }.awaitModularUI()
        defineClick(s, "animation-editor-tab-notifies")
        s.typeInto("#animation-editor-navigator-search", "zz_review_damage")
        // The element ID spells the notification ID with hyphens in place of its slashes and
        // underscores.
        defineClick(s, "animation-editor-notification-custom-window-zz-review-damage")
        // Waits until the inspector's selected item is this notification before later steps read
        // details.
        s.waitUntil("notification inspector ready") {
            owner.typedSelectedNotificationDetails()?.item?.id == id
        }
    }
}
