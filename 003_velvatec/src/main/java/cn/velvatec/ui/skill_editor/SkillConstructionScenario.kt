/*
 * Builds a development-only UI scenario that drives the skill editor and gameplay runtime against
 * the "default" pack, all through one ScenarioBuilder. Server steps first check every pack's
 * official action assets and create a one-window timeline with no animation. Editor steps then set
 * its cost, cooldown, group grant and enabled switch, and each save is confirmed in storage or in
 * SkillRuntime. Later server steps activate that skill, the authored weapon skills and the
 * reaction timelines, and cancel each one before the next starts. Steps run in the order they are
 * added, so the later gameplay checks depend on the values saved by the earlier editor steps.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetValidator
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.asset.skillDefinition
import cn.velvatec.action.runtime.playback.ActionDispatchPhase
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionScheduler
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.SkillCost
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.PlayerPresetRuntime
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Files
import java.nio.file.Path
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

@LDLRegisterClient(
    name = "skill_construction",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
/**
 * When editorReview is true, define hands the whole builder to SkillUnarmedScenario and adds none
 * of its own steps.
 */
class SkillConstructionScenario(private val editorReview: Boolean = false) : UIScenario {
    /**
     * Set by each press step and read by the release step that follows it, so the mouse goes up at
     * the same point where it went down.
     */
    private var x = 0f
    private var y = 0f

    override fun configure(options: ScenarioOptions) {
        // The six-minute limit covers the whole scenario; single steps set shorter limits with
        // timeoutMs.
        options.requiresWorld(true).scenarioTimeoutMs(360_000L)
    }

    override fun define(s: ScenarioBuilder) {
        if (editorReview) {
            SkillUnarmedScenario().define(s)
            return
        }
        val pack = "default"
        val id = "__unified/no_animation"
        // Runtime lookups use the pack-qualified key, here "default/__unified/no_animation", while
        // storage calls take the bare id.
        val key = "$pack/$id"
        val bow = "bow"
        val resource = "dbe_npc:stamina"
        // Holds the admission rule from ActionScheduler.registerRule; the teardown closes it if
        // the scenario stops before the release step.
        var probe: AutoCloseable? = null
        // Stamina read just before the rejected activation; the refund check later compares the
        // current value against it.
        var reservedStamina = 0.0
        // Game time when a weapon skill was cancelled; the next wait uses it to let a few ticks
        // pass.
        var endedAt = 0L

        s.teardown("remove admission test rule") {
            probe?.close()
        }

        s.timeoutMs(30_000L).server("validate every upgraded asset and prepare a no animation timeline") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            c.player().server.playerList.op(c.player().gameProfile)
            PlayerPresetRuntime.load(c.player(), pack)
            LocalPackIndex.listPackIds().forEach { pack ->
                SkillAssetStorage(pack).migrateActionBehavior()
                // After migration, no pack may still have a "skill.json" slot on its skill board.
                check(LocalPackIndex.scanBoard(pack, LocalStorageBoard.SKILL).none { it.slot == "skill.json" })
                val storage = ActionAssetStorage(pack)
                storage.listOfficialIds().forEach { assetId ->
                    val action = requireNotNull(storage.readOfficial(assetId).getOrThrow())
                    check(ActionAssetValidator().validate(action).valid)
                    // single() throws unless the derived skill has exactly one effect, and that
                    // effect must point back to the same action id.
                    check(action.skillDefinition(pack).effects.single().actionId == assetId)
                    // Window and marker notify graph refs are merged, and blank or repeated refs
                    // are dropped, so each graph is read only once.
                    val graphRefs = (
                        action.windows.map(ActionWindow::notifyGraphRef) +
                            action.markers.map { it.notifyGraphRef }
                        )
                        .filter { it.isNotBlank() }
                        .distinct()
                    graphRefs.forEach { graphId ->
                        val content = requireNotNull(storage.readNotifyGraphOfficial(assetId, graphId).getOrThrow())
                        val graph = JsonParser.parseString(content).asJsonObject
                        // Every node in each graph's "execution" array must have a type that
                        // NodeLogicRegistry knows.
                        graph.getAsJsonArray("execution").forEach { node ->
                            checkNotNull(NodeLogicRegistry.get(node.asJsonObject["type"].asString))
                        }
                    }
                }
            }
            // Export a copy of the engine assets once
            val outputRoot = Path.of("upgraded-assets")
            // The copy only happens when "upgraded-assets" does not exist yet, so later runs leave
            // an earlier export alone. Files.walk lists a directory before its contents, so
            // directories are made before files are copied into them.
            if (!Files.exists(outputRoot)) {
                val inputRoot = Path.of("spark_engine")
                Files.walk(inputRoot).use { paths ->
                    paths.forEach { source ->
                        val target = outputRoot.resolve(inputRoot.relativize(source))
                        if (Files.isDirectory(source)) Files.createDirectories(target)
                        else Files.copy(source, target)
                    }
                }
            }
            val binding = ActionModelBinding("dbe:default", "entity")
            // The test timeline has one attack window from 0 to 0.5 and no animation, so playback
            // finishes by itself.
            val asset = ActionAsset(
                id = id,
                model = binding,
                windows = listOf(ActionWindow(typeId = "dbe:attack_window", name = "no animation", startTime = 0.0, endTime = 0.5)),
                slotId = "all"
            )
            val timelines = ActionAssetStorage(pack)
            // The draft must be written and then committed before readOfficial can see it in the
            // later checks.
            check(timelines.writeDraft(id, asset).getOrThrow().ok)
            check(timelines.commit(id).ok)
        }.openScreen("configure costs and cooldown in skill details") {
            AnimationEditorScreen(null, ModelIndex("entity", ResourceLocation.parse("dbe:default")), actionId = id)
                .createTypedTimelineShell()
        }.awaitModularUI().frames(3)

