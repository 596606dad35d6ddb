/*
 * Runs a live-client check of how a native animated pose blends into the vanilla player model for
 * the hips and arms. A server step gives the player a sword in each hand. A prepare step builds a
 * separate RemotePlayer with copies of those items, assigns it the animated humanoid model and
 * binds it to a registered one-node parallel graph. The Preview screen then rebuilds a fixed
 * walking pose on every frame and routes it directly or through a LayerMixerNode. It applies the
 * result to the model and checks the leg, pants, head and held-item matrices before drawing. Nine
 * steps cover every route and weight pair, and each waits for three frames that pass before taking
 * a screenshot. Teardown undoes the graph binding and registration.
 */
package cn.velvatec.ui.npc.uitest

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.integration.GraphAnimationControllerBinding
import cn.velvatec.animation_graph.integration.PoseApplicator
import cn.velvatec.animation_graph.nodes.LayerMixerNode
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.vanilla.NativeHumanoidPose
import cn.velvatec.model.vanilla.VanillaTransformModel
import cn.velvatec.model.vanilla.VanillaTransformModelPart

import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.math.Axis
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps

import java.nio.file.Path

import kotlin.math.abs

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.player.RemotePlayer
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer
import net.minecraft.client.renderer.entity.player.PlayerRenderer
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.Vec3

