/*
 * Builds a client-side Brigadier command tree under the root literal "sparkdebug" that turns
 * animation debugging tools on and off and sets their parameters. Each private builder returns one
 * literal subtree. Its executes lambdas call straight into shared singletons: DebugBridge (target
 * entity, overlay, panels, bone selection), DebugGizmoSystem, GhostPoseRenderer, the two IK
 * visualizers, and the WARP_TARGET and ROOT_MOTION_TRAJECTORY client effects. The command then
 * reports back through the command source. All state lives in those singletons, so the step-target
 * handlers act on whatever entity an earlier target command selected. Every handler returns 1
 * after a success message and 0 after a failure message.
 */
package cn.velvatec.tools.command

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import cn.velvatec.animation_graph.debug.gizmo.GhostPoseRenderer
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.effect.DbeEffects
import cn.velvatec.effect.visual.ik.IkSolveVisualizer
import cn.velvatec.effect.visual.ik.IkTraceVisualizer

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType

import net.minecraft.client.Minecraft
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands.argument
import net.minecraft.commands.Commands.literal
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * The annotation limits the object to the client distribution, which matters because the
 * step-target look handler reads Minecraft.getInstance(), a client-only singleton.
 */
@OnlyIn(Dist.CLIENT)
object DbeDebugCommand {