        s.step("show skill inspector") {
            (it.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true)
        }.frames(3)
        // The inspector rows may lie outside its scroll view, so these clicks first scroll until
        // the row is visible.
        scrolledClick(s, "skill-section-costs")
        scrolledClick(s, "skill-cost-add-dbe_npc-stamina")
        scrolledClick(s, "skill-cost-0-amount")
        s.typeInto("#skill-cost-0-amount", "7")
        scrolledClick(s, "skill-cooldown")
        s.typeInto("#skill-cooldown", "2")
        click(s, "animation-editor-save")
        // Polls storage until the save has a single cost of 7 on the stamina resource and a
        // 2-second cooldown.
        s.waitUntil("usage fields persist in the timeline") {
            val skill = ActionAssetStorage(pack).readOfficial(id).getOrNull()?.skill
            skill != null && skill.costs == listOf(SkillCost(resource, 7.0)) && skill.cooldownSeconds == 2.0
        }.screenshot("unified_skill_cost_and_cooldown")

        click(s, "skill-tab-skills")
        s.step("select entire new skill group") {
            (it.mc().screen as AnimationEditorShellScreen).openSkill(pack, id)
        }.frames(3)
        click(s, "skill-group-__unified")
        scrolledClick(s, "skill-grant-add", "skills-details-scroll")
        click(s, "skill-save")
        // The grant added on the group must be stored on the "__unified" group asset, and the
        // action's own grants list must stay empty.
        s.step("management persists group rules only") {
            val storage = SkillAssetStorage(pack)
            check(storage.groupAssets(false).getValue("__unified").grants.size == 1)
            val action = storage.read(id)!!
            check(action.grants.isEmpty())
        }.screenshot("unified_skill_group_grant")
        click(s, "skill-group-__unified")
        click(s, "skill-enabled-__unified-no_animation")
        click(s, "skill-save")
        // The toggle counts as published only when SkillRuntime's cached asset shows enabled
        // false.
        s.waitUntilServer("management disable is published to runtime") {
            (SkillRuntime.assets[key] as SkillAsset?)?.enabled == false
        }
        click(s, "skill-tab-actions")
        scrolledClick(s, "skill-cooldown")
        s.typeInto("#skill-cooldown", "2.5")
        click(s, "animation-editor-save")
        // Saving the detail view with a new cooldown of 2.5 must keep the enabled=false set from
        // the management tab.
        s.waitUntil("detail save preserves the management switch") {
            val skill = ActionAssetStorage(pack).readOfficial(id).getOrNull()?.skill
            skill != null && !skill.enabled && skill.cooldownSeconds == 2.5
        }
        click(s, "skill-tab-skills")
        click(s, "skill-enabled-__unified-no_animation")
        click(s, "skill-save")
        s.waitUntilServer("management reenable is published to runtime") {
            (SkillRuntime.assets[key] as SkillAsset?)?.enabled == true
        }