/** Real-client scenario for native hip/arm blending and vanilla transform inheritance. */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "native_player_blend",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class NativePlayerBlendScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    /**
     * Steps are only registered here and run later in order; preview is lateinit, so the
     * openScreen lambda and the loop steps depend on the prepare step having assigned it first.
     */
    override fun define(s: ScenarioBuilder) {
        val graphId = ResourceLocation.parse("dbe:native_blend_probe")
        lateinit var preview: Preview
        // Typed Any? and read with a safe cast in teardown, so teardown does nothing to it when
        // the prepare step failed before creating the probe.
        var probe: Any? = null

        s.server("equip both hands in isolated world") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            // Both hands are filled because the item check in Preview.render requires a recorded
            // sample for both leftItem and rightItem.
            c.player().setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.IRON_SWORD))
            c.player().setItemSlot(EquipmentSlot.OFFHAND, ItemStack(Items.IRON_SWORD))
        }.waitUntil("held items synchronized") { c ->
            !c.requirePlayer().mainHandItem.isEmpty && !c.requirePlayer().offhandItem.isEmpty
        }.step("prepare isolated native renderer") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            val level = requireNotNull(c.mc().level)
            // A separate RemotePlayer is built from the local profile, so graph binding and model
            // changes land on this probe and not on the connected player; the held stacks are
            // copied, not shared.
            val player = RemotePlayer(level, c.requirePlayer().gameProfile).also {
                probe = it
                it.setItemSlot(EquipmentSlot.MAINHAND, c.requirePlayer().mainHandItem.copy())
                it.setItemSlot(EquipmentSlot.OFFHAND, c.requirePlayer().offhandItem.copy())
            }
            // Throws ClassCastException if the client player class does not implement
            // AnimationEntityAnimatable, which fails the step.
            val animatable = player as AnimationEntityAnimatable<*>
            animatable.modelController.setModel(ModelDefaultHumanoid.getAnimatedPlayerIndex())
            // Registers a graph with one source node, "slot", that has slotId "all", no edges and
            // output slot.pose; teardown unregisters the same graphId.
            GraphRegistry.register(
                ParallelGraphDefinition(
                    graphId,
                    0,
                    null,
                    listOf(
                        NodeDefinition(
                            id = "slot",
                            type = GraphNodeType.SOURCE,
                            implId = "sparkcore:action_slot",
                            outputPorts = listOf(PortDefinition("pose", GraphDataType.POSE)),
                            defaultParams = mapOf("slotId" to Dynamic(JsonOps.INSTANCE, JsonPrimitive("all"))),
                        ),
                    ),
                    emptyList(),
                    PortReference("slot", "pose"),
                )
            )
            // The step fails if the binding call reports false.
            check(GraphAnimationControllerBinding.bindExplicitGraph(animatable, graphId))
            preview = Preview(player)
        }.openScreen("native walking blend preview") { preview }

        // Three routes times three weights gives nine steps; screenshot names use the weight as a
        // percentage, for example 0.5 gives native_entry_50.
        listOf("entry", "base", "direct").forEach { route ->
            listOf(0f, 0.5f, 1f).forEach { weight ->
                s.step("set $route hip and arm weight $weight") {
                    preview.route = route
                    preview.weight = weight
                    // Resetting the counter makes the wait pass only after three renders with the
                    // new route and weight. render increments frames only after every check
                    // passes, so a failing check stops the count and the wait times out.
                    preview.frames = 0
                }.waitUntil("rendered blend matches native motion and ancestor transform") { preview.frames >= 3 }
                    .screenshot("native_${route}_${(weight * 100).toInt()}")
            }
        }
        // Disables the probe's parallel graph, removes the registered graph and closes the preview
        // screen.
        s.teardown("release native probe") { c ->
            (probe as? AnimationEntityAnimatable<*>)?.animController?.disableParallelGraph()
            GraphRegistry.unregister(graphId)
            c.mc().setScreen(null)
        }
    }

    /**
     * The steps write route and weight; render reads them every frame and rebuilds the mixer,
     * context and pose from scratch.
     */
    private class Preview(val player: RemotePlayer) : Screen(Component.literal("Native blend")) {
        var weight = 0f
        var route = "entry"
        var frames = 0

        /**
         * Returning false keeps the game running while this screen is open.
         */
        override fun isPauseScreen(): Boolean = false

        override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            val mc = Minecraft.getInstance()
            val source = requireNotNull((player as AnimationEntityAnimatable<*>).modelController.model)
            // Fixed test pose: the root is offset by 0.15 and rotated, the legs swing in opposite
            // directions by 0.5, the arms by 0.4, and each item bone gets its own offset and yaw.
            val pose = PoseData(
                boneTransforms = mapOf(
                    "root" to AnimationPlaybackKeyData(Vec3(0.15, 0.0, 0.0), Vec3(0.0, 0.0, 0.15)),
                    "hip" to AnimationPlaybackKeyData(),
                    "leftLeg" to AnimationPlaybackKeyData(rotation = Vec3(0.5, 0.0, 0.0)),
                    "rightLeg" to AnimationPlaybackKeyData(rotation = Vec3(-0.5, 0.0, 0.0)),
                    "leftArm" to AnimationPlaybackKeyData(rotation = Vec3(-0.4, 0.0, 0.0)),
                    "rightArm" to AnimationPlaybackKeyData(rotation = Vec3(0.4, 0.0, 0.0)),
                    "leftItem" to AnimationPlaybackKeyData(Vec3(0.1, 0.05, 0.0), Vec3(0.0, 0.6, 0.0)),
                    "rightItem" to AnimationPlaybackKeyData(Vec3(-0.1, 0.05, 0.0), Vec3(0.0, -0.6, 0.0)),
                ),
            )
            // Only hip, the legs and the arms get a per-bone blend weight equal to the current
            // weight; root, head and the item bones have no entry.
            val input = NodeOutput(
                pose = pose,
                weight = 1f,
                boneBlendWeights = listOf("hip", "leftLeg", "rightLeg", "leftArm", "rightArm")
                    .associateWith { weight },
            )
            // A fresh mixer with a single entry (entry_count 1) is built each frame, so no state
            // carries over between routes.
            val node = LayerMixerNode()
            node.id = "mixer"
            node.definition = NodeDefinition(
                id = "mixer",
                type = GraphNodeType.BLEND,
                implId = "sparkcore:layer_mixer",
                inputPorts = LayerMixerNode.INPUT_PORTS,
                outputPorts = LayerMixerNode.OUTPUT_PORTS,
                defaultParams = mapOf("entry_count" to Dynamic(JsonOps.INSTANCE, JsonPrimitive(1))),
            )
            // Throwaway context whose graph outputs mixer.pose; the random source is seeded with 1
            // so each frame evaluates the same way.
            val context = GraphContext(
                player as AnimationAnimatable<*>,
                player.animController,
                player.modelController,
                ParallelGraphDefinition(
                    ResourceLocation.parse("dbe:blend_probe"),
                    0,
                    null,
                    emptyList(),
                    emptyList(),
                    PortReference("mixer", "pose"),
                ),
                net.minecraft.util.RandomSource.create(1L),
                0f,
                emptyMap(),
            )
            // "direct" skips the mixer; "base" feeds the mixer's base port; "entry" feeds entry0.
            // The mixer result is the NodeOutput from onEvaluate.
            val actual = if (route == "direct") input else {
                node.onInitialize(context)
                node.setInput(if (route == "base") "base" else "entry0", input)
                node.onEvaluate(context)
            }
            // applyPoseToModel fills this map per bone; bones it leaves out are reset to default
            // key data, so no values remain from the last frame.
            val animationData = LinkedHashMap<String, AnimationPlaybackKeyData>()
            PoseApplicator.applyPoseToModel(actual.pose!!, source, animationData, actual)
            source.pose.bonePoses.forEach { (boneId, boneState) ->
                boneState.updateInternal(animationData[boneId] ?: AnimationPlaybackKeyData())
                boneState.setChanged()
            }
            source.pose.snapRenderStateToCurrent()
            // The weight recorded for leftLeg must match the step weight within 1e-5, for example
            // between 0.49999 and 0.50001 at weight 0.5; a missing entry counts as 0.
            check(abs((source.nativeHumanoidPose.weights["leftLeg"] ?: 0f) - weight) < 1e-5)

            val renderer = mc.entityRenderDispatcher.getRenderer(player) as PlayerRenderer
            val model = renderer.model
            // Clears the child, riding and crouching flags and the attack time so that only limb
            // swing and head look shape setupAnim.
            model.young = false
            model.riding = false
            model.crouching = false
            model.attackTime = 0f
            (model as VanillaTransformModel).setShouldTransform(false)
            model.setupAnim(player, 1.2f, 1f, 0f, 25f, 15f)
            val vanillaLeft = model.leftLeg
            val inheritedRoot = org.joml.Matrix4f()
                .translation(vanillaLeft.x / 16f, vanillaLeft.y / 16f, vanillaLeft.z / 16f)
                .rotateZYX(vanillaLeft.zRot, vanillaLeft.yRot, vanillaLeft.xRot)
            // Repeats the same arguments: limb swing 1.2, swing amount 1, age 0, head yaw 25,
            // pitch 15. The leg's animatedPlayerTransform must then exist.
            model.setupAnim(player, 1.2f, 1f, 0f, 25f, 15f)
            val leftLeg = requireNotNull((model.leftLeg as VanillaTransformModelPart).animatedPlayerTransform)
            // The native leftLeg space matrix at partial tick 1, expressed at the leg's pivot,
            // which is the full native result.
            val raw = model.leftLeg.initialPose.let { pivot ->
                NativeHumanoidPose.partMatrix(
                    source.pose.getBonePose("leftLeg").getSpaceBoneMatrix(1f),
                    pivot.x,
                    pivot.y,
                    pivot.z,
                )
            }
            // At weight 0 the leg must equal the native matrix with its pivot offset removed,
            // times the vanilla root, so it must differ from raw.
            if (weight == 0f) {
                val vanillaLocal = org.joml.Matrix4f(raw).translate(
                    -model.leftLeg.initialPose.x / 16f,
                    -model.leftLeg.initialPose.y / 16f,
                    -model.leftLeg.initialPose.z / 16f,
                )
                val expected = vanillaLocal.mul(inheritedRoot)
                check(leftLeg.equals(expected, 0.0001f)) {
                    "Zero-weight leg did not retain vanilla movement under root"
                }
                check(!leftLeg.equals(raw, 0.0001f))
            } else if (weight == 1f) {
                // At weight 1 the leg must equal the native matrix exactly.
                check(leftLeg.equals(raw, 0.0001f))
            } else {
                // In-between weights must differ from raw and keep a determinant of 1, so the
                // blend adds no scale or shear.
                check(!leftLeg.equals(raw, 0.0001f) && abs(leftLeg.determinant() - 1f) < 0.0001f)
            }
            // The pants overlay part must carry exactly the leg's transform.
            check((model.leftPants as VanillaTransformModelPart).animatedPlayerTransform!!.equals(leftLeg, 0.0001f))
            val vanillaHead = (model.head as VanillaTransformModelPart).animatedPlayerTransform!!
            // Unlike the leg check, the head uses the live partial tick and must equal the native
            // head matrix with no extra rotation.
            val expectedHead = model.head.initialPose.let { pivot ->
                NativeHumanoidPose.partMatrix(
                    source.pose.getBonePose("head").getSpaceBoneMatrix(mc.timer.getGameTimeDeltaPartialTick(true)),
                    pivot.x,
                    pivot.y,
                    pivot.z,
                )
            }
            check(vanillaHead.equals(expectedHead, 0.0001f)) {
                "Native view rotation was added a second time after the existing head-look blend"
            }

            // Draws an opaque background and a label, then places the model mid-screen, scaled by
            // 85 with Z flipped and turned 160 degrees.
            g.fill(0, 0, width, height, 0xFF20242B.toInt())
            g.drawString(font, "Native walking / hip+arms=$weight / $route", 12, 12, 0xFFFFFF)
            g.pose().pushPose()
            g.pose().translate(width / 2.0, height / 2.0 - 65.0, 100.0)
            g.pose().scale(85f, 85f, -85f)
            g.pose().mulPose(Axis.YP.rotationDegrees(160f))
            model.renderToBuffer(
                g.pose(),
                g.bufferSource().getBuffer(RenderType.entityCutoutNoCull(player.skin.texture())),
                15728880,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                -1,
            )
            // Capture the arm parent transforms before ItemInHandLayer runs; the layer must
            // leave them unchanged afterwards.
            val preItemParents = listOf(
                "leftItem" to model.leftArm,
                "rightItem" to model.rightArm,
            ).associate { (id, part) ->
                id to org.joml.Matrix4f(
                    requireNotNull((part as VanillaTransformModelPart).animatedPlayerTransform)
                )
            }
            // Renders the held items with the same limb values used for setupAnim; this is what
            // records the item samples read below.
            ItemInHandLayer(renderer, mc.entityRenderDispatcher.itemInHandRenderer).render(
                g.pose(),
                g.bufferSource(),
                15728880,
                player,
                1.2f,
                1f,
                partialTick,
                0f,
                0f,
                0f,
            )
            // Read the item samples the native pose recorded while the item layer rendered and
            // compare each sample matrix with the native item-bone composition under its arm.
            @Suppress("UNCHECKED_CAST")
            val samples = NativeHumanoidPose::class.java.getDeclaredField("samples")
                .apply { isAccessible = true }
                .get(source.nativeHumanoidPose) as Map<Any, Any?>
            // Expected item matrix = arm transform captured before the layer ran × inverse of the
            // arm pivot translation × the native local item bone at that pivot, so the item
            // follows the mixed arm.
            listOf(
                "leftItem" to model.leftArm,
                "rightItem" to model.rightArm,
            ).forEach { (id, part) ->
                val sample = requireNotNull(samples[id]) { "Item layer did not render $id" }
                val rendered = sample.javaClass.getDeclaredField("matrix")
                    .apply { isAccessible = true }
                    .get(sample) as org.joml.Matrix4f
                val pivot = part.initialPose
                val expectedItem = org.joml.Matrix4f(preItemParents.getValue(id))
                    .mul(org.joml.Matrix4f().translation(pivot.x / 16f, pivot.y / 16f, pivot.z / 16f).invert())
                    .mul(
                        NativeHumanoidPose.partMatrix(
                            source.pose.getBonePose(id).getLocalTransformMatrix(1f),
                            pivot.x,
                            pivot.y,
                            pivot.z,
                        )
                    )
                check(rendered.equals(expectedItem, 0.0001f)) {
                    "$id is detached from the mixed arm at weight=$weight"
                }
                // The arm transform after the item layer must equal the copy taken before it.
                val restored = (part as VanillaTransformModelPart).animatedPlayerTransform
                check(restored!!.equals(preItemParents.getValue(id), 0.0001f)) {
                    "Item layer did not restore arm"
                }
            }
            // Matches pushPose above; flush submits the buffered geometry before frames counts
            // this frame as passed.
            g.pose().popPose()
            g.flush()
            frames++
        }
    }
}
