/*
 * Runs a development-only client UI scenario that points the vanilla player and a real Minecraft
 * zombie at the default humanoid skeleton and animation clips, then checks that their vanilla
 * humanoid renderers move when that skeleton animates. The scenario builder runs its steps in
 * order. The server step spawns the zombie, and the client waits for it to arrive. The client then
 * swaps registry entries in memory and binds a one-node graph. The audit screen then renders a
 * clip phase and one phase per bone probe while recording matrices. Local variables captured by
 * the step lambdas carry state between steps. The teardown puts the registries back and writes the
 * evidence JSON.
 */
package cn.velvatec.ui.npc.uitest

import cn.velvatec.animation.AnimationEntityAnimatable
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
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.math.abs
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.renderer.entity.LivingEntityRenderer
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.Difficulty
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.Vec3

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "vanilla_animation_audit",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class VanillaAnimationAuditScenario : UIScenario {

    override fun configure(options: ScenarioOptions) {
        // The scenario needs a loaded world, and the whole run times out after 180,000 ms (three
        // minutes).
        options.requiresWorld(true).scenarioTimeoutMs(180_000)
    }

    override fun define(s: ScenarioBuilder) {
        val graphId = ResourceLocation.parse("dbe:vanilla_animation_audit")
        val playerIndex = ModelDefaultHumanoid.getPlayerVanillaIndex()
        val zombieIndex = ModelIndex("entity", ResourceLocation.parse("minecraft:zombie"))
        val indices = listOf(playerIndex, zombieIndex)
        val oldModels = LinkedHashMap<ModelIndex, ModelOrigin?>()
        val oldClips = LinkedHashMap<ModelIndex, AnimationClipSet?>()
        val evidence = LinkedHashMap<String, Any>()
        val failures = ArrayList<String>()
        var zombieId = -1
        var serverZombie: Zombie? = null
        var gallery: AuditScreen? = null
        // The output directory comes from the dbe.vanillaAuditOut system property. It defaults to
        // a path relative to the working directory.
        val output = Path.of(System.getProperty("dbe.vanillaAuditOut", "build/vanilla-animation-audit"))

        // The teardown also calls writeEvidence, so observations.json is still written when an
        // earlier step fails. It replaces any file written by the final step.
        s.teardown("restore in-memory registries and remove audit zombie") { c ->
            gallery?.actors.orEmpty().mapNotNull { it as? AnimationEntityAnimatable<*> }
                .mapNotNull { it.animController }.forEach { it.disableParallelGraph() }
            // Each saved value is whatever the registry held before aliasing. A null value means
            // the key was absent, so the key is removed rather than set to null.
            oldModels.forEach { (key, value) ->
                if (value == null) ModelOrigin.ORIGINS.remove(key) else ModelOrigin.ORIGINS[key] = value
            }
            oldClips.forEach { (key, value) ->
                if (value == null) AnimationClipSet.ORIGINS.remove(key) else AnimationClipSet.ORIGINS[key] = value
            }
            GraphRegistry.unregister(graphId)
            // Discarding runs through server.execute, so it happens on the server thread rather
            // than the client teardown thread.
            serverZombie?.apply { server?.execute { this.discard() } }
            c.mc().setScreen(null)
            writeEvidence(output, evidence, failures)
        }

        s.server("prepare real vanilla player and minecraft zombie") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            c.player().server.setDifficulty(Difficulty.NORMAL, true)
            VanillaPlayerRestoreService.restore(c.player(), ModelDefaultHumanoid.getPlayerVanillaIndex())
            val zombie =
                Zombie(EntityType.ZOMBIE, c.level()); zombie.setNoAi(true); zombie.isInvulnerable =
                true; zombie.moveTo(c.player().x + 2, c.player().y, c.player().z, 0f, 0f)
            zombie.setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.IRON_SWORD))
            zombie.setItemSlot(EquipmentSlot.HEAD, ItemStack(Items.IRON_HELMET))
            // addFreshEntity must return true. The zombie's id is kept so the client steps can
            // find the same entity in the client level.
            check(c.level().addFreshEntity(zombie)); serverZombie = zombie; zombieId = zombie.id
        }.timeoutMs(30_000).waitUntil("vanilla zombie arrives on client") { c -> c.mc().level?.getEntity(zombieId) != null }.step("record normal binding before diagnostic aliases") { c ->
                val player = c.requirePlayer() as AnimationEntityAnimatable<*>
                // This is recorded before any registry aliasing, so it reflects the player's
                // normal binding.
                record(
                    evidence,
                    failures,
                    "normal_player_retains_animation_graph",
                    player.animController.isCustomPoseActive()
                )
                evidence["normal_player_bones"] = player.modelController.originModel.bones.keys.toList()

                val origin = requireNotNull(ModelOrigin.ORIGINS[ModelDefaultHumanoid.getIndex()]) {
                    "Isolated default asset pack must be loaded"
                }
                val clips = requireNotNull(AnimationClipSet.getLoaded(ModelDefaultHumanoid.getIndex()))
                // Picks the first clip that animates both a "shoulder" and a "hip" bone and is
                // longer than 0.5. The probes and comparisons below rely on those bones existing.
                val clip = clips.animations.entries.firstOrNull {
                    it.value.bones.containsKey("shoulder") && it.value.bones.containsKey("hip") && it.value.animationLength > .5f
                } ?: error("default has no authored shoulder/hip animation")
                evidence["clip"] = clip.key
                evidence["bone_count"] = origin.bones.size
                indices.forEach { index ->
                    oldModels[index] = ModelOrigin.ORIGINS.put(index, origin)
                    oldClips[index] = AnimationClipSet.ORIGINS.put(index, clips)
                }
                // The graph has a single source node that plays the chosen clip by name. Its pose
                // port is the graph output, so no connections are needed.
                GraphRegistry.register(
                    ParallelGraphDefinition(
                        graphId, nodes = listOf(
                            NodeDefinition(
                                "clip",
                                GraphNodeType.SOURCE,
                                "sparkcore:clip",
                                outputPorts = listOf(PortDefinition("pose", GraphDataType.POSE)),
                                defaultParams = mapOf(
                                    "animationName" to Dynamic(
                                        JsonOps.INSTANCE,
                                        JsonPrimitive(clip.key)
                                    )
                                )
                            )
                        ),
                        connections = emptyList(),
                        outputPort = PortReference("clip", "pose")
                    )
                )
                val level = c.mc().level!!
                // Actor order matches indices (player first, zombie second). The zip below and the
                // per-actor lists in AuditScreen depend on this order.
                val actors = listOf(
                    c.requirePlayer(), level.getEntity(zombieId)!! as LivingEntity
                )
                c.mc().options.cameraType = CameraType.THIRD_PERSON_BACK
                actors.zip(indices).forEach { (entity, index) ->
                    val animatable = entity as? AnimationEntityAnimatable<*>
                    record(evidence, failures, "${index.location}_implements_animation_contract", animatable != null)
                    animatable?.apply {
                        // The model is cleared and then set to the same index, whose registry
                        // entries now hold the injected default origin and clips. The explicit
                        // graph is bound afterwards.
                        modelController.setModel(null as ModelIndex?)
                        modelController.setModel(index)
                        check(GraphAnimationControllerBinding.bindExplicitGraph(this, graphId))
                    }
                }
                // The gallery is created only after binding, and the openScreen step below
                // requires it to be non-null.
                gallery = AuditScreen(actors)
            }.openScreen("render real vanilla models with authored animation") { requireNotNull(gallery) }
            .waitUntil("sample 90 actual rendered frames") { requireNotNull(gallery).frames >= 90 }.screenshot("authored_default_animation")
            .step("record authored playback") { _ ->
                val screen = requireNotNull(gallery)
                // Records which renderer classes actually drew the actors, to show that the
                // vanilla renderers were used.
                evidence["renderers"] = screen.renderers.toList()
                evidence["authored_bone_sample_counts"] = screen.clipBonePoses.map { it.size }
                // clipPoses and clipBonePoses are sets of formatted strings, so a size above 2
                // means at least three distinct poses were seen across the sampled frames.
                screen.actors.indices.forEach { index ->
                    record(
                        evidence, failures, "actor_${index}_authored_pose_changes",
                        screen.clipPoses[index].size > 2 && screen.clipBonePoses[index].size > 2
                    )
                }
                // Any phase other than "clip" resets every bone's offset to zero except a bone
                // with that name. "neutral" therefore serves as the zero-offset baseline for the
                // probes. Resetting frames restarts the wait count.
                screen.phase = "neutral"; screen.frames = 0
            }.waitUntil("neutral pose rendered") { requireNotNull(gallery).frames >= 3 }
            .screenshot("neutral_vanilla_models")
        // Each probe sets the phase to one bone name and waits three frames. After that, samples
        // holds that phase's matrices from the last rendered frame.
        listOf("leftArm", "shoulder", "hip").forEach { bone ->
            s.step("apply isolated $bone probe") { _ -> val screen = requireNotNull(gallery); screen.phase = bone; screen.frames = 0 }
                .waitUntil("$bone probe reaches real renderer") { requireNotNull(gallery).frames >= 3 }.screenshot("probe_$bone")
        }
        s.step("compare rendered parent response and save evidence") { _ ->
            val screen = requireNotNull(gallery)
            evidence["part_matrices"] = screen.samples
            screen.actors.indices.forEach { index ->
                val neutral = screen.samples.getValue("neutral")[index]
                // The leftArm and shoulder probes are compared on the left arm part, and the hip
                // probe on the left leg part.
                listOf("leftArm" to 0, "shoulder" to 0, "hip" to 1).forEach { (phase, part) ->
                    val changed = screen.samples.getValue(phase)[index][part]
                    // A check passes only when the actor is animatable and at least one of the 16
                    // matrix elements differs from neutral by more than 0.01.
                    record(
                        evidence,
                        failures,
                        "actor_${index}_${phase}_reaches_body",
                        screen.actors[index] is AnimationEntityAnimatable<*> && changed.zip(neutral[part])
                            .any { (a, b) -> abs(a - b) > .01f })
                }
            }
            writeEvidence(output, evidence, failures)
            // Evidence is written before the check, so the JSON exists even when the check throws.
            check(failures.isEmpty()) { "Product compatibility failures: ${failures.joinToString()}; see $output/observations.json" }
        }
    }

    /**
     * Stores the pass flag under its name and adds the name to failures when it fails. Recording a
     * name again overwrites the stored flag but appends another failure entry.
     */
    private fun record(
        store: MutableMap<String, Any>,
        failures: MutableList<String>,
        name: String,
        passed: Boolean
    ) {
        store[name] = passed
        if (!passed) failures += name
    }

    private fun writeEvidence(output: Path, evidence: MutableMap<String, Any>, failures: MutableList<String>) {
        Files.createDirectories(output)
        // Copies the failures list at write time, so later failures appear only in a later write.
        evidence["failures"] = failures.toList()
        evidence["scope"] =
            "Real PlayerRenderer/ZombieRenderer; injected in-memory skeleton diagnostic is separate from normal binding; no IK/root-motion/first-person certification."
        // Pretty-prints the whole evidence map with Gson, replacing any previous
        // observations.json.
        Files.writeString(output.resolve("observations.json"), GsonBuilder().setPrettyPrinting().create().toJson(evidence))
    }

    /**
     * A non-pausing screen that draws each actor in half of its width and samples the vanilla
     * humanoid part transforms on every render call.
     */
    private class AuditScreen(val actors: List<LivingEntity>) : Screen(Component.literal("Vanilla animation audit")) {
        /**
         * phase selects the behaviour: "clip" leaves the graph playing and records poses, while
         * any other value is treated as the name of the bone to offset. frames counts render calls
         * since the last reset.
         */
        var phase = "clip"; var frames = 0
        val renderers = linkedSetOf<String>()
        val clipPoses = List(actors.size) { linkedSetOf<String>() }
        val clipBonePoses = List(actors.size) { linkedSetOf<String>() }
        /**
         * Maps a phase to the matrices from the most recent frame rendered in that phase, since
         * each frame overwrites the entry.
         */
        val samples = linkedMapOf<String, List<List<List<Float>>>>()
        override fun isPauseScreen() = false
        override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            g.fill(0, 0, width, height, 0xFF20242B.toInt())
            g.drawString(font, "Vanilla player / Minecraft zombie - $phase", 12, 12, 0xFFFFFF)
            val frameSamples = mutableListOf<List<List<Float>>>()
            actors.forEachIndexed { i, entity ->
                val animatable = entity as? AnimationEntityAnimatable<*>
                val model = animatable?.modelController?.model
                // Outside the clip phase, offset only the probed bone and reset every other bone
                if (phase != "clip" && model != null) {
                    // Only the bone whose name equals the phase gets a position of (0, 0, 0.6).
                    // Every other bone gets Vec3.ZERO, so earlier probe offsets do not carry over.
                    model.pose.bonePoses.forEach { (name, pose) ->
                        pose.updateInternal(
                            AnimationPlaybackKeyData(
                                position = if (name == phase) Vec3(
                                    0.0,
                                    0.0,
                                    0.6
                                ) else Vec3.ZERO
                            )
                        )
                        pose.setChanged()
                    }
                    // Called once after all bones are updated, so this frame's render uses the
                    // values just written.
                    model.pose.snapRenderStateToCurrent()
                }
                val renderer = Minecraft.getInstance().entityRenderDispatcher.getRenderer(entity)
                renderers += renderer.javaClass.name
                // Actor 0 starts at x 0 and actor 1 at width / 2. For example, with width 800 the
                // second actor's box runs from 412 to 788.
                val left = i * width / 2
                InventoryScreen.renderEntityInInventoryFollowsMouse(
                    g,
                    left + 12,
                    35,
                    left + width / 2 - 12,
                    height - 15,
                    70,
                    .0625f,
                    (left + width / 4).toFloat(),
                    (height / 2).toFloat(),
                    entity
                )
                // The casts assume both renderers are LivingEntityRenderer instances with a
                // HumanoidModel. A ClassCastException is thrown otherwise.
                val humanoid = (renderer as LivingEntityRenderer<*, *>).model as HumanoidModel<*>
                val parts = listOf(humanoid.leftArm, humanoid.leftLeg)
                frameSamples += parts.map { part ->
                    PoseStack().apply { part.translateAndRotate(this) }.last().pose().get(FloatArray(16)).toList()
                }
                if (phase == "clip") {
                    // frameSamples.last() is the current actor's leftArm and leftLeg matrices,
                    // flattened to 32 values and formatted to three decimals with a fixed locale.
                    clipPoses[i] += frameSamples.last().flatten().joinToString { "%.3f".format(Locale.ROOT, it) }
                    // Records the local rotations of the three probed bones at partial tick 1. The
                    // sample is skipped when the actor has no animated model.
                    model?.let { animatedModel ->
                        clipBonePoses[i] += listOf("leftArm", "shoulder", "hip")
                            .joinToString { animatedModel.pose.getBonePose(it).getLocalRotation(1f).toString() }
                    }
                }
                g.drawString(
                    font,
                    if (i == 0) "Original player" else "Original zombie + equipment",
                    left + 12,
                    height - 12,
                    0xFFFFFF
                )
            }
            // The entry is replaced only after every actor has been sampled, so each frame's list
            // holds one entry per actor.
            samples[phase] = frameSamples
            frames++
        }
    }
}
