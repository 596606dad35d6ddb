/*
 * Runs a dev-only UI scenario that creates an isolated fear window notification entry from the
 * standard window type. It edits the entry's radius and flee speed in the animation editor and
 * confirms the values persist after reopening. It then plays an action holding only that window on
 * the server near five spawned mobs. Goal counts show that mobs in range gain a flee goal and
 * flee, that leaving or entering the radius updates goals, and that overlapping sessions each own
 * one goal. Mutable locals captured by the step lambdas carry state between steps and teardowns,
 * so the steps depend on their declaration order.
 */
package cn.velvatec.ui.animation_editor.uitest

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.notifications.asset.NotificationLibraryAsset
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectExecutor
import cn.velvatec.tools.storage.notification.NotificationLibraryStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.debug.uitest.GizmoHudVisibilityScenario
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path
import net.minecraft.client.CameraType
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.BlockPos
import net.minecraft.world.Difficulty
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3

/** End-to-end verification for the standard fear window notification library and editor form. */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "fear_window",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class FearWindowScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // A world is required for the server steps, and the 120 s limit covers the UI passes plus
        // the 5 s flee poll.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // One storage instance is shared by the prepare step, the reopen check and the client
        // teardown.
        val storage = NotificationLibraryStorage()
        // The library id is the stored path, while the pack id is also used as the navigator
        // search text and the asset display name.
        val libraryId = "custom/window/zz_fear_review"
        val packId = "zz_fear_review"
        // Both are assigned inside later steps: editor by openFearEditor, savedFear by the reopen
        // step. The server play step reads savedFear, so it must run after the reopen step.
        lateinit var editor: AnimationEditorScreen
        lateinit var savedFear: NotificationLibraryAsset
        val mobs = ArrayList<PathfinderMob>()
        // Goal counts recorded before playback; every goal check compares against these, so base +
        // 1 means one flee goal is held per active fear window.
        val baseGoals = LinkedHashMap<PathfinderMob, Int>()
        // A set, so a mob that stays beyond the flee distance across several polls is counted
        // once.
        val fled = LinkedHashSet<PathfinderMob>()
        // Each floor position is written once by the platform loop, so this holds the state it had
        // before the stone was placed.
        val restoreBlocks = LinkedHashMap<BlockPos, BlockState>()
        var session: ActionPlaybackSession? = null
        var overlap: ActionPlaybackSession? = null
        // Stays null until the play step runs, which makes the server teardown skip the gravity
        // and teleport restore.
        var restorePoint: Vec3? = null
        var restoreDifficulty: Difficulty? = null
        var restoreNoGravity = false
        var oldHideGui = false
        var oldCameraType: CameraType = CameraType.FIRST_PERSON
        // Set only after hideGui and cameraType are read, so the client teardown never writes
        // defaults over options it did not capture.
        var clientStateCaptured = false
        // Game tick of the last poll and total playback seconds advanced, used to drive the
        // session from real ticks.
        var lastTick = 0L
        var elapsed = 0.0
        var oldYaw = 0f
        var oldPitch = 0f
        // Press and release are separate steps, so the click point is kept here between them.
        var x = 0f
        var y = 0f
    
            /** Click the control at the center of its laid-out bounds. */
            fun clickVisual(id: String) {
            s.step("press $id") { c ->
                val element = c.el("#$id")
                val bounds = element.bounds()
                // The step fails if the control is hidden, inactive or laid out with zero width or
                // height.
                check(element.element().isVisible && element.element().isActive && bounds.width() > 0f && bounds.height() > 0f)
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release $id") { c -> c.input().mouseUp(x, y, 0) }
        }

        /** Scroll the inspector until the control's center lies inside its viewport. */
            fun revealControl(id: String) {
            s.waitUntil("reveal $id") { c ->
                val bounds = c.el("#$id").bounds()
                val viewport =
                    (c.el("#animation-editor-inspector-scroller")
                            .`as`(ScrollerView::class.java) as ScrollerView).viewPort
                // There is a 12 px margin on each edge; with a viewport at y 100 and height 200
                // the usable band is 112..288. A center at 300 scrolls by -1.0 and a center at 90
                // scrolls by +1.0.
                val visibleTop = viewport.positionY + 12
                val visibleBottom = viewport.positionY + viewport.sizeHeight - 12
                if (visibleTop <= bounds.centerY() && bounds.centerY() <= visibleBottom) {
                    true
                } else {
                    c.input().scroll(
                        (viewport.positionX + viewport.sizeWidth / 2).toFloat(),
                        (viewport.positionY + viewport.sizeHeight / 2).toFloat(),
                        if (bounds.centerY() < (viewport.positionY + 12).toFloat()) 1.0 else -1.0
                    )
                    // Returning false makes waitUntil poll again after the scroll, until the
                    // center falls in the band.
                    false
                }
            }
        }

            /** Open the editor, select the scenario's fear notification and wait for its details. */
            fun openFearEditor() {
            s.openScreen("open fear window library") { _ ->
                editor = AnimationEditorScreen(
                    null,
                    ModelDefaultHumanoid.animatedPlayerIndex,
                    packId = packId
                )
                // The shell is returned as the screen to open, and awaitModularUI waits for its UI
                // before the clicks.
                editor.createTypedTimelineShell() as Screen
            }.awaitModularUI()
            clickVisual("animation-editor-tab-notifies")
            // Narrows the navigator by the pack id before clicking the entry. The entry's control
            // id is the library id with slashes and underscores turned into hyphens.
            s.typeInto("#animation-editor-navigator-search", packId)
            clickVisual("animation-editor-notification-custom-window-zz-fear-review")
            // Null details or a null item keep the wait false until the selected item's id equals
            // the library id.
            s.waitUntil("fear details selected") {
                var selectedId: String? = null
                val details = editor.typedSelectedNotificationDetails()
                if (details != null) {
                    selectedId = details.item?.id
                }
                libraryId == selectedId
            }
        }

        s.teardown("restore camera and HUD") { c ->
            if (clientStateCaptured) {
                // The screen is closed before the gizmo system and the options are restored.
                c.mc().setScreen(null)
                if (DebugGizmoSystem.enabled) DebugGizmoSystem.disable()
                c.mc().options.hideGui = oldHideGui
                c.mc().options.cameraType = oldCameraType
                // Remove the scenario's library entry and pack, failing on any storage error.
                if (storage.readOfficial(libraryId).getOrThrow() != null) {
                    check(storage.delete(libraryId).ok)
                    check(storage.commit(libraryId).ok)
                }
                check(storage.readOfficial(libraryId).getOrThrow() == null)
                if (LocalPackAccess.discover(packId) != null) {
                    LocalPackAccess.deletePack(packId).getOrThrow()
                }
            }
        }
        // Sessions are interrupted first so their windows end before the mobs are discarded. Then
        // the floor, difficulty, gravity and position are restored.
        s.teardownServer("remove fear fixtures") { c ->
            session?.interrupt()
            overlap?.interrupt()
            for (mob in mobs) mob.discard()
            for ((pos, state) in restoreBlocks) c.level().setBlock(pos, state, Block.UPDATE_CLIENTS)
            restoreDifficulty?.let { c.player().server.setDifficulty(it, true) }
            restorePoint?.let {
                // Gravity is reset before the teleport back to the captured point and view angles.
                c.player().isNoGravity = restoreNoGravity
                c.player().connection.teleport(it.x, it.y, it.z, oldYaw, oldPitch)
            }
        }

        s.step("prepare isolated fear notification") { c ->
            // Only run inside the skill-client run directory, since this step deletes stored assets.
            val workingDirectory = Path.of("").toAbsolutePath().toString()
            check(workingDirectory.contains("skill-client"))
            // The step fails unless GUI scale is 4 and gizmos start disabled.
            check(c.mc().options.guiScale().get() == 4)
            check(!DebugGizmoSystem.enabled)
            oldHideGui = c.mc().options.hideGui
            oldCameraType = c.mc().options.cameraType
            clientStateCaptured = true
            c.mc().options.hideGui = false
            // Any existing entry under the library id is deleted and committed, so the draft below
            // starts from the standard defaults.
            if (storage.readOfficial(libraryId).getOrThrow() != null) {
                check(storage.delete(libraryId).ok)
                check(storage.commit(libraryId).ok)
            }
            check(storage.readOfficial(libraryId).getOrThrow() == null)
            storage.ensureLayoutAndMigrate().getOrThrow()
            // After layout setup, the stored default fear window must exist or the step fails.
            check(storage.readOfficial("default/window/fear_window").getOrThrow() != null)

            // The !! fails the step if the standard registry has no fear window type.
            val standardWindow = ActionWindowTypeRegistry.standard().find("dbe:fear_window")!!
            // The draft gets the standard type's id, default length and default parameters.
            // Committing it makes it readable through readOfficial.
            val draft = storage.createDraft(
                libraryId,
                NotificationLibraryAsset(
                    displayName = packId,
                    typeId = standardWindow.id,
                    defaultDuration = standardWindow.defaultLengthSeconds,
                    parameters = standardWindow.defaultParameters()
                )
            ).getOrThrow()
            check(draft.ok)
            check(storage.commit(libraryId).ok)
        }

        openFearEditor()
        revealControl("animation-editor-inspector-notification-radius")
        // Radius 7 gives a squared range of 49, which decides which spawned mobs are inside later.
        s.typeInto("#animation-editor-inspector-notification-radius", "7")
        revealControl("animation-editor-inspector-notification-fleespeed")
        s.typeInto("#animation-editor-inspector-notification-fleespeed", "1.5")
        s.screenshot("fear_window_details")
        // Closing ends this pass; the next open checks what was kept.
        s.closeScreen()

        openFearEditor()
        revealControl("animation-editor-inspector-notification-fleespeed")
        s.step("reopen preserves fear fields") { _ ->
            val details = editor.typedSelectedNotificationDetails()!!
            val fields = details.node.typedFields
            // Fields are compared as Number converted to Double, so an integer or a decimal stored
            // value both pass.
            check((fields["radius"] as Number).toDouble() == 7.0)
            check((fields["fleeSpeed"] as Number).toDouble() == 1.5)
            val saved = storage.readOfficial(libraryId).getOrThrow()!!
            savedFear = saved.asset
            // The stored asset must also hold the radius under parameters.typedFields, and it must
            // have no graph JSON.
            check(saved.asset.parameters.getAsJsonObject("typedFields").get("radius").asDouble == 7.0)
            check(saved.graphJson == null)
        }.screenshot("fear_window_reopened").closeScreen()

        s.server("play animation-free fear on a flat isolated platform") { c ->
            restoreDifficulty = c.level().difficulty
            // Normal difficulty keeps the hostile mobs in the world, which the poll checks through
            // isAlive.
            c.player().server.setDifficulty(Difficulty.NORMAL, true)
            restorePoint = c.player().position()
            restoreNoGravity = c.player().isNoGravity
            oldYaw = c.player().yRot
            oldPitch = c.player().xRot
            // The floor sits one block below an anchor 12 blocks up, covering 49 × 49 = 2401
            // positions.
            val anchor = c.player().blockPosition().above(12)
            // Stone floor under the raised player; the replaced blocks are restored in teardown.
            for (dx in -24..24) for (dz in -24..24) {
                val position = anchor.offset(dx, -1, dz)
                restoreBlocks[position] = c.level().getBlockState(position)
                c.level().setBlock(position, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS)
            }
            // The player is placed at the center of the anchor block on the new floor, and no
            // gravity holds that height.
            c.player().connection.teleport(anchor.x + 0.5, anchor.y.toDouble(), anchor.z + 0.5, 0f, 15f)
            c.player().isNoGravity = true
            val types = listOf(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.VILLAGER, EntityType.PIG, EntityType.COW)
            for ((index, type) in types.withIndex()) {
                // The cast fails if a listed type is not a PathfinderMob.
                val mob = type.create(c.level()) as PathfinderMob
                // The first four mobs start 3 blocks away (9 < 49, inside the radius) and the
                // fifth starts 20 blocks away (400 > 49, outside).
                val offsets = listOf(3.0 to 0.0, -3.0 to 0.0, 0.0 to 3.0, 0.0 to -3.0, 20.0 to 0.0)
                mob.moveTo(
                    c.player().x + offsets[index].first,
                    c.player().y,
                    c.player().z + offsets[index].second,
                    0f,
                    0f
                )
                // Invulnerability stops the fixtures from dying, which would trip the isAlive
                // check.
                mob.setInvulnerable(true)
                check(c.level().addFreshEntity(mob))
                mobs += mob
                baseGoals[mob] = mob.goalSelector.availableGoals.size
            }
            // The window takes the saved parameters, so playback uses radius 7 and flee speed 1.5
            // over 0 to 5 s.
            val action = ActionAsset(
                id = "fear_review",
                model = ActionModelBinding("dbe:vanilla_player", "entity"),
                windows = listOf(
                    ActionWindow(
                        typeId = savedFear.typeId,
                        name = "Fear",
                        startTime = 0.0,
                        endTime = 5.0,
                        parameters = savedFear.parameters
                    )
                )
            )
            // The action carries only the fear window, no animation segments.
            check(action.segments.isEmpty())
            session = ActionPlaybackSession(
                asset = action,
                animationLength = 5.0,
                windowEffectExecutor = ActionWindowGameplayEffectExecutor(c.player())
            )
            session!!.play()
            lastTick = c.level().gameTime
            // Right after play, only the four near mobs hold one extra goal and the far mob keeps
            // its base count.
            check(mobs.take(4).all { it.goalSelector.availableGoals.size == baseGoals[it]!! + 1 })
            check(mobs.last().goalSelector.availableGoals.size == baseGoals[mobs.last()])
        }.waitUntilServer("hostile passive and brain mobs flee") { c ->
            val currentTick = c.level().gameTime
            if (!mobs.all { it.isAlive }) {
                throw IllegalStateException("Fixture despawned at difficulty ${c.level().difficulty}")
            }
            // Advance playback by the game ticks passed since the last poll, in seconds.
            val delta = (currentTick - lastTick) / 20.0
            elapsed += delta
            session!!.advanceAuthoredTime(delta)
            lastTick = currentTick
            // A squared distance above 25 means more than 5 blocks from the player, starting from
            // 3.
            for (mob in mobs.take(4)) if (mob.distanceToSqr(c.player()) > 25.0) fled += mob
            // Once the 5 s window has elapsed without all four fleeing, the step fails and lists
            // the mobs that stayed with their positions.
            if (elapsed >= 5.0 && fled.size != 4) {
                throw IllegalStateException("Did not flee: ${mobs.take(4).filterNot(fled::contains).map { it.type to it.position() }}")
            }
            fled.size == 4
        }.screenshot("fear_mobs_fled")

        // The first mob leaves the radius and gets its base goals back, the last mob enters and
        // gains the flee goal, and the mob with AI disabled keeps its base goals.
        s.server("leaving radius releases goals and newly entering mobs flee") { c ->
            val leaving = mobs.first()
            // At 20 blocks the first mob is outside the radius, while the last mob is moved to 3
            // blocks, inside it.
            leaving.moveTo(c.player().x + 20.0, c.player().y, c.player().z)
            val entering = mobs.last()
            entering.moveTo(c.player().x + 3.0, c.player().y, c.player().z)
            // Index 3 is the pig, which gets AI disabled.
            val base = mobs[3]
            base.isNoAi = true

            // 0.05 s is one tick of playback, enough for the window to re-evaluate the mobs.
            session!!.advanceAuthoredTime(0.05)

            check(leaving.goalSelector.availableGoals.size == baseGoals[leaving])
            check(entering.goalSelector.availableGoals.size == baseGoals[entering]!! + 1)
            check(base.goalSelector.availableGoals.size == baseGoals[base])
            base.isNoAi = false
            // Restoring AI and moving the last mob out again leaves only the first four for the
            // overlap step.
            entering.moveTo(c.player().x + 20.0, c.player().y, c.player().z)
        }

        // A second session with the same fear window adds its own goal on top of the first,
        // and each session removes only its own goal when it ends.
        s.server("overlapping windows retain independent ownership") { c ->
            for ((index, mob) in mobs.take(4).withIndex()) {
                // Offsets of 2.0, 2.3, 2.6 and 2.9 blocks put all four inside the radius.
                mob.moveTo(c.player().x + 2.0 + index * 0.3, c.player().y, c.player().z)
            }
            // This tick lets the first session give its flee goal to the mobs it had released, so
            // each starts at base + 1.
            session!!.advanceAuthoredTime(0.05)
            overlap = ActionPlaybackSession(
                asset = session!!.asset,
                animationLength = 5.0,
                windowEffectExecutor = ActionWindowGameplayEffectExecutor(c.player())
            )
            overlap!!.play()

            // With both sessions active, each near mob holds base + 2.
            check(mobs.take(4).all { it.goalSelector.availableGoals.size == baseGoals[it]!! + 2 })
            session!!.interrupt()
            check(mobs.take(4).all { it.goalSelector.availableGoals.size == baseGoals[it]!! + 1 })
            // Advancing 5 s takes the second session past the window's 5 s end, so all five mobs
            // return to their base counts.
            overlap!!.advanceAuthoredTime(5.0)
            check(mobs.all { it.goalSelector.availableGoals.size == baseGoals[it] })
        }

        // The gizmo HUD scenario's steps are appended to the same builder and run after these
        // steps.
        GizmoHudVisibilityScenario().define(s)
    }
}
