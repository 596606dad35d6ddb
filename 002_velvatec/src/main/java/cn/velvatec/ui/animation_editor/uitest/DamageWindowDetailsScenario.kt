/*
 * Runs a dev-only UI scenario that seeds an isolated pack with three actions, edits attack and
 * defense window details through the animation editor's inspector and the attack window's
 * blueprint subgraph, saves, and checks what reaches official storage. The steps are only declared
 * in define and run later in order, so the current editor screen and the last click point live in
 * Ref holders that every later step reads. The private builder extensions each add a wait or a
 * step pair that locates an element or timeline window by geometry and sends raw mouse input.
 * After its own cleanup step, the scenario appends another scenario's steps to the same builder.
 */
package cn.velvatec.ui.animation_editor.uitest

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.authoring.AttackWindowParameters
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.animation_editor.AnimationEditorTypedTimelineElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import kotlin.jvm.internal.Ref
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.screens.InputModalScreen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW
import java.nio.file.Path

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "damage_window_details",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class DamageWindowDetailsScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The world must be loaded, and the whole run, including the appended scenario, must
        // finish within 120_000 ms, which is two minutes.
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val pack = "zz_damage_window_details"
        val storage = ActionAssetStorage(pack)
        // The screen is replaced when the editor is reopened, so steps read owner.element at run
        // time instead of capturing one instance.
        val owner = Ref.ObjectRef<AnimationEditorScreen>()
        // Both windows span 0.1 to 1.0 and differ only in type id and name; hit carries the attack
        // parameters and dodge the defense filter.
        val attack = ActionWindow(typeId = "dbe:attack_window", name = "hit", startTime = 0.1, endTime = 1.0)
        val defense = ActionWindow(typeId = "dbe:defense_window", name = "dodge", startTime = 0.1, endTime = 1.0)
        // These are shared click coordinates. Every clickWindow call overwrites them, and the
        // port-locating step also writes them.
        val x = Ref.FloatRef()
        val y = Ref.FloatRef()
        s.step("prepare isolated legacy attack values") {
            // The scenario fails unless the working directory path contains "skill-client", so the
            // pack deletion below can't run from any other directory.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            // A leftover pack from an earlier run is deleted first so every draft starts empty; a
            // failed deletion throws and stops the scenario.
            if (LocalPackAccess.discover(pack) != null) LocalPackAccess.deletePack(pack).getOrThrow()
            listOf("hit" to attack, "dodge" to defense).forEach { (id, window) ->
                val asset = ActionAsset(
                    id = id,
                    model = ActionModelBinding("dbe:vanilla_player", "entity"),
                    windows = listOf(window),
                )
                // Each draft must report ok before its graph is touched or the asset is committed.
                check(storage.writeDraft(id, asset).getOrThrow().ok)
                // Only the attack asset gets values in its notify graph draft: damage 7.5 and
                // damage_type "old_type". The later check expects 7.5 to show in the inspector
                // while the document stays clean.
                if (id == "hit") {
                    // The graph draft must exist after writeDraft; a null here fails through !!.
                    val graph = storage.readNotifyGraphDraft(id, window.notifyGraphRef).getOrThrow()!!
                    storage.writeNotifyGraphDraft(id, window.notifyGraphRef, AttackWindowParameters.write(graph, mapOf("damage" to 7.5, "damage_type" to "old_type"))).getOrThrow()
                }
                check(storage.commit(id).ok)
            }
            owner.element = AnimationEditorScreen(null, ModelDefaultHumanoid.animatedPlayerIndex, packId = pack)
            // The "missing" action references the animation "deleted.hurt", which a later step
            // expects the editor to report as removed while it keeps the defense window.
            val broken = ActionAsset(
                id = "missing",
                model = ActionModelBinding("dbe:vanilla_player", "entity"),
                segments = listOf(ActionAnimationSegment(animationName = "deleted.hurt")),
                windows = listOf(defense),
            )
            check(storage.writeDraft(broken.id, broken).getOrThrow().ok)
            check(storage.commit(broken.id).ok)
        }.openScreen("open damage details") { owner.element!!.createTypedTimelineShell() }.awaitModularUI()
            .clickElement("animation-editor-action-hit")
            .clickWindow(owner, x, y, doubleClick = false)
            .step("legacy damage is projected without dirtying document") {
                // The scenario requires GUI scale 4 and stops here under any other scale.
                check(it.mc().options.guiScale().get() == 4)
                // The damage read from the graph appears on the selected node, yet the document
                // must not be dirty, so showing the legacy value alone counts as no edit.
                check(owner.element!!.document.selectedNode()!!.typedFields["damage"] == 7.5)
                check(!owner.element!!.document.dirty)
            }.reveal("animation-editor-inspector-typed-damage")
            .typeInto("#animation-editor-inspector-typed-damage", "3")
            .reveal("attack-details-damage")
            .clickElement("attack-details-damage")
            .step("fold keeps unsaved damage and hides its fields") {
                // Clicking the damage header collapses its content to height 0, while the typed 3
                // stays in the node and the document stays dirty.
                check(it.el("#attack-details-damage-content").bounds().height() == 0f)
                check((owner.element!!.document.selectedNode()!!.typedFields["damage"] as Number).toDouble() == 3.0)
                check(owner.element!!.document.dirty)
            }.screenshot("attack_categories_collapsed")
            .clickElement("attack-details-shape")
            .reveal("animation-editor-inspector-typed-hitboxshape-0")
            .typeInto("#animation-editor-inspector-typed-hitboxshape-0", "1.25")
            .reveal("attack-details-shape")
            .clickElement("attack-details-shape")
            .reveal("attack-details-damage")
            .clickElement("attack-details-damage")
            .reveal("animation-editor-inspector-typed-damage-type")
            .typeInto("#animation-editor-inspector-typed-damage-type", "groin_hit")
            .reveal("animation-editor-inspector-typed-knockback-multiplier")
            .typeInto("#animation-editor-inspector-typed-knockback-multiplier", "2")
            .screenshot("attack_details")
            .clickWindow(owner, x, y, doubleClick = true)
            .waitUntil("real MGMC child") { it.mc().screen?.javaClass?.name == "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen" }
            .step("subgraph reflects details and focus attack node") {
                val screen = it.mc().screen!!
                // The screen's private "state" field is read by reflection to reach the graph
                // nodes and viewport.
                val state = screen.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(screen) as BlueprintState
                // single() fails if the subgraph holds zero or several hitbox-check nodes.
                val node = state.nodes.single { node -> node.typeId == "dbe_npc:attack_hitbox_check" }
                // The three inspector edits (3, groin_hit, 2) must already appear as input values
                // on the graph node.
                check(node.inputValues["damage"].asDouble == 3.0)
                check(node.inputValues["damage_type"].asString == "groin_hit")
                check(node.inputValues["knockback_multiplier"].asDouble == 2.0)
                // This sets the viewport offset so the node origin sits at (30, 35) at zoom 0.65.
                // For example, node.x 100 gives an x offset of 30 - 65 = -35.
                state.viewport.set(30f - node.x * 0.65f, 35f - node.y * 0.65f, 0.65f)
            }.step("open node damage editor through its port") {
                val screen = it.mc().screen!!
                val state = screen.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(screen) as BlueprintState
                val node = state.nodes.single { candidate -> candidate.typeId == "dbe_npc:attack_hitbox_check" }
                node.inputs.first { port -> port.id == "damage" }.let { port ->
                    val local = node.getPortPositionByName("damage", true)
                    // The click x lies 20 units plus the translated label width to the right of
                    // the damage port, converted to screen space; y is the port's own height.
                    x.element = state.viewport.toScreenX(local[0] + 20f + it.mc().font.width(Component.translatable(port.displayName)))
                    y.element = state.viewport.toScreenY(local[1])
                }
                // The computed point must fall inside the screen and at least 24 pixels below its
                // top edge before the press is sent.
                check(x.element in 0f..screen.width.toFloat() && y.element in 24f..screen.height.toFloat())
                it.input().mouseDown(x.element, y.element, 0)
                it.input().mouseUp(x.element, y.element, 0)
            }.waitUntil("native input modal open") { it.mc().screen is InputModalScreen }
            .step("edit node damage using keyboard") {
                // End moves the caret to the end, and 16 backspaces clear any existing value up to
                // 16 characters before typing 5 and confirming with Enter.
                it.input().keyDown(GLFW.GLFW_KEY_END, 0); it.input().keyUp(GLFW.GLFW_KEY_END, 0)
                repeat(16) { _ -> it.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0); it.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0) }
                it.input().charTyped('5', 0)
                it.input().keyDown(GLFW.GLFW_KEY_ENTER, 0); it.input().keyUp(GLFW.GLFW_KEY_ENTER, 0)
            }.waitUntil("back to graph") { it.mc().screen?.javaClass?.name == "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen" }
            .screenshot("attack_subgraph")
            .step("save graph and return with keyboard") {
                // Ctrl+S saves the graph and Escape leaves it. The next wait uses identity (===)
                // to require that the same editor instance is back, not a new one.
                it.input().keyDown(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL)
                it.input().keyUp(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL)
                it.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                it.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
            }.waitUntil("child returns to original owner") { (it.mc().screen as? AnimationEditorShellScreen)?.editorOwner() === owner.element!! }
            .step("subgraph edit updates details") {
                // The graph edit must flow back into the only document node as damage 5.0; on
                // failure the message lists all its typed fields.
                check((owner.element!!.document.nodes.single().typedFields["damage"] as Number).toDouble() == 5.0) { owner.element!!.document.nodes.single().typedFields.toString() }
            }.clickElement("animation-editor-action-dodge")
            .clickWindow(owner, x, y, doubleClick = false)
            .reveal("animation-editor-inspector-typed-immunedamagetype")
            .typeInto("#animation-editor-inspector-typed-immunedamagetype", "groin_hit")
            .reveal("animation-editor-inspector-typed-invertdamagetype-boolean")
            .clickElement("animation-editor-inspector-typed-invertdamagetype-boolean")
            .screenshot("defense_type_filter")
            .clickElement("skill-tab-skills")
            .clickElement("skill-unsaved-save")
            .step("both assets saved and graph is sole damage owner") {
                // The official notify graph, not the asset's typedFields, must hold all three
                // attack values.
                val graph = storage.readNotifyGraphOfficial("hit", attack.notifyGraphRef).getOrThrow()!!
                check(AttackWindowParameters.read(graph)["damage"] == 5.0); check(AttackWindowParameters.read(graph)["damage_type"] == "groin_hit"); check(AttackWindowParameters.read(graph)["knockback_multiplier"] == 2.0)
                val hit = storage.readOfficial("hit").getOrThrow()!!
                // The hitbox shape edit is stored in the window's typedFields array, and its first
                // entry must be 1.25.
                check(hit.windows.single().parameters.getAsJsonObject("typedFields").getAsJsonArray("hitboxShape")[0].asDouble == 1.25)
                val dodge = storage.readOfficial("dodge").getOrThrow()!!
                val fields = dodge.windows.single().parameters.getAsJsonObject("typedFields")
                check(fields["immuneDamageType"].asString == "groin_hit" && fields["invertDamageType"].asBoolean)
            }.openScreen("reopen saved details") {
                // A fresh editor instance replaces owner, so later window clicks and checks target
                // the reopened screen.
                owner.element = AnimationEditorScreen(null, ModelDefaultHumanoid.animatedPlayerIndex, packId = pack)
                owner.element!!.createTypedTimelineShell()
            }.awaitModularUI()
            .clickElement("animation-editor-action-hit")
            .clickWindow(owner, x, y, doubleClick = false)
            .reveal("animation-editor-inspector-typed-damage")
            .step("reopened damage preserved") {
                val node = owner.element!!.document.selectedNode()!!
                // The reopened document must show damage 5.0 with no unsaved changes.
                check((node.typedFields["damage"] as Number).toDouble() == 5.0 && !owner.element!!.document.dirty)
            }.screenshot("reopened_attack_details")
            .clickElement("animation-editor-action-missing")
            .step("missing animation removed with explicit notice and other tracks retained") {
                // Opening "missing" drops its only segment, records "deleted.hurt" as removed,
                // exposes a notice naming it, keeps the one window node, and marks the document
                // dirty so the cleanup needs saving.
                check(owner.element!!.document.actionSegments.isEmpty())
                check(owner.element!!.document.removedActionAnimations == listOf("deleted.hurt"))
                check(owner.element!!.document.missingActionAnimationNotice()!!.contains("deleted.hurt"))
                check(owner.element!!.document.nodes.size == 1 && owner.element!!.document.dirty)
            }.screenshot("missing_animation_removed")
            .clickElement("skill-tab-skills")
            .clickElement("skill-unsaved-save")
            .step("cleaned skill saved without stale references") {
                // After saving, the official asset has no segments and still exactly one window.
                check(storage.readOfficial("missing").getOrThrow()!!.segments.isEmpty())
                check(storage.readOfficial("missing").getOrThrow()!!.windows.size == 1)
            }.step("remove isolated assets") { it.mc().setScreen(null); LocalPackAccess.deletePack(pack).getOrThrow() }
        // The other scenario's steps are appended to this builder and run after the pack is
        // deleted.
        AttackNotificationDetailsScenario().define(s)
    }

    /**
     * The press and the release are separate steps. The release reuses the point captured at the
     * press. The element must be visible, active and of non-zero size when pressed.
     */
    private fun ScenarioBuilder.clickElement(id: String): ScenarioBuilder {
        val x = Ref.FloatRef(); val y = Ref.FloatRef()
        return step("press $id") {
            val element = it.el("#$id").element()
            check(element.isVisible && element.isActive)
            val bounds = it.el("#$id").bounds()
            check(bounds.width() > 0f && bounds.height() > 0f)
            x.element = bounds.centerX(); y.element = bounds.centerY(); it.input().mouseDown(x.element, y.element, 0)
        }.step("release $id") { it.input().mouseUp(x.element, y.element, 0) }
    }

    /**
     * This check runs repeatedly until it returns true. An element counts as revealed when its
     * centre lies inside the inspector viewport shrunk by 12 pixels on each side. For example, a
     * viewport at y 100 with height 200 accepts centres from 112 to 288. A centre at 50 scrolls by
     * 1.0 from the viewport centre, and a centre below 288 scrolls by -1.0.
     */
    private fun ScenarioBuilder.reveal(id: String): ScenarioBuilder {
        return waitUntil("reveal $id") {
            val bounds = it.el("#$id").bounds()
            val viewport = it.el("#animation-editor-inspector-scroller").`as`(ScrollerView::class.java).viewPort
            val visible = bounds.centerY() in viewport.positionY + 12f..viewport.positionY + viewport.sizeHeight - 12f
            if (!visible) it.input().scroll(viewport.positionX + viewport.sizeWidth / 2, viewport.positionY + viewport.sizeHeight / 2, if (bounds.centerY() < viewport.positionY + 12f) 1.0 else -1.0)
            visible
        }
    }

    /**
     * This first waits until the timeline reports a hit rectangle for the document's node,
     * scrolling the timeline by -1.0 at 16 pixels above its bottom edge while there is none. Then
     * it clicks the rectangle's centre and stores that point in x and y.
     */
    private fun ScenarioBuilder.clickWindow(owner: Ref.ObjectRef<AnimationEditorScreen>, x: Ref.FloatRef, y: Ref.FloatRef, doubleClick: Boolean): ScenarioBuilder {
        return waitUntil("window geometry") {
            val timelineRef = it.el("#animation-editor-timeline-element")
            val timeline = timelineRef.`as`(AnimationEditorTypedTimelineElement::class.java)
            // single() requires the document to hold exactly one node, which holds for each of
            // these single-window actions.
            val visible = timeline.nodeHitRect(owner.element!!.document.nodes.single().guid) != null
            if (!visible) timelineRef.bounds().let { b -> it.input().scroll(b.centerX(), b.y() + b.height() - 16f, -1.0) }
            visible
        }.step(if (doubleClick) "double click window to open subgraph" else "click window details") {
            val timeline = it.el("#animation-editor-timeline-element").`as`(AnimationEditorTypedTimelineElement::class.java)
            val bounds = checkNotNull(timeline.nodeHitRect(owner.element!!.document.nodes.single().guid))
            x.element = bounds.x + bounds.width / 2f; y.element = bounds.y + bounds.height / 2f
            // A double click sends two press/release pairs within one step, with no wait between
            // them.
            repeat(if (doubleClick) 2 else 1) { _ -> it.input().mouseDown(x.element, y.element, 0); it.input().mouseUp(x.element, y.element, 0) }
        }
    }
}