        s.step("return to gameplay") { it.mc().setScreen(null) }.frames(4)
        // Activation returns null on success and a failure string otherwise. With 100 stamina and
        // a cost of 7, the first call leaves 93. The second call is rejected while the skill is
        // still active and charges nothing, so 93 stays.
        s.server("no animation skill pays once and rejects duplicate activation") { c ->
            SkillRuntime.reload()
            SkillGrants.refresh(c.player())
            SkillGrants.change(c.player(), SkillGrants.targets(pack, "__unified/"), "suite", true)
            AttributeRuntime.set(c.player(), resource, 100.0)
            check(SkillRuntime.activate(c.player(), key) == null)
            check(AttributeRuntime.current(c.player(), resource) == 93.0)
            check(SkillRuntime.activate(c.player(), key) != null)
            check(AttributeRuntime.current(c.player(), resource) == 93.0)
        }.waitUntilServer("no animation timeline finishes") {
            !SkillRuntime.isActive(it.player(), key)
        }.server("cooldown remains after timeline completion") { c ->
            check(SkillRuntime.remaining(c.player(), key) > 0L)
            // While cooldown remains, activation must fail with exactly this runtime message.
            check(SkillRuntime.activate(c.player(), key) == "\u6280\u80fd\u51b7\u5374\u4e2d")
        }.waitUntilServer("cooldown expires") {
            SkillRuntime.remaining(it.player(), key) == 0L
        }

        // Activation itself succeeds (null) because the rule only rejects the EXECUTION phase of
        // this action id. The wait then expects the skill to end, the stamina to be back at or
        // above the reserved value, and no cooldown to start.
        s.server("execution rejection reserves resources but cannot charge failed playback") { c ->
            AttributeRuntime.set(c.player(), resource, 100.0)
            // Reject only the execution phase of the test action
            probe = ActionScheduler.registerRule("unified-test-reject") { request ->
                if (request.actionId == id && request.phase == ActionDispatchPhase.EXECUTION) "test_rejection" else null
            }
            reservedStamina = AttributeRuntime.current(c.player(), resource)
            check(SkillRuntime.activate(c.player(), key) == null)
        }.timeoutMs(15_000L).waitUntilServer("rejected request ends and refunds") { c ->
            !SkillRuntime.isActive(c.player(), key) &&
                AttributeRuntime.current(c.player(), resource) >= reservedStamina &&
                SkillRuntime.remaining(c.player(), key) == 0L
        }.server("release test admission rule") {
            // Clearing probe after close keeps the teardown from closing the same rule a second
            // time.
            probe?.close()
            probe = null
        }

