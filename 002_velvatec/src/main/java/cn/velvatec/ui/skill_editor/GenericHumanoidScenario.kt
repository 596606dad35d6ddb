/*
 * Runs an end-to-end client scenario for one shared hit reaction on many native humanoid mob
 * renderers. First it builds a fresh local pack in which a damage event emits an input tag that
 * starts a committed action. It then uses the mouse to pick the generic humanoid model in the
 * animation editor, saves, and reopens the editor. Next it spawns the mobs plus one neutral
 * zombie, shows them in the Gallery screen and checks playback, latency, repeated hits, turning,
 * cancellation and front/back routing. Steps run in declaration order, share the locals of define,
 * and poll fields that Gallery updates on every render.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.playback.NativeSkillPlayback
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.DamageAttackDirection
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.integration.PoseApplicator
import cn.velvatec.combat.hitbox.HitboxDamageFieldContext
import cn.velvatec.gas.asset.SkillGrantRule
import cn.velvatec.gas.asset.SkillGroupAsset
import cn.velvatec.gas.asset.SkillGroupAssetCodec
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.input_mapping.asset.EventInputBinding
import cn.velvatec.input_mapping.asset.EventInputCondition
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.vanilla.NativeHumanoidRenderer
import cn.velvatec.model.vanilla.VanillaTransformModelPart
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackSession
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.ServerContext
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.model.EntityModel
import net.minecraft.client.model.HierarchicalModel
import net.minecraft.client.model.IllagerModel
import net.minecraft.client.model.VillagerModel
import net.minecraft.client.renderer.entity.LivingEntityRenderer
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Mth
import net.minecraft.world.Difficulty
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.entity.monster.piglin.AbstractPiglin
import net.minecraft.world.entity.monster.piglin.Piglin
import net.minecraft.world.entity.npc.Villager
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor
import org.joml.Quaternionf
import org.joml.Vector3f

/** UI scenario checking that a common hit reaction plays on native humanoid renderers of many mob families. */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "generic_humanoid",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class GenericHumanoidScenario : UIScenario {
    /**
     * The scenario needs a loaded world, because it spawns and damages entities. The 180 000 ms
     * timeout bounds the whole run, while the builder's timeoutMs calls further down set shorter
     * limits for individual steps.
     */
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(180_000)
    }

    /**
     * Every step is only declared here and runs later, in chain order. The locals below are
     * captured by the step lambdas, so a value set in one step, such as control, ids or preview,
     * is only valid for steps declared after it.
     */
    override fun define(s: ScenarioBuilder) {
        val pack = "zz_generic_humanoid"
        val model = ModelDefaultHumanoid.genericHumanoidIndex
        val id = "reaction/hit"
        val tag = "event.GenericHumanoidHit"
        // The pack-qualified action id used for every SkillRuntime, SkillGrants and cancel call.
        // With the values above it is "zz_generic_humanoid/reaction/hit".
        val key = "$pack/$id"
        // spawnHumanoids fills this in the same order as types, so ids[i] is the mob of types[i].
        // recordLatencies and buildPreview pair the two lists by index.
        val ids = ArrayList<UUID>()
        // Set by the spawn step to the neutral zombie, which is never damaged. It stays null until
        // that step runs.
        var control: UUID? = null
        // Server game time at the first damage round. The hold check requires at least 20 ticks
        // after it.
        var at = 0L
        var turnAt = 0L
        // System.nanoTime at the start of a damage round. The client waits compare against it to
        // give up after 4 seconds with diagnostics.
        var damageWallTime = 0L
        // Both maps are written by server steps and read by client steps, so they are concurrent
        // maps keyed by mob UUID.
        val hitTimes = ConcurrentHashMap<UUID, Long>()
        val damageDurations = ConcurrentHashMap<UUID, Long>()
        // Holds one map per entity per round. After the "first" and "repeat" rounds it holds 2 ×
        // 22 = 44 rows.
        val latencyResults = ArrayList<Map<String, Any>>()
        // Has 22 entries. Indices 19–21 become babies in spawnHumanoids. With six per row, the 22
        // mobs plus the control fill four rows in both the world grid and the Gallery layout.
        val types = listOf(
            EntityType.ZOMBIE,
            EntityType.HUSK,
            EntityType.DROWNED,
            EntityType.ZOMBIE_VILLAGER,
            EntityType.ZOMBIFIED_PIGLIN,
            EntityType.SKELETON,
            EntityType.STRAY,
            EntityType.WITHER_SKELETON,
            EntityType.BOGGED,
            EntityType.VINDICATOR,
            EntityType.PILLAGER,
            EntityType.EVOKER,
            EntityType.ILLUSIONER,
            EntityType.VILLAGER,
            EntityType.WANDERING_TRADER,
            EntityType.WITCH,
            EntityType.PIGLIN,
            EntityType.PIGLIN_BRUTE,
            EntityType.ENDERMAN,
            // Entries from index 19 on are spawned as babies.
            EntityType.ZOMBIE,
            EntityType.VILLAGER,
            EntityType.PIGLIN
        )
        // Shared between a press step and its release step, so the mouse goes up at the same point
        // where it went down.
        var x = 0f
        var y = 0f
        // First assigned by buildPreview and later replaced by the folded-arm probe gallery. Any
        // step that reads it before the first assignment throws.
        lateinit var preview: Gallery

        // Adds a press step and a release step on the element with this id. The bounds check makes
        // a hidden or zero-sized element fail instead of clicking at a bad point.
        fun click(id: String) {
            s.step("press $id") { c ->
                val b = c.el("#$id").bounds()
                check(b.width() > 0 && b.height() > 0)
                x = b.centerX()
                y = b.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release $id") { c -> c.input().mouseUp(x, y, 0) }
        }

        // Sets a 30 000 ms timeout at this point of the chain. Later the chain switches to 15 000
        // ms just before the wait for the timelines to finish.
        s.timeoutMs(30_000)
            .server("prepare isolated humanoid assets") { c ->
                prepareIsolatedAssets(pack, id, model, tag, c)
            }
            .openScreen("open existing model selector") {
                // The editor opens on the animated player model, so choosing the generic humanoid
                // below is a real change of model.
                AnimationEditorScreen(
                    null,
                    ModelDefaultHumanoid.animatedPlayerIndex,
                    packId = pack
                )
                    .createTypedTimelineShell()
            }
            .awaitModularUI()
            .step("editor retains GUI scale four") { c ->
                check(c.mc().options.guiScale().get() == 4)
            }
        // Opens the model selector dropdown, whose rows the next wait searches.
        click("animation-editor-model-selector")
        // Polled until the generic humanoid row is visible. On each miss it scrolls one notch
        // toward the row and returns false. Once the row is visible it stores the row centre in x
        // and y for the press step that follows.
        s.waitUntil("generic humanoid option visible") { c ->
            val picker = c.el("#animation-editor-model-selector").`as`(
                Selector::class.java
            ) as Selector<ModelIndex>
            // The row is found by the candidate's index, which assumes the rows are laid out in
            // candidate order. A negative index means the model is not offered, and the step
            // fails.
            val index = picker.candidates.indexOf(model)
            check(index >= 0)
            // Rows come from the list view when it has children, and otherwise from the scroller's
            // container. The viewport below is chosen by the same test, so the row and the
            // viewport always come from the same view.
            val row = picker.listView.children.takeIf(List<UIElement>::isNotEmpty)
                ?: picker.scrollerView.viewContainer.children
                    .map { it as UIElement }
            val target = row[index]
            val viewport = if (picker.listView.children.isNotEmpty()) {
                picker.listView
            } else {
                picker.scrollerView.viewPort
            }
            // The row counts as visible only if it has a height and its vertical centre lies
            // strictly inside the viewport.
            val center = target.getPositionY() + target.getSizeHeight() / 2f
            val visible = target.getSizeHeight() > 0f &&
                center > viewport.getPositionY() &&
                center < viewport.getPositionY() + viewport.getSizeHeight()
            // The scroll amount is +1 when the row centre is above the viewport and −1 when it is
            // below, so each poll moves one notch toward the row.
            if (!visible) {
                c.input().scroll(
                    viewport.getPositionX() + viewport.getSizeWidth() / 2f,
                    viewport.getPositionY() + viewport.getSizeHeight() / 2f,
                    if (center < viewport.getPositionY()) 1.0 else -1.0
                )
            } else {
                x = target.getPositionX() + target.getSizeWidth() / 2f
                y = center
            }
            visible
        }.step("select generic model with mouse") { c -> c.input().mouseDown(x, y, 0) }
            .step("release model selection") { c -> c.input().mouseUp(x, y, 0) }
            .waitUntil("editor uses shared skeleton") { c ->
                (c.mc().screen as? AnimationEditorShellScreen)
                    ?.editorOwner()
                    ?.document
                    ?.modelIndex == model
            }
            .screenshot("generic_humanoid_editor")
        // Switches to the skills management tab, which holds the skill-model selector checked
        // next.
        click("skill-tab-skills")
        // The skill model selector must hold the generic model's location bound to "entity", and
        // the remembered selection must be that same model.
        s.step("management keeps generic model and existing skill") { c ->
            check((c.el("#skill-model").`as`(Selector::class.java) as Selector<ActionModelBinding>).getValue() == ActionModelBinding(
                model.location.toString(),
                "entity"
            ))
            // Checked here because the reopen step below passes restoreSelection = true and then
            // expects the generic model, not the animated player index it requests.
            check(SkillEditorSelection.rememberedModel() == model)
        }
        // Saving persists the draft. The reopen steps then read the saved asset back through
        // ActionAssetStorage.
        click("skill-save")
        // Closes the editor and reopens it with the animated player index. The checks that follow
        // require that the generic model still appears.
        s.step("close editor") { c -> c.mc().setScreen(null) }
            .step("reopen remembered model") { c ->
                check(
                    AnimationEditorClientDriver.open(
                        ModelDefaultHumanoid.animatedPlayerIndex.toString(),
                        restoreSelection = true
                    )
                )
            }
            .awaitModularUI()
            .step("reopened model identity retained") { c ->
                val screen = c.mc().screen as AnimationEditorShellScreen
                check(
                    requireNotNull(screen.editorOwner()).document.modelIndex == model
                )
                // The committed official asset must exist and must keep the generic model binding
                // after the editor round trip.
                val draft = checkNotNull(ActionAssetStorage(pack).readOfficial(id).getOrThrow())
                check(draft.model.modelId == model.location.toString())
            }
            .server("spawn supported families and babies without authored graphs") { c ->
                control = spawnHumanoids(types, model, ids, key, c)
            }
            .waitUntil("all humanoids tracked on client") { c ->
                val controlId = control
                // Waits until all 22 mob ids are recorded and every one of them, plus the control,
                // is present among the client level's rendered entities.
                ids.size == types.size && controlId != null &&
                    (ids + controlId).all { id ->
                        c.mc().level?.entitiesForRendering()?.any { it.uuid == id } == true
                    }
            }
            .step("tracked entities start without authored graphs") { c ->
                preview = buildPreview(ids, types, control, c)
            }
            .openScreen("real native renderers") { preview }
            .step("gallery retains GUI scale four") { c ->
                check(c.mc().options.guiScale().get() == 4)
            }
            .waitUntil("neutral native models rendered") { _ ->
                preview.frames > 2 && preview.active.isEmpty()
            }
            .screenshot("humanoids_native")
            .server("immune damage does not start reaction") { c ->
                val level = c.player().serverLevel()
                // An invulnerable mob's hurt must return false, and it must not start the
                // reaction. The finally block clears invulnerability even when a check throws, so
                // later rounds can damage the mob.
                defineMobs(ids, level).forEach { mob ->
                    mob.isInvulnerable = true
                    try {
                        check(!mob.hurt(mob.damageSources().generic(), 1f))
                        check(!SkillRuntime.isActive(mob, key))
                    } finally {
                        mob.isInvulnerable = false
                    }
                }
            }
            .server("confirmed damage starts common reaction on all families") { c ->
                at = c.player().serverLevel().getGameTime()
                damageWallTime = System.nanoTime()
                val level = c.player().serverLevel()
                defineMobs(ids, level).forEach { mob ->
                    damageAndMeasure(hitTimes, damageDurations, key, mob, c.player())
                }
            }
            .waitUntil("server playback reaches all six parts on every native renderer") { _ ->
                if (
                    preview.completeFrames < 3 &&
                    System.nanoTime() - damageWallTime >= 4_000_000_000L
                ) {
                    // After 4 s without three complete frames in a row, the step fails and lists
                    // the expected mobs that are still incomplete, instead of waiting for the step
                    // timeout.
                    error(preview.playbackDiagnostics())
                }
                // completeFrames counts consecutive Gallery frames in which every damaged mob
                // showed all six animated parts.
                preview.completeFrames >= 3
            }
            .step("record first reaction latency") { _ ->
                recordLatencies(ids, latencyResults, types, hitTimes, damageDurations, preview, "first")
            }
            .waitUntilServer("reaction remains active for at least one second") { c ->
                c.player().serverLevel().let { level ->
                    defineMobs(ids, level).all {
                        // Every mob's reaction must still be active when at least 20 game ticks
                        // have passed since the damage.
                        SkillRuntime.isActive(it, key)
                    } && level.getGameTime() >= at + 20L
                }
            }
            .step("held reaction keeps all six parts animated without taking native body control") { _ ->
                check(preview.completeFrames >= 3)
                // During playback each damaged mob's graph must neither suppress vanilla body
                // rotation nor name a program yaw writer.
                preview.checkNativeRotationOwner()
            }
            .screenshot("humanoids_reaction")
            .server("repeated damage keeps the running reaction instead of silently restarting it") { c ->
                val mob = defineMobs(ids, c.player().serverLevel())
                    .first { it.type == EntityType.VINDICATOR }
                // Snapshots the vindicator's active skills and playback instance ids before the
                // extra hit, so the hit can be checked against them.
                val abilities = SkillRuntime.active(mob).toList()
                val playbacks = ActionPlaybackManager.actionInstanceIds(mob).toSet()
                check(abilities.isNotEmpty() && playbacks.isNotEmpty())
                val health = mob.health
                // Clearing the hurt cooldown makes the second hit apply damage. The health check
                // proves it did.
                mob.invulnerableTime = 0
                check(mob.hurt(mob.damageSources().generic(), 1f))
                check(mob.health < health)
                // Both the active skill list and the set of playback instances must be unchanged,
                // so the hit neither replaced nor restarted the reaction.
                check(SkillRuntime.active(mob) == abilities) {
                    "Repeated damage replaced the running skill"
                }
                check(ActionPlaybackManager.actionInstanceIds(mob).toSet() == playbacks) {
                    "Repeated damage restarted the running animation"
                }
            }
            .server("turn native mob during held reaction") { c ->
                turnAt = turnNativeMob(control, ids, c)
            }
            .waitUntilServer("native tick restores head body constraint while skill plays") { c ->
                if (c.player().serverLevel().getGameTime() < turnAt + 3) {
                    // Waits at least three server ticks after the turn so that native ticking has
                    // run on both mobs.
                    return@waitUntilServer false
                }
                val level = c.player().serverLevel()
                val mob = defineMobs(ids, level).first {
                    it.type == EntityType.VINDICATOR
                }
                check(SkillRuntime.isActive(mob, key))
                // The neutral zombie got the same turn but plays no skill. The vindicator's body
                // yaw must come within 1° of the zombie's and must have left 0, which shows that
                // native ticking still turns the body while the skill plays.
                val neutral = requireNotNull(level.getEntity(control!!)) as LivingEntity
                check(
                    abs(Mth.wrapDegrees(mob.yBodyRot - neutral.yBodyRot)) < 1f &&
                        mob.yBodyRot != 0f
                ) {
                    "Native turn failed: body=${mob.yBodyRot}, " +
                        "view=${mob.yRot}, head=${mob.yHeadRot}"
                }
                true
            }
            .screenshot("humanoids_turn_during_reaction")
            .timeoutMs(15_000)
            .waitUntilServer("all timelines finish") { c ->
                defineMobs(ids, c.player().serverLevel()).none {
                    // Every mob's reaction must have ended. The 8-second animation sets how long
                    // this takes.
                    SkillRuntime.isActive(it, key)
                }
            }
            .waitUntil("native poses and folded arms restored") { _ ->
                preview.active.isEmpty() && preview.foldedRestored
            }
            .step("finished reaction retains native body control") { _ ->
                preview.checkNativeRotationOwner()
            }
            .screenshot("humanoids_restored")
            .step("clear first reaction measurements") { _ -> preview.firstPoseNanos.clear() }
            .server("same event starts a second reaction") { c ->
                damageWallTime = System.nanoTime()
                // The second round goes through the same damage path and must start the same event
                // skill again.
                val level = c.player().serverLevel()
                defineMobs(ids, level).forEach { mob ->
                    damageAndMeasure(hitTimes, damageDurations, key, mob, c.player())
                }
            }
            .waitUntil("second reaction reaches every client entity") { _ ->
                if (
                    preview.completeFrames < 3 &&
                    System.nanoTime() - damageWallTime >= 4_000_000_000L
                ) {
                    // Uses the same 4-second deadline and diagnostics as the first round, counted
                    // from the second round's wall time.
                    error(preview.playbackDiagnostics())
                }
                preview.completeFrames >= 3
            }
            .step("save first and repeated reaction latency") { _ ->
                saveLatencyJson(latencyResults, ids, types, hitTimes, damageDurations, preview)
            }
            .server("cancel second reaction through existing skill runtime") { c ->
                val level = c.player().serverLevel()
                // Cancels every mob's second reaction directly. Each must report inactive at once,
                // and the Gallery must then show native poses again.
                defineMobs(ids, level).forEach { mob ->
                    SkillRuntime.cancel(mob, key)
                    check(!SkillRuntime.isActive(mob, key))
                }
            }
            .waitUntil("cancellation restores all native poses") { _ ->
                preview.active.isEmpty() && preview.foldedRestored
            }
            .server("front and back conditions route repeated real damage across body headings") { c ->
                routeConditions(pack, key, tag, ids, c)
            }
            .step("close gallery before removing tracked entities") { c ->
                c.mc().setScreen(null)
            }
            .server("remove isolated entities") { c -> removeIsolated(control, ids, c) }
            .step("prepare isolated folded-arm blend probe") { c ->
                val types = listOf(
                    EntityType.VILLAGER,
                    EntityType.VINDICATOR,
                    EntityType.ZOMBIE
                )
                // These entities are created on the client level but never added to it. For that
                // reason Gallery skips its tracking check whenever probeWeight is set.
                val mobs = types.map {
                    val level = requireNotNull(c.mc().level)
                    requireNotNull(it.create(level)) as LivingEntity
                }
                // Native skill playback is set up only for the villager and the vindicator. The
                // zombie is last, so Gallery treats it as the control and injects no probe pose
                // into it.
                mobs.dropLast(1).forEach { check(NativeSkillPlayback.ensure(it) != null) }
                // A probe weight of 1 makes Gallery inject a full-weight synthetic pose into every
                // non-last entity on each frame.
                preview = Gallery(mobs).also { it.probeWeight = 1f }
            }
            .openScreen("folded-arm weights") { preview }
            .waitUntil("full-weight probe unfolds native arms") { _ ->
                preview.completeFrames >= 3 && !preview.foldedRestored
            }
            .step("set authored pose weights to zero") { _ ->
                preview.probeWeight = 0f
                // Resets the frame count so the next wait only counts frames rendered at the new
                // weight.
                preview.frames = 0
            }
            .waitUntil("zero-weight probe keeps native folded arms") { _ ->
                preview.frames >= 3 && preview.foldedRestored
            }
            .screenshot("humanoids_zero_weight")
            .step("restore authored pose weights") { _ ->
                preview.probeWeight = 1f
                // Again resets the frame count, so the unfolded-arm check uses only frames
                // rendered after the weight goes back to 1.
                preview.frames = 0
            }
            .waitUntil("restored weights unfold arms again") { _ ->
                preview.frames >= 3 && preview.completeFrames >= 3 &&
                    !preview.foldedRestored
            }
            .teardown("close humanoid fixture") { c ->
                val gallery = c.mc().screen as? Gallery
                // Runs only if a Gallery is still open. It turns off the parallel graph on its
                // animatable entities before the screen closes.
                gallery?.entities?.forEach { mob ->
                    (mob as? AnimationEntityAnimatable<*>)?.animController?.disableParallelGraph()
                }
                c.mc().setScreen(null)
            }
    }

    /**
     * Resolves ids in order on the server level. It throws if any entity is missing or is not a
     * Mob, so a despawned mob fails the step at once.
     */
    private fun defineMobs(
        ids: List<UUID>,
        level: ServerLevel
    ): List<Mob> = ids.map { id ->
        requireNotNull(level.getEntity(id)) as Mob
    }

    /**
     * Clears the hurt cooldown so every round really lands. damage_ms times only the synchronous
     * hurt call. The reaction must be active as soon as hurt returns, which puts the
     * event-to-skill path inside that call.
     */
    private fun damageAndMeasure(
        hitTimes: ConcurrentHashMap<UUID, Long>,
        damageDurations: ConcurrentHashMap<UUID, Long>,
        key: String,
        mob: Mob,
        attacker: Player
    ) {
        mob.invulnerableTime = 0
        val start = System.nanoTime()
        hitTimes[mob.uuid] = start
        check(mob.hurt(mob.damageSources().playerAttack(attacker), 1f))
        damageDurations[mob.uuid] = System.nanoTime() - start
        check(SkillRuntime.isActive(mob, key)) { "No event skill: ${mob.type}" }
    }

    /**
     * Appends one row per entity for the given round. first_pose_ms is the first complete frame
     * minus the hit time; for example, a hit at 1 000 000 000 ns and a first pose at 1 045 000 000
     * ns gives 45.0. getValue throws if any mob never reached a complete pose.
     */
    private fun recordLatencies(
        ids: List<UUID>,
        latencyResults: MutableList<Map<String, Any>>,
        types: List<EntityType<*>>,
        hitTimes: Map<UUID, Long>,
        damageDurations: Map<UUID, Long>,
        preview: Gallery,
        round: String
    ) {
        ids.forEachIndexed { index, id ->
            latencyResults.add(
                mapOf(
                    "round" to round,
                    "entity" to id.toString(),
                    "type" to types[index].toString(),
                    "hit_nanos" to hitTimes.getValue(id),
                    "damage_ms" to damageDurations.getValue(id) / 1_000_000.0,
                    "first_pose_ms" to (
                        preview.firstPoseNanos.getValue(id) -
                            hitTimes.getValue(id)
                        ) / 1_000_000.0
                )
            )
        }
    }

    private fun prepareIsolatedAssets(
        pack: String,
        id: String,
        modelIndex: ModelIndex,
        tag: String,
        c: ServerContext
    ) {
        // The step fails unless the absolute working directory contains "skill-client". Everything
        // below writes config files, deletes and recreates a pack, and ops the player.
        check(
            Path.of("").toAbsolutePath().toString()
                .contains("skill-client")
        )
        // Reads the editor settings JSON, or starts from an empty object if the file is missing.
        // It sets windowSize to 4 inside "ldlib2:appearance", keeps all other keys, and writes the
        // whole object back.
        val settingsFile = Path.of("config/ldlib2/editor.json")
        val root = if (Files.exists(settingsFile)) {
            JsonParser.parseString(Files.readString(settingsFile)).asJsonObject
        } else {
            JsonObject()
        }
        val appearance = root.getAsJsonObject("ldlib2:appearance") ?: JsonObject()
        appearance.addProperty("windowSize", 4)
        root.add("ldlib2:appearance", appearance)
        Files.createDirectories(settingsFile.parent)
        Files.writeString(settingsFile, root.toString())
        c.player().server.playerList.op(c.player().getGameProfile())
        // Deletes any pack left under this id, then creates an empty one, so each run starts from
        // the same isolated content.
        LocalPackAccess.discover(pack)?.let { LocalPackAccess.deletePack(pack).getOrThrow() }
        LocalPackStorage(pack).ensurePack()
        // Registers the tag as an INPUT tag and maps the "entity.damaged" event to it. Any damage
        // event then emits the tag that the action's SkillRules listen for.
        val tags = TagEditorSession(pack)
        tags.add(GameplayTagDefinition(tag, category = GameplayTagCategory.INPUT))
        tags.input(
            InputMappingAsset(
                events = listOf(
                    EventInputBinding(
                        "hurt",
                        true,
                        event = "entity.damaged",
                        outputTag = tag
                    )
                )
            )
        )
        tags.save()
        // Writes the animation file and the skill group file inside a pack mutation session. See
        // writeHumanoidPack.
        LocalPackAccess.mutate(pack) { session -> writeHumanoidPack(session) }
        // Encodes a reference that combines an animation model index, in the pack's derived
        // namespace under animations/reaction, with the animation name "reaction.hurt". The action
        // segment plays this reference.
        val graph = AnimationAssetReference.encode(
            ModelIndex(
                "animation",
                ResourceLocation.parse(
                    "${LocalPackAssetIdentity.namespace(pack, "dbe")}:animations/reaction"
                )
            ),
            "reaction.hurt"
        )
        // The action binds to the chosen model under "entity", plays one animation segment, and is
        // started by the input tag rather than by a direct call.
        val draft = ActionAsset(
            id = id,
            model = ActionModelBinding(modelIndex.location.toString(), "entity"),
            segments = listOf(ActionAnimationSegment(animationName = graph)),
            skill = SkillRules(inputTag = tag)
        )
        val storage = ActionAssetStorage(pack)
        // The draft must be written and committed. Only the commit produces the official asset
        // that the editor round trip later reads with readOfficial.
        check(storage.writeDraft(id, draft).getOrThrow().ok)
        check(storage.commit(id).ok)
        // Re-reads the pack graph and then the content, sends the remote pack list to every
        // client, and only then reloads the skill and input runtimes, so they see the new assets.
        PackLoader.readPackageGraph(false)
        PackLoader.readPackageContent(false)
        PacketDistributor.sendToAllPlayers(PackReloadPayload(PackLoader.collectRemote()))
        SkillRuntime.reload()
        InputMappingRuntime.reload().getOrThrow()
    }

    /**
     * Writes an 8-second "hurt" animation that rotates five bones, plus a skill group with one
     * default grant rule. It returns the path of the group file.
     */
    private fun writeHumanoidPack(session: LocalPackSession): Path {
        val animation = session.packRoot.resolve("files/resources/reaction.animation.json")
        Files.createDirectories(animation.parent)
        Files.writeString(
            animation,
            "{\"animations\":{\"hurt\":{\"animation_length\":8.0,\"bones\":{" +
                "\"waist\":{\"rotation\":[-45,0,0]}," +
                "\"leftArm\":{\"rotation\":[-40,0,-20]}," +
                "\"rightArm\":{\"rotation\":[-40,0,20]}," +
                "\"leftLeg\":{\"rotation\":[20,0,0]}," +
                "\"rightLeg\":{\"rotation\":[-20,0,0]}" +
                "}}}}"
        )
        val group = session.packRoot.resolve("files/skills/reaction/group.json")
        Files.createDirectories(group.parent)
        return Files.writeString(
            group,
            SkillGroupAssetCodec.encode(SkillGroupAsset(listOf(SkillGrantRule())))
        )
    }

    private fun spawnHumanoids(
        types: List<EntityType<*>>,
        modelIndex: ModelIndex,
        ids: MutableList<UUID>,
        key: String,
        c: ServerContext
    ): UUID {
        val level = c.player().serverLevel()
        // Normal difficulty is set because Peaceful removes hostile mobs, and most of the listed
        // types are hostile.
        level.setDayTime(18_000L)
        c.player().server.setDifficulty(Difficulty.NORMAL, true)
        types.forEachIndexed { index, type ->
            val mob = requireNotNull(type.create(level)) as Mob
            // With no AI, no gravity and persistence on, each mob stays where it is placed, does
            // not fall, and is not despawned during the run.
            mob.setNoAi(true)
            mob.setNoGravity(true)
            mob.setPersistenceRequired()
            // Places mobs in a grid of six columns, 2 blocks apart, starting 4 blocks from the
            // player and 8 above. For example, index 13 gives 13 % 6 = 1 and 13 / 6 = 2, so the
            // mob stands at x + 6, z + 8.
            mob.moveTo(
                c.player().x + 4 + index % 6 * 2,
                c.player().y + 8,
                c.player().z + 4 + index / 6 * 2
            )
            // Only the three trailing entries become babies. The when covers zombie, villager and
            // piglin, the types those entries use.
            if (index >= 19) when (mob) {
                is Zombie -> mob.isBaby = true
                is Villager -> mob.setAge(-24_000)
                is Piglin -> mob.isBaby = true
            }
            // Immunity keeps piglins from turning into zombified piglins in this dimension during
            // the run.
            if (mob is AbstractPiglin) mob.setImmuneToZombification(true)
            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.IRON_SWORD))
            mob.setItemSlot(EquipmentSlot.CHEST, ItemStack(Items.IRON_CHESTPLATE))
            // Each type must expose the animation contract and must default to the generic
            // humanoid model, with no graph instance yet once added.
            check(mob is AnimationEntityAnimatable<*>) { "Missing animation contract: $type" }
            check(mob.modelController.model?.index == modelIndex)
            check(level.addFreshEntity(mob))
            ids.add(mob.uuid)
            check(mob.animController.graphAnimationController?.graphInstance == null)
            // Refreshes grants from the new skill group. Each mob must then own the reaction key,
            // or damage could not start it.
            SkillGrants.refresh(mob)
            check(SkillGrants.owns(mob, key))
        }
        // The neutral zombie stands at z + 14, past the grid's last row at z + 10. It gets no
        // grant check and is never damaged.
        val neutral = requireNotNull(EntityType.ZOMBIE.create(level)) as Zombie
        neutral.setNoAi(true)
        neutral.setNoGravity(true)
        neutral.setPersistenceRequired()
        neutral.moveTo(c.player().x + 4, c.player().y + 8, c.player().z + 14)
        check(level.addFreshEntity(neutral))
        return neutral.uuid
    }

    /**
     * Builds the Gallery from client-side copies. Mobs follow ids order and the control is
     * appended last, because Gallery treats the last entity as the unhit control.
     */
    private fun buildPreview(
        ids: List<UUID>,
        types: List<EntityType<*>>,
        controlId: UUID?,
        c: TestContext
    ): Gallery {
        val level = c.mc().level!!
        val mobs = level.entitiesForRendering()
            .filter { ids.contains(it.uuid) }
            .map { it as LivingEntity }
        mobs.forEach {
            // Every client mob must still be without a graph instance before any damage.
            check((it as AnimationEntityAnimatable<*>).animController.graphAnimationController?.graphInstance == null)
        }
        val ordered = ids.mapIndexed { index, id ->
            requireNotNull(mobs.firstOrNull { it.uuid == id }) {
                "Client lost ${types[index]} ($id)"
            }
        }
        val control = requireNotNull(
            level.entitiesForRendering().firstOrNull { it.uuid == controlId } as? LivingEntity
        ) { "Client lost neutral zombie ($controlId)" }
        return Gallery(ordered + control)
    }

    /**
     * Gives the vindicator and the neutral zombie the same turn: body yaw 0, view and head yaw
     * 160. It returns the server game time, so the caller can wait a few ticks before comparing
     * their body yaw.
     */
    private fun turnNativeMob(controlId: UUID?, ids: List<UUID>, c: ServerContext): Long {
        val level = c.player().serverLevel()
        val mob = defineMobs(ids, level).first { it.type == EntityType.VINDICATOR }
        mob.yBodyRot = 0f
        mob.yBodyRotO = 0f
        mob.yRot = 160f
        mob.yHeadRot = 160f
        val neutral = requireNotNull(c.player().serverLevel().getEntity(controlId!!)) as LivingEntity
        neutral.yBodyRot = 0f
        neutral.yBodyRotO = 0f
        neutral.yRot = 160f
        neutral.yHeadRot = 160f
        return c.player().serverLevel().getGameTime()
    }

    /**
     * Appends the "repeat" rows, then writes every row as pretty-printed JSON to
     * humanoid-latency.json in the working directory, replacing any earlier file.
     */
    private fun saveLatencyJson(
        latencyResults: MutableList<Map<String, Any>>,
        ids: List<UUID>,
        types: List<EntityType<*>>,
        hitTimes: Map<UUID, Long>,
        damageDurations: Map<UUID, Long>,
        preview: Gallery
    ) {
        recordLatencies(ids, latencyResults, types, hitTimes, damageDurations, preview, "repeat")
        Files.writeString(
            Path.of("humanoid-latency.json"),
            GsonBuilder().setPrettyPrinting().create().toJson(latencyResults)
        )
    }

    /**
     * Replaces the pack's input mapping with two bindings, "front" and "back". Each needs
     * damage_type "hit" and the matching attack_direction before it emits the tag, so side hits
     * must not start the reaction.
     */
    private fun routeConditions(
        pack: String,
        key: String,
        tag: String,
        ids: List<UUID>,
        c: ServerContext
    ) {
        val conditions = listOf(EventInputCondition("damage_type", value = "hit"))
        TagEditorSession(pack).let { session ->
            session.input(
                InputMappingAsset(
                    events = listOf("front", "back").map { direction ->
                        EventInputBinding(
                            direction,
                            true,
                            event = "entity.damaged",
                            outputTag = tag,
                            conditions = conditions + EventInputCondition(
                                "attack_direction",
                                value = direction
                            )
                        )
                    }
                )
            )
            session.save()
        }
        InputMappingRuntime.reload().getOrThrow()
        val attacker = c.player()!!
        val original = attacker.position()
        val mob = defineMobs(ids, c.player().serverLevel())
            .first { it.type == EntityType.VINDICATOR }
        try {
            // Tests 4 body headings × 4 directions = 16 hits. Before each hit it cancels any
            // running reaction, sets the body yaw and resets cooldown and health, so every hit
            // starts from an inactive mob that can take damage.
            listOf(0f, 90f, 180f, -90f).forEach { bodyYaw ->
                listOf("front", "back", "left", "right").forEach { expected ->
                    SkillRuntime.cancel(mob, key)
                    mob.yBodyRot = bodyYaw
                    mob.yBodyRotO = bodyYaw
                    mob.invulnerableTime = 0
                    mob.health = mob.maxHealth
                    // Places the attacker 2 blocks away at the attack yaw, using x − sin and z +
                    // cos. For example, body 90 with "back" gives 270°, where sin = −1 and cos =
                    // 0, so the attacker stands at mob.x + 2, mob.z.
                    val attackYaw = bodyYaw + when (expected) {
                        "back" -> 180f
                        "left" -> -90f
                        "right" -> 90f
                        else -> 0f
                    }
                    val radians = Math.toRadians(attackYaw.toDouble())
                    attacker.setPos(
                        mob.x - sin(radians) * 2.0,
                        mob.y,
                        mob.z + cos(radians) * 2.0
                    )
                    // The resolver must report the same direction that the placement was built for
                    // before the real hit is applied.
                    check(DamageAttackDirection.resolve(mob, mob.damageSources().playerAttack(attacker)) == expected)
                    // The hurt runs inside a hitbox damage context that carries damage_type "hit",
                    // which the binding conditions require.
                    check(
                        HitboxDamageFieldContext.hurt(
                            attacker,
                            mob,
                            null,
                            mapOf("damage_type" to "hit")
                        ) { mob.hurt(mob.damageSources().playerAttack(attacker), 1f) }
                    )
                    // Only front and back hits may start the reaction. Left and right hits must
                    // leave it inactive.
                    check(SkillRuntime.isActive(mob, key) == (expected == "front" || expected == "back")) {
                        "Unexpected reaction at body=$bodyYaw direction=$expected"
                    }
                }
            }
        } finally {
            // Runs even when a check fails. It stops any running reaction and puts the player back
            // where it started.
            SkillRuntime.cancel(mob, key)
            attacker.setPos(original)
        }
    }

    /**
     * Discards every spawned mob and the control, if one was set.
     */
    private fun removeIsolated(controlId: UUID?, ids: List<UUID>, c: ServerContext) {
        defineMobs(ids, c.player().serverLevel()).forEach(Mob::discard)
        controlId?.let { c.player().serverLevel().getEntity(it)?.discard() }
    }

    /**
     * Draws every entity in a six-column grid and inspects the native renderer's model parts on
     * each frame. The results go into public fields that steps poll. The last entity is the
     * control, and the reaction must never reach it.
     */
    private class Gallery(val entities: List<LivingEntity>) : Screen(Component.literal("Generic humanoid acceptance")) {
        /**
         * Counts rendered frames. Steps reset it to zero to wait for frames drawn after a change.
         */
        var frames = 0
        /**
         * UUIDs of entities that showed at least one animated part in the last frame.
         */
        var active: Set<UUID> = emptySet()
        /**
         * Number of consecutive frames in which every expected entity had all six parts animated.
         */
        var completeFrames = 0
        /**
         * Time of the first frame in which each entity showed all six parts. putIfAbsent keeps the
         * earliest value until the map is cleared.
         */
        val firstPoseNanos = LinkedHashMap<UUID, Long>()
        /**
         * Null in normal mode. A value switches on probe mode, which injects a synthetic pose with
         * this weight, skips the tracking and head checks, and adds illager models to the
         * folded-arm check.
         */
        var probeWeight: Float? = null
        /**
         * Every entity except the last control must reach a complete pose.
         */
        private val expected = entities.dropLast(1).map { it.uuid }.toSet()
        private var complete: Set<UUID> = emptySet()
        /**
         * Reads each renderer's private "layers" list by reflection and keeps the drowned outer
         * and skeleton clothing layers. From each it takes the single EntityModel field, whose
         * parts render must see follow the body. single throws if a layer has no such field or
         * several.
         */
        private val overlays = entities.associateWith { mob ->
            val renderer = Minecraft.getInstance().entityRenderDispatcher.getRenderer(mob)
                as LivingEntityRenderer<*, *>
            val field = LivingEntityRenderer::class.java.getDeclaredField("layers")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val layers = field.get(renderer) as List<Any?>
            layers.filterNotNull()
                .filter {
                    it.javaClass.simpleName in setOf(
                        "DrownedOuterLayer",
                        "SkeletonClothingLayer"
                    )
                }
                .map { layer ->
                    layer.javaClass.declaredFields.single {
                        EntityModel::class.java.isAssignableFrom(it.type)
                    }.also { it.isAccessible = true }.get(layer) as EntityModel<*>
                }
        }

        /**
         * True when, in the last frame, every checked villager-style model showed folded arms and
         * hid the separate arms.
         */
        var foldedRestored = false

        /**
         * Returning false keeps the game and the server ticking while the gallery is open, which
         * the timed server checks rely on.
         */
        override fun isPauseScreen(): Boolean = false

        /**
         * Each non-control entity must have a graph controller. The graph must not suppress
         * vanilla body rotation and must report "none" as its program yaw writer.
         */
        fun checkNativeRotationOwner() {
            entities.dropLast(1).forEach { mob ->
                val graph = requireNotNull(
                    (mob as AnimationEntityAnimatable<*>).animController.graphAnimationController
                )
                check(!graph.shouldSuppressVanillaBodyRotation()) {
                    "Native body rotation suppressed for ${mob.type}"
                }
                check(
                    graph.getGraphParameter("spark.locomotion.program_yaw_writer") == "none"
                )
            }
        }

        /**
         * Describes each expected entity that was not complete in the last frame: its graph id,
         * authored bones, whether the reaction is still pending, and its playback instance ids.
         */
        fun playbackDiagnostics(): String = entities.filter {
            it.uuid in expected && it.uuid !in complete
        }.joinToString("; ") { mob ->
            val anim = mob as AnimationEntityAnimatable<*>
            val graph = anim.animController.graphAnimationController
            val authored = anim.modelController.model?.authoredPoseBones
            val pending = graph?.let {
                // The pack and action ids written here are the same ones define uses.
                ActionSlotPlaybackRequests.hasPendingAction(it, "zz_generic_humanoid", "reaction/hit")
            }
            "${mob.type}#${mob.id}: graph=${graph?.graphInstance?.definition?.id}, " +
                "authored=$authored, " +
                "pending=$pending, " +
                "instances=${ActionPlaybackManager.actionInstanceIds(mob)}"
        }

        override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            g.fill(0, 0, width, height, 0xFF20242B.toInt())
            // Per-frame results are gathered in fresh local sets and published only after every
            // entity has been drawn.
            val active = LinkedHashSet<UUID>()
            val complete = LinkedHashSet<UUID>()
            // Starts true and is ANDed for each checked model, so a single unfolded model makes
            // the frame false.
            var folded = true
            entities.forEachIndexed { index, mob ->
                if (probeWeight == null) {
                    // In normal mode each entity must still be the exact object the client level
                    // tracks under its id, so the checks never inspect a stale copy.
                    val level = Minecraft.getInstance().level
                    check(level?.getEntity(mob.id) === mob) {
                        "Gallery entity left client tracking: ${mob.type}#${mob.id}, " +
                            "removed=${mob.isRemoved}, position=${mob.position()}"
                    }
                }
                if (index < entities.lastIndex) {
                    // Injects a synthetic pose: every bone is offset 0.5 × weight on x. At weight 0 the pose must leave the native pose untouched,
                    // and that is what the folded-arm checks expect.
                    probeWeight?.let { weight ->
                        val model = requireNotNull(
                            (mob as AnimationEntityAnimatable<*>).modelController.model
                        )
                        val bones = listOf(
                            "waist",
                            "leftArm",
                            "rightArm",
                            "leftLeg",
                            "rightLeg"
                        )
                        // Moves each of five bones by 0.5 × weight along x. At weight 1 this is an
                        // offset of 0.5, and at weight 0 it is zero.
                        val pose = PoseData(
                            boneTransforms = bones.associateWith {
                                AnimationPlaybackKeyData(position = Vec3(0.5 * weight, 0.0, 0.0))
                            }
                        )
                        // applyPoseToModel fills the sample. Bones it leaves out receive default
                        // key data, so no earlier probe offset remains on them.
                        val sample = linkedMapOf<String, AnimationPlaybackKeyData>()
                        PoseApplicator.applyPoseToModel(pose, model, sample)
                        model.pose.bonePoses.forEach { (name, bone) ->
                            bone.updateInternal(
                                sample[name] ?: AnimationPlaybackKeyData()
                            )
                            bone.setChanged()
                        }
                        // Snaps the render state to the freshly set bones, so this frame draws the
                        // probe pose.
                        model.pose.snapRenderStateToCurrent()
                    }
                }
                // Lays the grid out as six columns and four rows. For example, on a 480 × 320
                // screen the cells are 80 × 80, and index 8 sits at x = 2 × 80 + 40 = 200, y = 2 ×
                // 80 − 12 = 148.
                val cellWidth = width / 6f
                val rowHeight = height / 4f
                val x = index % 6 * cellWidth + cellWidth / 2f
                val y = (index / 6 + 1) * rowHeight - 12f
                // Draws the entity through the inventory renderer. This runs the real native
                // renderer, so its model parts hold this frame's transforms when the checks below
                // read them.
                InventoryScreen.renderEntityInInventory(
                    g,
                    x,
                    y,
                    rowHeight * 0.28f,
                    Vector3f(),
                    Quaternionf().rotationZ(Math.PI.toFloat()).rotateY(2.8f),
                    null,
                    mob
                )
                val renderer = Minecraft.getInstance().entityRenderDispatcher
                    .getRenderer(mob) as LivingEntityRenderer<*, *>
                val model = renderer.model
                // A part counts as attached when it holds an animated transform. The count of
                // attached parts decides both active and complete.
                val parts = NativeHumanoidRenderer.parts(model)
                val attached = parts.filterValues {
                    (it as VanillaTransformModelPart).animatedPlayerTransform != null
                }
                // Every clothing overlay part must carry the same transform as the body part with
                // the same name, within 0.0001, or both must be null, so clothing moves with the
                // body.
                overlays.getValue(mob).forEach { layer ->
                    NativeHumanoidRenderer.parts(layer).forEach { (name, part) ->
                        val body = parts.getValue(name) as VanillaTransformModelPart
                        val bodyTransform = body.animatedPlayerTransform
                        val transform = (part as VanillaTransformModelPart).animatedPlayerTransform
                        val sameTransform = if (bodyTransform == null) {
                            transform == null
                        } else {
                            transform?.equals(bodyTransform, 0.0001f) == true
                        }
                        check(sameTransform) {
                            "Clothing detached from ${mob.type}/$name"
                        }
                    }
                }
                // The control zombie must never show an animated part.
                check(index != entities.lastIndex || attached.isEmpty()) {
                    "Reaction leaked into unhit control zombie"
                }
                if (attached.isNotEmpty()) {
                    // In normal mode the head's forward vector, once transformed, must keep z ≥
                    // −0.01, so the head never points backward.
                    if (probeWeight == null) {
                        (parts["head"] as? VanillaTransformModelPart)
                            ?.animatedPlayerTransform
                            ?.let { transform ->
                                val forward = transform.transformDirection(
                                    Vector3f(0f, 0f, 1f)
                                )
                                check(forward.z >= -0.01f) {
                                    "Head turned backward on ${mob.type}: " +
                                        "forward=$forward body=${mob.yBodyRot} head=${mob.yHeadRot}"
                                }
                            }
                    }
                    active += mob.uuid
                    // Exactly six animated parts marks the entity complete and records its first
                    // complete time.
                    if (attached.size == 6) {
                        complete += mob.uuid
                        firstPoseNanos.putIfAbsent(mob.uuid, System.nanoTime())
                    }
                    attached.values.forEach { part ->
                        val transform = (part as VanillaTransformModelPart).animatedPlayerTransform!!
                        // Every transform must be finite with a determinant within 0.002 of 1. A
                        // part squashed to a determinant of 0.5 fails this check.
                        check(transform.get(FloatArray(16)).all { it.isFinite() })
                        check(abs(transform.determinant() - 1f) < 0.002f) {
                            "Native part collapsed on ${mob.type}: $transform"
                        }
                    }
                }
                // Villager models are always checked. Illager models are checked only in probe
                // mode. Folded means the "arms" part is visible while both separate arms are
                // hidden.
                if (
                    renderer.model is VillagerModel<*> ||
                    probeWeight != null && renderer.model is IllagerModel<*>
                ) {
                    val root = (renderer.model as HierarchicalModel<*>).root()
                    val arms = root.getChild("arms")
                    val leftArm = root.getChild("left_arm")
                    val rightArm = root.getChild("right_arm")
                    folded = folded &&
                        arms.visible &&
                        !leftArm.visible &&
                        !rightArm.visible
                }
                // Draws the name, marked as a baby where that applies, scaled to 0.65 below the
                // entity's cell.
                g.pose().pushPose()
                g.pose().translate(x - 36f, y + 2f, 0f)
                g.pose().scale(0.65f, 0.65f, 1f)
                g.drawString(
                    font,
                    mob.name.string + if (mob.isBaby) " (baby)" else "",
                    0,
                    0,
                    0xFFFFFF
                )
                g.pose().popPose()
            }
            // Publishes this frame's results to the fields that the scenario steps poll.
            this.active = active
            foldedRestored = folded
            frames++
            completeFrames = if (
                complete == expected
            ) {
                completeFrames + 1
            } else {
                0
            }
            this.complete = complete
        }
    }
}