    /**
     * Attaches the whole tree to the given dispatcher. Brigadier merges a second registration of
     * the same root name into the existing node, so calling this twice adds no duplicate root.
     */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        // Each child below is a distinct literal, so the order of these then calls only changes
        // listing order in usage and suggestions, not which handler a command reaches.
        dispatcher.register(
            literal("sparkdebug")
                .then(targetCommand())
                .then(overlayCommand())
                .then(panelCommand())
                .then(ghostCommand())
                .then(gizmoCommand())
                .then(ikTraceCommand())
                .then(ikSolveCommand())
                .then(warpTargetCommand())
                .then(rootMotionCommand())
                .then(stepTargetCommand())
                .then(boneCommand())
        )
    }

    /**
     * /sparkdebug steptarget [set <x> <y> <z>|look|clear|status]
     */
    private fun stepTargetCommand() =
        literal("steptarget")
            .then(
                literal("set")
                    .then(
                        argument("x", DoubleArgumentType.doubleArg())
                            .then(
                                argument("y", DoubleArgumentType.doubleArg())
                                    .then(
                                        argument("z", DoubleArgumentType.doubleArg())
                                            .executes { context ->
                                                val x = DoubleArgumentType.getDouble(context, "x")
                                                // The three coordinates are parsed with doubleArg()
                                                // and no bounds, so any value Brigadier can parse
                                                // reaches applyStepTargetRequest unchanged.
                                                val y = DoubleArgumentType.getDouble(context, "y")
                                                val z = DoubleArgumentType.getDouble(context, "z")
                                                // Passing enabled=true writes the position and
                                                // switches alignment on in one call. A false return
                                                // means the lookup chain broke at the target entity,
                                                // the animatable cast or the graph controller, and
                                                // no parameter was written.
                                                if (applyStepTargetRequest(Vec3(x, y, z), true)) {
                                                    context.source.sendSuccess(
                                                        {
                                                            // %.3f rounds to three decimals, so "set 1 64.5 -3"
                                                            // reports target=(1.000, 64.500, -3.000). The
                                                            // message echoes the typed input; it does not read
                                                            // the parameter back from the graph.
                                                            val msg = "§aStepTarget set: enabled=true target=(%.3f, %.3f, %.3f)".format(x, y, z)
                                                            Component.literal(msg)
                                                        },
                                                        false
                                                    )
                                                    // 1 is the result Brigadier hands back for a
                                                    // successful run; the failure branch below returns 0
                                                    // after sending a red message.
                                                    1
                                                } else {
                                                    context.source.sendFailure(
                                                        Component.literal("§cStepTarget set failed: missing target entity/graph")
                                                    )
                                                    // Zero is returned only after the failure text has
                                                    // been sent, so the player always sees why nothing
                                                    // changed.
                                                    0
                                                }
                                            }
                                    )
                            )
                    )
            )
            .then(
                literal("look")
                    .executes { context ->
                        val lookPos = Minecraft.getInstance().hitResult?.location
                        // hitResult is the client's current crosshair pick. In vanilla a miss
                        // still carries a location, so this branch fires only when no pick exists
                        // at all.
                        if (lookPos == null) {
                            context.source.sendFailure(
                                Component.literal("§cStepTarget look failed: no hit result")
                            )
                            return@executes 0
                        }
                        // The looked-at point goes through the same path as explicit set
                        // coordinates, so look is a shortcut for set with the crosshair position.
                        if (applyStepTargetRequest(lookPos, true)) {
                            context.source.sendSuccess(
                                {
                                    // Uses the same three-decimal formatting as set, taking the
                                    // components from the hit location.
                                    val msg = "§aStepTarget look: enabled=true target=(%.3f, %.3f, %.3f)".format(
                                        lookPos.x,
                                        lookPos.y,
                                        lookPos.z
                                    )
                                    Component.literal(msg)
                                },
                                false
                            )
                            1
                        } else {
                            context.source.sendFailure(
                                Component.literal("§cStepTarget look failed: missing target entity/graph")
                            )
                            0
                        }
                    }
            )
            .then(
                literal("clear")
                    .executes { context ->
                        if (applyStepTargetRequest(null, false)) {
                            // Clear passes a null position. applyStepTargetRequest then leaves
                            // step_target_position as it was and only writes
                            // step_target_align_enabled=false, and a later set or look overwrites
                            // the kept position.
                            context.source.sendSuccess(
                                { Component.literal("§aStepTarget cleared: enabled=false") },
                                false
                            )
                            1
                        } else {
                            context.source.sendFailure(
                                Component.literal("§cStepTarget clear failed: missing target entity/graph")
                            )
                            0
                        }
                    }
            )
            .then(
                literal("status")
                    .executes { context ->
                        val entity = DebugBridge.targetEntity
                        // Status walks the same chain as applyStepTargetRequest but reports each
                        // missing link with its own translation key instead of one combined
                        // failure.
                        if (entity == null) {
                            context.source.sendFailure(
                                Component.translatable("command.dbe.debug.error.no_target")
                            )
                            return@executes 0
                        }
                        // The safe cast turns any entity that does not implement
                        // AnimationEntityAnimatable into null, which is reported as an unsupported
                        // target.
                        val animatable = entity as? AnimationEntityAnimatable<*>
                        if (animatable == null) {
                            context.source.sendFailure(
                                Component.translatable("command.dbe.debug.error.unsupported_target")
                            )
                            return@executes 0
                        }

                        // Status reads from graphInstance, while applyStepTargetRequest writes
                        // through graphAnimationController. Each is null-checked on its own, and a
                        // null here is reported under the parallel_graph_disabled key.
                        val graph = animatable.animController.graphInstance
                        if (graph == null) {
                            context.source.sendFailure(
                                Component.translatable("command.dbe.debug.error.parallel_graph_disabled")
                            )
                            return@executes 0
                        }

                        // These names must match the ones the graph uses. step_target_position and
                        // step_target_align_enabled are the two this file also writes; the rest
                        // are only read back for display.
                        val enabled = graph.getParameter("step_target_align_enabled")
                        val target = graph.getParameter("step_target_position")
                        val active = graph.getParameter("step_target_active")
                        val reason = graph.getParameter("step_target_gate_reason")
                        val remaining = graph.getParameter("step_target_remaining_distance")
                        val nextStep = graph.getParameter("step_target_next_step_distance")
                        val frontInWindow = graph.getParameter("step_target_front_foot_in_window")
                        val isLeft = graph.getParameter("step_target_front_is_left")
                        val mode = graph.getParameter("step_target_stride_scale_mode")
                        val scale = graph.getParameter("step_target_manual_stride_scale")

                        // All ten values go into one success line through plain string templates
                        // with no number formatting. Status is read-only and changes no parameter.
                        context.source.sendSuccess(
                            {
                                Component.literal(
                                    "§aStepTarget status: enabled=$enabled target=$target active=$active reason=$reason " +
                                        "remaining=$remaining nextStep=$nextStep mode=$mode scale=$scale " +
                                        "frontInWindow=$frontInWindow frontIsLeft=$isLeft"
                                )
                            },
                            false
                        )
                        1
                    }
            )

    /**
     * Writes the step target graph parameters on the current debug target;
     * returns false when there is no target, no animatable or no graph controller.
     */
    private fun applyStepTargetRequest(targetPos: Vec3?, enabled: Boolean): Boolean {
        // Each elvis return stops at the first missing link: no debug target, an entity without
        // the animatable interface, or an animation controller without a graph controller.
        val entity = DebugBridge.targetEntity ?: return false
        val animatable = entity as? AnimationEntityAnimatable<*> ?: return false
        val controller = animatable.animController.graphAnimationController ?: return false

        // A null position means "keep the stored one", which lets clear switch alignment off
        // without touching the last target.
        if (targetPos != null) {
            controller.setGraphParameter("step_target_position", targetPos)
        }
        // The enabled flag is written on every successful call, after the position. Set and look
        // therefore leave the graph with a fresh position and alignment on together.
        controller.setGraphParameter("step_target_align_enabled", enabled)
        // True only means the parameters were handed to the controller; nothing here checks that
        // the graph accepted them.
        return true
    }

    /**
     * /sparkdebug target [<entityId>|reset]
     */
    private fun targetCommand() =
        literal("target")
            .then(literal("reset")
                .executes { context ->
                    DebugBridge.setTargetEntity(null)
                    // Passing null to setTargetEntity clears the selection. Its result is not
                    // inspected, so reset always reports success.
                    context.source.sendSuccess(
                        { Component.translatable("command.dbe.debug.target.reset") },
                        false
                    )
                    1
                }
            )
            .then(
                argument("entityId", IntegerArgumentType.integer(0))
                    .executes { context ->
                        val entityId = IntegerArgumentType.getInteger(context, "entityId")
                        // integer(0) has already rejected negative ids while parsing.
                        // setTargetEntity decides whether the id resolves, and its boolean picks
                        // the translated success or failure message.
                        val success = DebugBridge.setTargetEntity(entityId)
                        if (success) {
                            context.source.sendSuccess(
                                { Component.translatable("command.dbe.debug.target.set", entityId) },
                                false
                            )
                            1
                        } else {
                            context.source.sendFailure(
                                Component.translatable("command.dbe.debug.target.set_failed")
                            )
                            0
                        }
                    }
            )

    /**
     * /sparkdebug overlay [show|hide|toggle]
     */
    private fun overlayCommand() =
        literal("overlay")
            .then(
                literal("show")
                    .executes { context ->
                        DebugBridge.setOverlayVisible(true)
                        // Show and hide set an absolute visibility, so running either one twice
                        // leaves the same state. Only toggle depends on the current value.
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.overlay.shown") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("hide")
                    .executes { context ->
                        DebugBridge.setOverlayVisible(false)
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.overlay.hidden") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("toggle")
                    .executes { context ->
                        DebugBridge.toggleOverlay()
                        // The state word is read after toggleOverlay, so it reports the visibility
                        // now in effect and is passed as the argument of the translated state
                        // message.
                        val state = if (DebugBridge.overlayVisible) "显示" else "隐藏"
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.overlay.state", state) },
                            false
                        )
                        1
                    }
            )

    /**
     * /sparkdebug panel <name> [show|hide|toggle]
     */
    private fun panelCommand() =
        literal("panel")
            .then(
                argument("panelName", StringArgumentType.word())
                    .suggests { _, builder ->
                        listOf("weights", "state", "perf", "ikpause").forEach { name ->
                            builder.suggest(name)
                        }
                        // These are only tab-completion hints. Any single word is accepted and
                        // checked later by DebugBridge, and buildFuture completes the suggestion
                        // list.
                        builder.buildFuture()
                    }
                    .then(
                        literal("show")
                            .executes { context ->
                                val panelName = StringArgumentType.getString(context, "panelName")
                                // StringArgumentType.word() limits the name to one unquoted word.
                                // A false return from setPanelVisible is treated as an unknown
                                // name and echoed in panel.unknown.
                                if (DebugBridge.setPanelVisible(panelName, true)) {
                                    context.source.sendSuccess(
                                        { Component.translatable("command.dbe.debug.panel.shown", panelName) },
                                        false
                                    )
                                    1
                                } else {
                                    context.source.sendFailure(
                                        Component.translatable("command.dbe.debug.panel.unknown", panelName)
                                    )
                                    0
                                }
                            }
                    )
                    .then(
                        literal("hide")
                            .executes { context ->
                                val panelName = StringArgumentType.getString(context, "panelName")
                                // Same check as show with visibility false. Hiding an already
                                // hidden known panel still succeeds.
                                if (DebugBridge.setPanelVisible(panelName, false)) {
                                    context.source.sendSuccess(
                                        { Component.translatable("command.dbe.debug.panel.hidden", panelName) },
                                        false
                                    )
                                    1
                                } else {
                                    context.source.sendFailure(
                                        Component.translatable("command.dbe.debug.panel.unknown", panelName)
                                    )
                                    0
                                }
                            }
                    )
                    .then(
                        literal("toggle")
                            .executes { context ->
                                val panelName = StringArgumentType.getString(context, "panelName")
                                // togglePanel's boolean is used only as the known-name check. The
                                // success message does not say whether the panel ended up shown or
                                // hidden.
                                if (DebugBridge.togglePanel(panelName)) {
                                    context.source.sendSuccess(
                                        { Component.translatable("command.dbe.debug.panel.toggled", panelName) },
                                        false
                                    )
                                    1
                                } else {
                                    context.source.sendFailure(
                                        Component.translatable("command.dbe.debug.panel.unknown", panelName)
                                    )
                                    0
                                }
                            }
                    )
            )

    /**
     * /sparkdebug ghost [nodeIds...|clear]
     */
    private fun ghostCommand() =
        literal("ghost")
            .then(
                literal("clear")
                    .executes { context ->
                        GhostPoseRenderer.clearAllGhosts()
                        // Brigadier prefers an exactly matching literal over an argument at the
                        // same position, so input whose first word is clear always lands here. A
                        // node id named clear cannot be added through this command.
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.ghost.clear") },
                            false
                        )
                        1
                    }
            )
            .then(
                argument("nodeIds", StringArgumentType.greedyString())
                    .executes { context ->
                        val nodeIdsStr = StringArgumentType.getString(context, "nodeIds")
                        // greedyString takes the rest of the line. Splitting on single spaces and
                        // dropping blanks tolerates repeated spaces: "idle  run" becomes ["idle",
                        // "", "run"] and then ["idle", "run"]. Duplicate ids are kept.
                        val nodeIds = nodeIdsStr.split(" ").filter { it.isNotBlank() }

                        // Reached when the remaining text holds only spaces, so no addGhost call
                        // is made.
                        if (nodeIds.isEmpty()) {
                            context.source.sendFailure(
                                Component.translatable("command.dbe.debug.ghost.require_node")
                            )
                            return@executes 0
                        }

                        // Ids are not validated here. Each one, duplicates included, is passed to
                        // addGhost in the order typed.
                        for (nodeId in nodeIds) {
                            GhostPoseRenderer.addGhost(nodeId)
                        }

                        // The message lists every requested id joined with ", ", whatever addGhost
                        // did with each of them.
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.ghost.added", nodeIds.joinToString(", ")) },
                            false
                        )
                        1
                    }
            )

    /**
     * /sparkdebug gizmo [show|hide|toggle]
     */
    private fun gizmoCommand() =
        literal("gizmo")
            .then(
                literal("show")
                    .executes { context ->
                        DebugGizmoSystem.enable(true)
                        // Show and hide set the gizmo system directly with enable(true) and
                        // disable(), independent of its previous state.
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.gizmo.enabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("hide")
                    .executes { context ->
                        DebugGizmoSystem.disable()
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.gizmo.disabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("toggle")
                    .executes { context ->
                        DebugGizmoSystem.toggle()
                        // Read after toggle, so the reported word matches the state now in effect.
                        val state = if (DebugGizmoSystem.enabled) "启用" else "禁用"
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.gizmo.state", state) },
                            false
                        )
                        1
                    }
            )

    /**
     * /sparkdebug iktrace [show|hide|toggle|reset|visualize]
     */
    private fun ikTraceCommand() =
        literal("iktrace")
            .then(
                literal("show")
                    .executes { context ->
                        if (!DebugGizmoSystem.enabled) {
                            // Show first makes sure the gizmo system is enabled and its gizmos
                            // visible, then turns on the trace layer. Trace gizmos therefore come
                            // up even if gizmos were disabled or hidden before; without these
                            // steps only the trace flag would be set.
                            DebugGizmoSystem.enable(true)
                        }
                        DebugGizmoSystem.setGizmosVisible(true)
                        DebugGizmoSystem.setIkTraceGizmosVisible(true)
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.ik_trace.enabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("hide")
                    .executes { context ->
                        DebugGizmoSystem.setIkTraceGizmosVisible(false)
                        // Hide touches only the trace layer. The gizmo system stays enabled and
                        // its general visibility is unchanged, so other gizmos keep drawing.
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.ik_trace.hidden") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("toggle")
                    .executes { context ->
                        if (!DebugGizmoSystem.enabled) {
                            // Toggle applies the same two prerequisites as show before flipping. A
                            // toggle that turns traces on makes them drawable, and one that turns
                            // them off still leaves the gizmo system enabled and visible.
                            DebugGizmoSystem.enable(true)
                        }
                        DebugGizmoSystem.setGizmosVisible(true)
                        DebugGizmoSystem.toggleIkTraceGizmos()
                        // Read after toggleIkTraceGizmos, so the message shows the new trace
                        // visibility.
                        val state = if (DebugGizmoSystem.ikTraceGizmosVisible) "显示" else "隐藏"
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.ik_trace.state", state) },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("reset")
                    .executes { context ->
                        DebugGizmoSystem.resetIkTraceSettings()
                        // Reset only calls resetIkTraceSettings. It changes neither the gizmo
                        // system's enabled flag nor the trace visibility set by show and hide.
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.ik_trace.reset") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("visualize")
                    .then(
                        literal("show")
                            .executes { context ->
                                IkTraceVisualizer.enable()
                                // The visualize subtree drives IkTraceVisualizer, separate from
                                // the DebugGizmoSystem trace flags above. Enabling it does not
                                // enable the gizmo system.
                                context.source.sendSuccess(
                                    { Component.translatable("command.dbe.debug.ik_ray.enabled") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        literal("hide")
                            .executes { context ->
                                IkTraceVisualizer.disable()
                                context.source.sendSuccess(
                                    { Component.translatable("command.dbe.debug.ik_ray.disabled") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        literal("toggle")
                            .executes { context ->
                                val nowEnabled = IkTraceVisualizer.toggle()
                                // toggle() returns the state after flipping, so no second read of
                                // the visualizer is needed.
                                val state = if (nowEnabled) "启用" else "禁用"
                                context.source.sendSuccess(
                                    { Component.translatable("command.dbe.debug.ik_ray.state", state) },
                                    false
                                )
                                1
                            }
                    )
            )

    /**
     * /sparkdebug iksolve visualize [show|hide|toggle|clear|status]
     */
    private fun ikSolveCommand() =
        literal("iksolve")
            .then(
                literal("visualize")
                    .then(
                        literal("show")
                            .executes { context ->
                                IkSolveVisualizer.enable()
                                // The show message is a fixed literal rather than a translation
                                // key and doubles as a colour legend: green for the raw FK chain,
                                // blue after FABRIK, cyan after the pole step, white for the
                                // target, orange for the pole.
                                context.source.sendSuccess(
                                    {
                                        Component.literal(
                                            "§aIK solve 可视化已启用（绿=原始FK，蓝=FABRIK，青=pole后，白=target，橙=pole）"
                                        )
                                    },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        literal("hide")
                            .executes { context ->
                                IkSolveVisualizer.disable()
                                // Hide only calls disable(). Clearing recorded solves is the
                                // separate clear subcommand.
                                context.source.sendSuccess(
                                    { Component.translatable("command.dbe.debug.ik_solve.disabled") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        literal("toggle")
                            .executes { context ->
                                val nowEnabled = IkSolveVisualizer.toggle()
                                // Uses the boolean toggle() returns, as the trace visualizer
                                // toggle does.
                                val state = if (nowEnabled) "启用" else "禁用"
                                context.source.sendSuccess(
                                    { Component.translatable("command.dbe.debug.ik_solve.state", state) },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        literal("clear")
                            .executes { context ->
                                IkSolveVisualizer.clear()
                                // Clear only calls IkSolveVisualizer.clear(); this handler does
                                // not change the enabled flag.
                                context.source.sendSuccess(
                                    { Component.translatable("command.dbe.debug.ik_solve.cleared") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        literal("status")
                            .executes { context ->
                                context.source.sendSuccess(
                                    { Component.literal("§aIK solve visualizer: ${IkSolveVisualizer.status()}") },
                                    false
                                )
                                // Status reports whatever IkSolveVisualizer.status() returns and
                                // always succeeds.
                                1
                            }
                    )
            )

    /**
     * /sparkdebug warp [show|hide|toggle|name <name>|all]
     */
    private fun warpTargetCommand() =
        literal("warp")
            .then(
                literal("show")
                    .executes { context ->
                        DbeEffects.Client.WARP_TARGET.isEnabled = true
                        // Show sets isEnabled and keeps any filter set earlier. Reading the filter
                        // back lets the message say whether every target or only the filtered name
                        // will be drawn, with null meaning all.
                        val filter = DbeEffects.Client.WARP_TARGET.getNameFilter()
                        val msg = if (filter == null) {
                            "§aWarp target debug 已启用（显示全部 targets）"
                        } else {
                            "§aWarp target debug 已启用（filter=$filter）"
                        }
                        context.source.sendSuccess({ Component.literal(msg) }, false)
                        // Like every warp handler, show always returns 1, since none of these
                        // effect calls reports failure.
                        1
                    }
            )
            .then(
                literal("hide")
                    .executes { context ->
                        DbeEffects.Client.WARP_TARGET.isEnabled = false
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.warp.disabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("toggle")
                    .executes { context ->
                        DbeEffects.Client.WARP_TARGET.isEnabled = !DbeEffects.Client.WARP_TARGET.isEnabled
                        // Read after the flip, so the message shows the new enabled state.
                        val state = if (DbeEffects.Client.WARP_TARGET.isEnabled) "启用" else "禁用"
                        context.source.sendSuccess({ Component.literal("§aWarp target debug: $state") }, false)
                        1
                    }
            )
            .then(
                literal("name")
                    .then(
                        argument("targetName", StringArgumentType.word())
                            .executes { context ->
                                val name = StringArgumentType.getString(context, "targetName")
                                // Setting a filter also enables the effect, so name works as a
                                // one-step show for a single target. word() limits the filter to
                                // one unquoted word.
                                DbeEffects.Client.WARP_TARGET.setNameFilter(name)
                                DbeEffects.Client.WARP_TARGET.isEnabled = true
                                context.source.sendSuccess({ Component.literal("§aWarp target filter=$name") }, false)
                                1
                            }
                    )
            )
            .then(
                literal("all")
                    .executes { context ->
                        DbeEffects.Client.WARP_TARGET.setNameFilter(null)
                        // Clearing the filter with null is the same value show reports as "all
                        // targets", and the effect is enabled as well.
                        DbeEffects.Client.WARP_TARGET.isEnabled = true
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.warp_filter.cleared") },
                            false
                        )
                        1
                    }
            )

    /**
     * /sparkdebug rootmotion [show|hide|toggle|status|clear|maxSegments|resetDistance|renderDistance|yoffset|warp|log]
     */
    private fun rootMotionCommand() =
        literal("rootmotion")
            .then(
                literal("show")
                    .executes { context ->
                        DbeEffects.Client.ROOT_MOTION_TRAJECTORY.isEnabled = true
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.root_motion.enabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("hide")
                    .executes { context ->
                        DbeEffects.Client.ROOT_MOTION_TRAJECTORY.isEnabled = false
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.root_motion.disabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("toggle")
                    .executes { context ->
                        val r = DbeEffects.Client.ROOT_MOTION_TRAJECTORY
                        // Keeps the effect in a local so the flip and the state read act on the
                        // same object.
                        r.isEnabled = !r.isEnabled
                        val state = if (r.isEnabled) "启用" else "禁用"
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.root_motion.state", state) },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("status")
                    .executes { context ->
                        val r = DbeEffects.Client.ROOT_MOTION_TRAJECTORY
                        // Status only reads: each setting through its getter and
                        // hideWarpWhenNoDifference as a property. It is the way to confirm the
                        // values the subcommands below have set.
                        context.source.sendSuccess(
                            {
                                Component.literal(
                                    "§aRootMotionTraj status: enabled=${r.isEnabled} maxSegments=${r.getMaxSegments()} " +
                                        "resetDistance=${r.getResetDistance()} maxRenderDistance=${r.getMaxRenderDistance()} " +
                                        "rawYOffset=${r.getRawYOffset()} warpYOffset=${r.getWarpYOffset()} " +
                                        "hideWarpWhenNoDifference=${r.hideWarpWhenNoDifference} warpHideEps=${r.getWarpHideEps()} " +
                                        "logIntervalMs=${r.getLogIntervalMs()} logDeltaEps=${r.getLogDeltaEps()}"
                                )
                            },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("clear")
                    .executes { context ->
                        DbeEffects.Client.ROOT_MOTION_TRAJECTORY.clear()
                        // Clear only calls the effect's clear(); this handler leaves isEnabled as
                        // it is.
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.root_motion.cleared") },
                            false
                        )
                        1
                    }
            )
            .then(
                literal("maxSegments")
                    .then(
                        argument("value", IntegerArgumentType.integer(1, 5000))
                            .executes { context ->
                                val v = IntegerArgumentType.getInteger(context, "value")
                                // integer(1, 5000) rejects values outside that range while
                                // parsing, so this handler never sees anything below 1 or above
                                // 5000. Unlike the other settings, maxSegments is assigned as a
                                // property.
                                DbeEffects.Client.ROOT_MOTION_TRAJECTORY.maxSegments = v
                                context.source.sendSuccess({ Component.literal("§aRootMotionTraj maxSegments=$v") }, false)
                                1
                            }
                    )
            )
            .then(
                literal("resetDistance")
                    .then(
                        argument("value", DoubleArgumentType.doubleArg(0.0))
                            .executes { context ->
                                val v = DoubleArgumentType.getDouble(context, "value")
                                // doubleArg(0.0) rejects negative distances while parsing. The
                                // echoed value is the typed one, not read back from the effect.
                                DbeEffects.Client.ROOT_MOTION_TRAJECTORY.setResetDistance(v)
                                context.source.sendSuccess({ Component.literal("§aRootMotionTraj resetDistance=$v") }, false)
                                1
                            }
                    )
            )
            .then(
                literal("renderDistance")
                    .then(
                        argument("value", DoubleArgumentType.doubleArg(0.0))
                            .executes { context ->
                                val v = DoubleArgumentType.getDouble(context, "value")
                                // The same zero lower bound applies, with no upper limit.
                                DbeEffects.Client.ROOT_MOTION_TRAJECTORY.setMaxRenderDistance(v)
                                context.source.sendSuccess({ Component.literal("§aRootMotionTraj maxRenderDistance=$v") }, false)
                                1
                            }
                    )
            )
            .then(
                literal("yoffset")
                    .then(
                        literal("raw")
                            .then(
                                argument("value", DoubleArgumentType.doubleArg(-8.0, 8.0))
                                    .executes { context ->
                                        val v = DoubleArgumentType.getDouble(context, "value")
                                        // Both y offsets are limited to -8.0..8.0 by the argument
                                        // type. raw and warp set separate values, shown in status
                                        // as rawYOffset and warpYOffset.
                                        DbeEffects.Client.ROOT_MOTION_TRAJECTORY.setRawYOffset(v)
                                        context.source.sendSuccess({ Component.literal("§aRootMotionTraj rawYOffset=$v") }, false)
                                        1
                                    }
                            )
                    )
                    .then(
                        literal("warp")
                            .then(
                                argument("value", DoubleArgumentType.doubleArg(-8.0, 8.0))
                                    .executes { context ->
                                        val v = DoubleArgumentType.getDouble(context, "value")
                                        // Same bounds as raw; writes only the warp offset.
                                        DbeEffects.Client.ROOT_MOTION_TRAJECTORY.setWarpYOffset(v)
                                        context.source.sendSuccess({ Component.literal("§aRootMotionTraj warpYOffset=$v") }, false)
                                        1
                                    }
                            )
                    )
            )
            .then(
                literal("warp")
                    .then(
                        literal("auto")
                            .executes { context ->
                                DbeEffects.Client.ROOT_MOTION_TRAJECTORY.hideWarpWhenNoDifference = true
                                // auto sets hideWarpWhenNoDifference to true and always sets it to
                                // false. The threshold used with it is set separately by eps and
                                // shown in status as warpHideEps.
                                context.source.sendSuccess({ Component.literal("§aRootMotionTraj warp auto-hide enabled") }, false)
                                1
                            }
                    )
                    .then(
                        literal("always")
                            .executes { context ->
                                DbeEffects.Client.ROOT_MOTION_TRAJECTORY.hideWarpWhenNoDifference = false
                                context.source.sendSuccess({ Component.literal("§aRootMotionTraj warp auto-hide disabled") }, false)
                                1
                            }
                    )
                    .then(
                        literal("eps")
                            .then(
                                argument("value", DoubleArgumentType.doubleArg(0.0))
                                    .executes { context ->
                                        val v = DoubleArgumentType.getDouble(context, "value")
                                        // The threshold must be at least 0.0; there is no upper
                                        // bound.
                                        DbeEffects.Client.ROOT_MOTION_TRAJECTORY.setWarpHideEps(v)
                                        context.source.sendSuccess({ Component.literal("§aRootMotionTraj warpHideEps=$v") }, false)
                                        1
                                    }
                            )
                    )
            )
            .then(
                literal("log")
                    .then(
                        literal("intervalMs")
                            .then(
                                argument("value", IntegerArgumentType.integer(0))
                                    .executes { context ->
                                        val v = IntegerArgumentType.getInteger(context, "value").toLong()
                                        // The value is parsed as a non-negative Int and widened to
                                        // Long for setLogIntervalMs, so the largest interval this
                                        // command can set is Int.MAX_VALUE milliseconds.
                                        DbeEffects.Client.ROOT_MOTION_TRAJECTORY.setLogIntervalMs(v)
                                        context.source.sendSuccess({ Component.literal("§aRootMotionTraj logIntervalMs=$v") }, false)
                                        1
                                    }
                            )
                    )
                    .then(
                        literal("deltaEps")
                            .then(
                                argument("value", DoubleArgumentType.doubleArg(0.0))
                                    .executes { context ->
                                        val v = DoubleArgumentType.getDouble(context, "value")
                                        // The delta threshold must be at least 0.0, as for the
                                        // other epsilon settings.
                                        DbeEffects.Client.ROOT_MOTION_TRAJECTORY.setLogDeltaEps(v)
                                        context.source.sendSuccess({ Component.literal("§aRootMotionTraj logDeltaEps=$v") }, false)
                                        1
                                    }
                            )
                    )
            )

    /**
     * /sparkdebug bone [<boneName>|clear]
     */
    private fun boneCommand() =
        literal("bone")
            .then(
                literal("clear")
                    .executes { context ->
                        DebugBridge.clearSelectedBone()
                        // As with ghost, an exact first word of clear reaches this literal branch,
                        // so a bone named clear cannot be selected here.
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.bone.cleared") },
                            false
                        )
                        1
                    }
            )
            .then(
                argument("boneName", StringArgumentType.word())
                    .executes { context ->
                        val boneName = StringArgumentType.getString(context, "boneName")
                        // Any single unquoted word is passed to selectBone. No check against a
                        // skeleton happens here, and the success message always follows.
                        DebugBridge.selectBone(boneName)
                        context.source.sendSuccess(
                            { Component.translatable("command.dbe.debug.bone.selected", boneName) },
                            false
                        )
                        1
                    }
            )
}