        // linkedMapOf keeps insertion order, so the weapon categories run in the order listed.
        val weapons = linkedMapOf(
            "unarmed" to "minecraft:air",
            "sword" to "minecraft:iron_sword",
            "hammer" to "dbe_npc:iron_warhammer",
            bow to "minecraft:bow"
        )
        weapons.forEach { (category, weapon) ->
            val commonSkills = listOf("attack.heavy", "combo", "dodge.back", "dodge.forward", "dodge.left", "dodge.right")
            // Bow gets only the six common skills. Sword and hammer add attack.sprint and block,
            // and unarmed also adds dodge.sneak, so that is 6, 8, 8 and 9 skills.
            val weaponSkills = if (category == bow) emptyList() else {
                listOf("attack.sprint", "block") + if (category == "unarmed") {
                    listOf("dodge.sneak")
                } else emptyList()
            }
            (commonSkills + weaponSkills).forEach { skill ->
                val assetId = if (category == "unarmed") {
                    "$category/$skill"
                } else {
                    "$category/${skill}_$category"
                }
                val actionKey = "$pack/$assetId"
                s.server("activate authored skill $assetId") { c ->
                    val player = c.player()
                    // Ends anything left by the previous skill before the held item and tags are
                    // changed.
                    SkillRuntime.clearOwner(player)
                    // The weapon goes in slot 2, which is then selected, so the tag refresh sees
                    // it as the held item; for unarmed the slot holds air.
                    player.inventory.selected = 2
                    player.inventory.setItem(
                        2,
                        ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(weapon)))
                    )
                    ManagedTagRuntime.refresh(player)
                    SkillGrants.refresh(player)
                    SkillGrants.change(player, SkillGrants.targets(pack, "$category/"), "suite", true)
                    val activation = ActionAssetStorage(pack).readOfficial(assetId).getOrThrow()!!
                        .tagRules.execution.activation
                    val container = GameplayTagRuntimeRegistry.container(player)
                    // Tags from the previous iteration are removed first. Then every "all" tag and
                    // the first "any" tag are added; an empty "any" list adds nothing.
                    container.removeSource("suite")
                    (activation.all + activation.any.take(1)).forEach { container.addOnce(it, "suite") }
                    AttributeRuntime.set(player, resource, 100.0)
                    val failure = SkillRuntime.activate(player, actionKey)
                    check(failure == null) {
                        "$assetId: $failure"
                    }
                }.timeoutMs(10_000L).waitUntilServer("authored timeline $assetId advances") {
                    // The skill passes once any playback of this asset has moved past position 0.
                    ActionPlaybackManager.actionInstanceIds(it.player()).any { instance ->
                        val playback = ActionPlaybackManager.resolveAction(it.player(), instance)
                        playback != null && playback.asset.id == assetId && playback.snapshot().position > 0.0
                    }
                }.server("cancel $assetId without lingering execution") { c ->
                    SkillRuntime.clearOwner(c.player())
                    // clearOwner must leave the skill inactive right away, not after a later tick.
                    check(!SkillRuntime.isActive(c.player(), actionKey))
                    GameplayTagRuntimeRegistry.container(c.player()).removeSource("suite")
                    endedAt = c.level().gameTime
                }.waitUntilServer("settle cancellation $assetId") {
                    // Waits until more than two ticks have passed since the cancellation before
                    // the next skill starts.
                    it.level().gameTime > endedAt + 2
                }
            }
        }

        listOf(
            "beParried", "block.impact", "damaged", "jump", "hammer/attack.heavy",
            "hammer/attack.hit", "sword/attack.heavy", "sword/effect", "sword/parry"
        ).forEach { assetId ->
            s.server("play original reaction timeline $assetId") { c ->
                SkillRuntime.clearOwner(c.player())
                // The selected slot is emptied so no weapon tags from the last skill loop stay on
                // the player.
                c.player().inventory.setItem(c.player().inventory.selected, ItemStack.EMPTY)
                ManagedTagRuntime.refresh(c.player())
                val tags = GameplayTagRuntimeRegistry.container(c.player())
                tags.removeSource("suite")
                val activation = ActionAssetStorage(pack).readOfficial(assetId).getOrThrow()!!
                    .tagRules.execution.activation
                (activation.all + activation.any.take(1)).forEach { tags.addOnce(it, "suite") }
                // Needs the server-side graph controller bound to this player; first throws if
                // there is none.
                val controller = GraphAnimationControllerRegistry.all.first {
                    it.animatable.animatable === c.player() && it.isServerRuntime()
                }
                // The same damage_applied payload is sent to every reaction asset.
                val request = ActionEventPayload("damage_applied", fields = mapOf(
                    "beParried" to "leftArm.left",
                    "Type" to "head.stab",
                    "Strength" to "normal",
                    "IsDead" to "false"
                ))
                // These timelines are started straight through the slot request path on the "all"
                // slot, not through SkillRuntime, so no grant, cost or cooldown applies.
                val result = ActionSlotPlaybackRequests.submit(
                    controller,
                    assetId,
                    pack,
                    "all",
                    eventPayload = request
                )
                check(result.success) { result.failureReason.toString() }
            }.waitUntilServer("original timeline advances $assetId") { c ->
                ActionPlaybackManager.actionInstanceIds(c.player()).any {
                    val playback = ActionPlaybackManager.resolveAction(c.player(), it)
                    playback != null && playback.asset.id == assetId && playback.snapshot().position > 0.0
                }
            }.server("cancel original timeline $assetId") { c ->
                ActionPlaybackManager.actionInstanceIds(c.player()).forEach {
                    // Every playback instance on the player is interrupted, not just the one for
                    // this asset.
                    ActionPlaybackManager.interruptAction(c.player(), it)
                }
                GameplayTagRuntimeRegistry.container(c.player()).removeSource("suite")
            }
        }
        // Withdraws the "suite" grants for every weapon category and the "__unified" group, which
        // the earlier steps granted.
        s.server("remove suite grants") { c ->
            (weapons.keys + "__unified").forEach { category ->
                SkillGrants.change(c.player(), SkillGrants.targets(pack, "$category/"), "suite", false)
            }
        }.screenshot("unified_all_player_assets_tested")
    }

    /**
     * With a scroll id, a wait step first scrolls that view until the target's centre lies at
     * least 10 pixels inside the viewport. Then a press step and a release step click the centre.
     */
    private fun click(s: ScenarioBuilder, id: String, scroll: String? = null) {
        if (scroll != null) {
            s.waitUntil("reveal $id") { c ->
                val target = c.el("#$id").bounds()
                val port = c.el("#$scroll").`as`(ScrollerView::class.java).viewPort
                // For a viewport at y=100 with height 200, the centre must fall in 110..290; a
                // centre at 350 makes the step scroll by -2.0 and check again.
                val minimum = port.positionY + 10
                val maximum = port.positionY + port.sizeHeight - 10
                val visible = target.centerY() in minimum.toFloat()..maximum.toFloat()
                if (!visible) {
                    c.input().scroll(
                        port.positionX + port.sizeWidth / 2,
                        port.positionY + port.sizeHeight / 2,
                        if (target.centerY() < port.positionY + 10) 2.0 else -2.0
                    )
                }
                visible
            }
        }
        s.step("press $id") { c ->
            val element = c.el("#$id").`as`(UIElement::class.java)
            // Fails the press when the element is hidden, inactive or has zero size, instead of
            // clicking empty space.
            check(element.isVisible && element.isActive && element.sizeWidth > 0 && element.sizeHeight > 0)
            val bounds = c.el("#$id").bounds()
            x = bounds.centerX()
            y = bounds.centerY()
            c.input().mouseDown(x, y, 0)
        }.step("release $id") { it.input().mouseUp(x, y, 0) }.frames(2)
    }

    /**
     * Scrolls the animation editor inspector by default; the group grant button passes
     * "skills-details-scroll" instead.
     */
    private fun scrolledClick(s: ScenarioBuilder, id: String, scroll: String = "animation-editor-inspector-scroller") =
        click(s, id, scroll)
}
