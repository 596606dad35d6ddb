/*
 * Runs a development-only acceptance scenario for the native animated player model. The server
 * first prepares an equipped player restored to vanilla, and the workspace screen then switches
 * that player to the animated model. A private Preview screen renders the player every frame while
 * scenario steps change its phase field. Preview records limb matrices from the vanilla
 * PlayerRenderer into samples keyed by phase, and the steps compare these to check that authored
 * clips, parent bone offsets, release to vanilla and slim or wide arms reach the drawn geometry.
 * Steps share owner and preview, so each step relies on earlier steps having assigned them.
 */
package cn.velvatec.ui.npc.uitest

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.integration.GraphAnimationControllerBinding
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.preview.NativePlayerPreview
import cn.velvatec.model.vanilla.VanillaTransformModelPart
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import java.nio.file.Path
import java.util.UUID
import kotlin.math.abs
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.entity.player.PlayerRenderer
import net.minecraft.client.resources.DefaultPlayerSkin
import net.minecraft.client.resources.PlayerSkin
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ArmorItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.Vec3

@LDLRegisterClient(
    name = "native_player_animation",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
class NativePlayerAnimationScenario : UIScenario {

    private companion object {
        /**
         * Pack node that the navigation step selects to reach the player model page.
         */
        const val WORKSPACE_ID = "section:default:resources"
    }

    override fun configure(options: ScenarioOptions) {
        // Steps act on the player on both server and client, so a world is required; the long
        // timeout covers the many waitUntil polls.
        options.requiresWorld(true).scenarioTimeoutMs(180_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val animatedPlayerIndex = ModelDefaultHumanoid.getAnimatedPlayerIndex()
        val graphId = ResourceLocation.parse("dbe:native_player_acceptance")
        val animationIndex = ResourceLocation.parse("dbe:independent_native_probe")
        // Key under which the injected clip set is stored in AnimationClipSet.ORIGINS; teardown
        // removes it again.
        val animationSource = ModelIndex("animation", animationIndex)
        // Both are assigned inside step lambdas that run later, so reading them before their step
        // has run throws, which the teardown guards against.
        lateinit var owner: DbeWorkspaceTypedShellScreen.Owner
        lateinit var preview: Preview

        s.teardown("remove temporary graph") { c ->
            // The preview may never have been created if an earlier step failed.
            runCatching {
                println(
                    "[NativePlayerAcceptance] " +
                        "sourceSamples=${preview.sourceSamples.size} " +
                        "renderSamples=${preview.renderSamples.size} " +
                        "phase=${preview.phase} " +
                        "custom=${preview.hasCustom}"
                )
            }
            (c.mc().player as? AnimationEntityAnimatable<*>)?.animController?.disableParallelGraph()
            // The parallel graph is turned off before the graph id and the injected clip set are
            // removed, so nothing the scenario added stays registered after it ends.
            GraphRegistry.unregister(graphId)
            AnimationClipSet.ORIGINS.remove(animationSource)
            c.mc().setScreen(null)
        }
        s.server("prepare isolated player") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            // The player is made an operator on the server.
            c.player().server.playerList.op(c.player().gameProfile)
            // restore reports success as a boolean; check turns a false result into a failed step.
            check(
                VanillaPlayerRestoreService.restore(
                    c.player(),
                    ModelDefaultHumanoid.getPlayerVanillaIndex()
                )
            )
            c.player().setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.IRON_SWORD))
            c.player().setItemSlot(EquipmentSlot.HEAD, ItemStack(Items.IRON_HELMET))
            c.player().setItemSlot(EquipmentSlot.CHEST, ItemStack(Items.IRON_CHESTPLATE))
            // HEAD and CHEST are written again here, so the iron helmet and chestplate set just
            // above are replaced; LEGS and FEET are filled as well.
            listOf(
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET,
            ).forEach { slot ->
                val armor = BuiltInRegistries.ITEM.firstOrNull { item ->
                    BuiltInRegistries.ITEM.getKey(item).namespace == "magistuarmory" &&
                        item is ArmorItem &&
                        item.equipmentSlot == slot
                } ?: error("Epic Knights armor missing for $slot")
                // The registry scan takes the first ArmorItem of that namespace for the slot; if
                // none exists, error fails the step before this line runs.
                c.player().setItemSlot(slot, ItemStack(armor))
            }
        }
            .openScreen("open player model workspace") {
                // Created here so that the later waits can poll isPackLoading and call
                // selectPackNode on the same owner.
                owner = DbeWorkspaceTypedShellScreen.Owner()
                DbeWorkspaceTypedShellScreen(null, owner)
            }
            .awaitModularUI()
            .waitUntil("catalog loaded") { !owner.isPackLoading }
            .step("navigate to player model page") { owner.selectPackNode(WORKSPACE_ID) }
            .awaitElement("#dbe-player-native-model")
            .waitUntil("player snapshot ready") {
                // The snapshot is private state of the workspace owner.
                val field = owner.javaClass.getDeclaredField("playerSnapshot")
                // getDeclaredField searches only the owner's own class, and the field stays null
                // until the snapshot has been built.
                field.isAccessible = true
                field.get(owner) != null
            }
            .click("#dbe-player-native-model")
            .waitUntil("native identity synchronized") { c ->
                val player = c.requirePlayer() as AnimationEntityAnimatable<*>
                // The click is applied on the server; this waits until the client-side model
                // controller reports the animated index.
                player.modelController.model?.index == animatedPlayerIndex
            }
            .screenshot("native_model_selected")
            .server("verify saved identity and default skill compatibility") { c ->
                val player = c.player()
                check(PlayerModelBindingService.savedModelIndex(player) == animatedPlayerIndex)
                val model = ModelOrigin.getOrEmpty(animatedPlayerIndex)
                // The animated model must not carry any bone whose name starts with armor_.
                check(model.bones.keys.none { it.startsWith("armor_") })
                // Skill lookups still report the vanilla player model id, and both bindings below
                // must match, so default skills remain usable on the native model.
                check(SkillRuntime.model(player)?.modelId == "dbe:vanilla_player")
                check(SkillRuntime.matchesModel(
                    player,
                    ActionModelBinding("dbe:vanilla_player", "entity")
                ))
                check(SkillRuntime.matchesModel(
                    player,
                    ActionModelBinding("dbe:default", "entity")
                ))
                // restoreSavedModel must hand back the same animated index that was saved.
                check(PlayerModelBindingService.restoreSavedModel(player) == animatedPlayerIndex)
            }
            .step("prepare native renderer preview") { c ->
                c.mc().options.cameraType = CameraType.THIRD_PERSON_BACK
                preview = Preview()
            }
            .openScreen("render idle native player") { preview }
            .waitUntil("idle rendered") { preview.frames > 2 }
            .step("idle has no custom transform") {
                // At idle, neither sampled limb may carry an animatedPlayerTransform.
                check(!preview.hasCustom)
            }
            .screenshot("native_idle")
            .step("bind authored default animation without registry aliases") { c ->
                val clip = requireNotNull(
                    AnimationClipSet.getOrEmpty(animatedPlayerIndex)
                        .getAnimation("default.combat.block")
                )
                // The source key must not also exist as a model origin, so the clip can only be
                // resolved through the clip set injected below.
                check(!ModelOrigin.ORIGINS.containsKey(animationSource))
                // The block clip is copied under the name block with an extra missing_wing bone
                // that reuses the first bone's data; copying into a new LinkedHashMap leaves the
                // original clip's bones untouched, and first() throws if the clip has no bones.
                AnimationClipSet.ORIGINS[animationSource] = AnimationClipSet(
                    linkedMapOf(
                        "block" to clip.copy(bones = LinkedHashMap(clip.bones).apply {
                            put("missing_wing", clip.bones.values.first())
                        })
                    )
                )
                // The graph has one clip source node and no connections; its pose port is the
                // graph output, and its animationName parameter is the encoded reference to the
                // injected block clip, wrapped as a JSON string.
                GraphRegistry.register(
                    ParallelGraphDefinition(
                        id = graphId,
                        nodes = listOf(
                            NodeDefinition(
                                id = "clip",
                                type = GraphNodeType.SOURCE,
                                implId = "sparkcore:clip",
                                outputPorts = listOf(
                                    PortDefinition("pose", GraphDataType.POSE, false)
                                ),
                                defaultParams = mapOf(
                                    "animationName" to Dynamic(
                                        JsonOps.INSTANCE,
                                        JsonPrimitive(
                                            AnimationAssetReference.encode(
                                                animationSource,
                                                "block"
                                            )
                                        )
                                    )
                                )
                            )
                        ),
                        connections = emptyList(),
                        outputPort = PortReference("clip", "pose")
                    )
                )
                val player = c.requirePlayer() as AnimationEntityAnimatable<*>
                check(GraphAnimationControllerBinding.bindExplicitGraph(
                    player,
                    graphId
                ))
                // Only the clip phase makes Preview fill sourceSamples and renderSamples.
                preview.phase = "clip"
            }
            .waitUntil("authored bone and native geometry both animate") {
                // Both sets are LinkedHashSets, so more than four entries means more than four
                // distinct transforms, i.e. the bones and the drawn limbs both changed over time.
                preview.sourceSamples.size > 4 && preview.renderSamples.size > 4
            }
            .screenshot("native_authored_animation")
            .step("prepare neutral probe") {
                preview.phase = "neutral"
                // Resetting frames makes the next wait count only frames rendered in the new
                // phase.
                preview.frames = 0
            }
            .waitUntil("neutral probe rendered") { preview.frames > 2 }
        // In each probe phase Preview moves only the bone with that name by 0.6 along z, so any
        // change in a limb shows that the limb inherits from that bone.
        listOf("shoulder", "hip", "root").forEach { bone ->
            s.step("probe $bone inheritance") {
                preview.phase = bone
                preview.frames = 0
            }
                .waitUntil("$bone reaches native renderer") { preview.frames > 2 }
                .step("verify $bone changes geometry") {
                    // Index 0 is the left arm and 1 the left leg, in the order of Preview's limbs
                    // list; hip is measured on the leg, shoulder and root on the arm.
                    val limb = if (bone == "hip") 1 else 0
                    val neutral = preview.samples.getValue("neutral")[limb]
                    val probe = preview.samples.getValue(bone)[limb]
                    // Passes when any of the sixteen matrix entries differs from the neutral
                    // sample by more than 0.01.
                    check(probe.zip(neutral).any { (value, base) -> abs(value - base) > 0.01f })
                }
                .screenshot("native_parent_$bone")
        }
        s.step("interrupt animation") { c ->
            val player = c.requirePlayer() as AnimationEntityAnimatable<*>
            player.animController.disableParallelGraph()
            preview.phase = "released"
            preview.frames = 0
        }.waitUntil("native pose released") {
            preview.frames > 2 && !preview.hasCustom
        }.step("release stays between authored and vanilla limb positions") {
            // releaseSamples only fills while the phase is released and a custom transform is
            // still present, so a non-empty list means some frames blended back rather than
            // snapping.
            check(preview.releaseSamples.isNotEmpty())
            // samples is overwritten every frame, so root holds the last probe frame and released
            // holds the last frame, which had no custom transform.
            val started = preview.samples.getValue("root")
            val released = preview.samples.getValue("released")
            preview.releaseSamples.forEach { sample ->
                sample.forEachIndexed { limb, matrix ->
                    // Translation components of the column-major 4x4 matrix.
                    (12..14).forEach { index ->
                        val low = minOf(started[limb][index], released[limb][index]) - 0.15f
                        // For example, with a started value of 0.2 and a released value of 0.5,
                        // every blended frame must lie within 0.05 to 0.65.
                        val high = maxOf(started[limb][index], released[limb][index]) + 0.15f
                        check(matrix[index] in low..high) {
                            "Limb $limb release escaped [$low, $high]: ${matrix[index]}"
                        }
                    }
                }
            }
        }.screenshot("native_returned_to_vanilla")
        // Each editor phase makes Preview render NativePlayerPreview and check the arm width for
        // that variant.
        listOf("slim", "wide").forEach { variant ->
            s.step("preview $variant geometry") {
                preview.phase = "editor_$variant"
                preview.frames = 0
            }.waitUntil("$variant geometry rendered") {
                preview.frames > 2
            }.screenshot("native_editor_$variant")
        }
        s.server("restore plain vanilla") { c ->
            check(
                VanillaPlayerRestoreService.restore(
                    c.player(),
                    ModelDefaultHumanoid.getPlayerVanillaIndex()
                )
            )
        }.waitUntil("plain vanilla synchronized") { c ->
            val player = c.requirePlayer() as AnimationEntityAnimatable<*>
            // Waits until the client sees the vanilla index again after the server-side restore.
            player.modelController.model?.index ==
                ModelDefaultHumanoid.getPlayerVanillaIndex()
        }.step("plain vanilla has no native matrix") {
            // After the restore, neither sampled limb may keep an animated transform.
            check(!preview.hasCustom)
        }
    }

    /**
     * Screen whose render method both drives and measures the player; the scenario steps read and
     * reset its public fields between frames.
     */
    private class Preview : Screen(Component.literal("Native player acceptance")) {
        /**
         * Chooses what render does: probe phases override bone poses, editor phases draw the
         * preview model, and all other phases only sample.
         */
        var phase = "idle"
        /**
         * Counts rendered frames so steps can wait for a few frames after each change.
         */
        var frames = 0
        var hasCustom = false
        /**
         * Distinct string snapshots recorded during the clip phase, from bone local transforms and
         * from limb matrices.
         */
        val sourceSamples = LinkedHashSet<String>()
        val renderSamples = LinkedHashSet<String>()
        /**
         * Latest left arm and left leg matrices for each phase, each a list of sixteen floats.
         */
        val samples = LinkedHashMap<String, List<List<Float>>>()
        /**
         * Every frame of the released phase that still had a custom transform.
         */
        val releaseSamples = ArrayList<List<List<Float>>>()

        /**
         * Returning false keeps the integrated game from pausing while this screen is open, so the
         * player and its animation keep updating.
         */
        override fun isPauseScreen() = false

        override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            // With no client player the frame is skipped and not counted.
            val player = Minecraft.getInstance().player ?: return
            val model = (player as AnimationEntityAnimatable<*>).modelController.model
                ?: throw IllegalArgumentException("Required value was null.")
            // Every bone pose is overwritten each frame, with an offset only on the bone named by
            // the phase, so the probe replaces whatever pose the graph produced.
            if (phase in listOf("neutral", "shoulder", "hip", "root")) {
                model.pose.bonePoses.forEach { (name, pose) ->
                    pose.updateInternal(
                        AnimationPlaybackKeyData(
                            position = if (name == phase) Vec3(0.0, 0.0, 0.6) else Vec3.ZERO
                        )
                    )
                    pose.setChanged()
                }
                // The render state is snapped to the values just set before the player is drawn
                // below.
                model.pose.snapRenderStateToCurrent()
            }
            g.fill(0, 0, width, height, -14670805)
            g.drawString(font, "Native player: $phase", 12, 12, 0xffffff)
            if (phase.startsWith("editor_")) {
                val slim = phase == "editor_slim"
                // Searches UUIDs with high bits 0 and low bits 0 to 100 for the first default skin
                // whose model is slim when slim is wanted and not slim otherwise; first throws if
                // none matches.
                val skin = (0L..100L)
                    .asSequence()
                    .map { DefaultPlayerSkin.get(UUID(0L, it)) }
                    .first { (it.model() == PlayerSkin.Model.SLIM) == slim }
                // All bone poses are reset to default key data so the preview shows the model
                // unposed.
                model.pose.bonePoses.values.forEach { pose ->
                    pose.updateInternal(
                        AnimationPlaybackKeyData()
                    )
                    pose.setChanged()
                }
                model.pose.snapRenderStateToCurrent()
                g.pose().pushPose()
                // The model is placed near the bottom centre, scaled by 85 with Y flipped, and
                // turned 180 degrees about Y.
                g.pose().translate(width / 2.0, height - 25.0, 100.0)
                g.pose().scale(85f, -85f, 85f)
                g.pose().mulPose(Axis.YP.rotationDegrees(180f))
                editorPreview.render(g, model, skin, partialTick)
                g.pose().popPose()
                // Flushing draws the buffered geometry before the checks read the body parts.
                g.flush()
                // body is read after render, so it reflects the skin variant just drawn.
                val leftArm = (editorPreview.body
                    ?: throw IllegalArgumentException("Required value was null.")).leftArm
                check(!(editorPreview.body
                    ?: throw IllegalArgumentException("Required value was null.")).young)
                // Reflection reads the private cubes list of the left arm and takes its first
                // cube.
                @Suppress("UNCHECKED_CAST")
                val cube = (ModelPart::class.java.getDeclaredField("cubes").apply {
                    isAccessible = true
                }.get(leftArm) as List<ModelPart.Cube>).first()
                // Slim arms are three pixels wide, wide arms four.
                check(abs(cube.maxX - cube.minX - if (slim) 3f else 4f) < 0.001f)
                // Editor frames return here, so samples and hasCustom are not updated in editor
                // phases.
                frames++
                return
            }
            // The player is drawn inside a box inset from the screen edges at scale 80, with the
            // mouse taken to be at the screen centre.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                g,
                50,
                30,
                width - 50,
                height - 15,
                20 * 4,
                0.0625f,
                width / 2f,
                height / 2f,
                player
            )
            val renderer = Minecraft.getInstance().entityRenderDispatcher.getRenderer(player)
            check(renderer is PlayerRenderer)
            // The order of this list sets the limb indices used by the probe and release checks.
            val limbs = listOf(renderer.model.leftArm, renderer.model.leftLeg)
            // The cast requires the renderer's parts to implement VanillaTransformModelPart; a
            // non-null transform means the native model is driving that limb.
            hasCustom = limbs.any {
                (it as VanillaTransformModelPart).animatedPlayerTransform != null
            }
            // Applying each part's translateAndRotate to a fresh PoseStack gives its local matrix,
            // copied out as sixteen floats in column-major order.
            val sample = limbs.map { part ->
                PoseStack().also(part::translateAndRotate).last().pose()
                    .get(FloatArray(16)).toList()
            }
            samples[phase] = sample
            // Frames are only kept while the released phase still has a custom transform.
            if (phase == "released" && hasCustom) {
                releaseSamples += sample
            }
            if (phase == "clip") {
                // Local transforms of four bones at partial tick 1 are joined into one string, so
                // one entry stands for one combined pose.
                sourceSamples += listOf("leftArm", "rightArm", "shoulder", "hip")
                    .joinToString { model.pose.getBonePose(it).getLocalTransform(1f).toString() }
                renderSamples += sample.toString()
            }
            frames++
        }

        /**
         * One preview renderer is created with the screen and reused for every editor frame.
         */
        private val editorPreview = NativePlayerPreview()
    }
}
