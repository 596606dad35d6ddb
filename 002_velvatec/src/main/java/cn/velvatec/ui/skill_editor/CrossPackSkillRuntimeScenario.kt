/*
 * Builds two local packs in a live world, each binding its own key code to its own input tag and
 * committing an action with the same id, then checks that both skills are granted and run
 * separately on one player model. The first server step writes all assets, reloads and syncs
 * packs, switches the model, binds a graph, reloads the skill runtime and refreshes grants. Later
 * client steps wait for the synced mappings, bind the graph on the client and post key events,
 * while server waits check cooldowns. Steps run in order, and `wrongModelTick` carries a game time
 * from one server step to a later wait.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.gas.asset.SkillGrantRule
import cn.velvatec.gas.asset.SkillGroupAsset
import cn.velvatec.gas.asset.SkillGroupAssetCodec
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackSession
import cn.velvatec.tools.storage.pack.LocalPackStorage

import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps

import java.nio.file.Files
import java.nio.file.Path

import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "cross_pack_skill_runtime",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class CrossPackSkillRuntimeScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The scenario needs a loaded world, and its 120 s budget has to cover every wait and key
        // step below.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        val packA = "zz_skill_a"
        val packB = "zz_skill_b"
        val actionId = "probe/hit"
        val model = ModelDefaultHumanoid.animatedPlayerIndex
        val graphId =
            ResourceLocation.parse("dbe_npc:animation_graphs/zz_cross_pack")
        // Stays 0 until the step that disables A stores the current game time; the wait after the
        // next A key press reads it.
        var wrongModelTick = 0L
        s.timeoutMs(30_000).server("prepare two skill packs and one unchanged player model") { ctx ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            ctx.player().server.playerList.op(ctx.player().gameProfile)
            // The model switch below names the "default" pack, so it is created here as well.
            LocalPackStorage("default").ensurePack()
            // Pack A gets key code 75 and pack B gets 76. Both commit the same `probe/hit` id, so
            // only the pack prefix in "$pack/$actionId" tells the two skills apart.
            listOf(packA to 75, packB to 76).forEach { (pack, keyCode) ->
                LocalPackStorage(pack).ensurePack()
                val tag = if (pack == packA) "Input.CrossPackA" else "Input.CrossPackB"
                TagEditorSession(pack).apply {
                    // The tag is added only when the pack lacks it, so a rerun adds no duplicate.
                    // The input mapping and `save()` still run every time.
                    if (!GameplayTagRegistry.containsInPack(pack, tag)) {
                        add(
                            GameplayTagDefinition(
                                tag,
                                category = GameplayTagCategory.INPUT
                            )
                        )
                    }
                    input(
                        InputMappingAsset(
                            bindings = listOf(
                                InputMappingBinding(
                                    "key",
                                    true,
                                    keyCode = keyCode,
                                    outputTag = tag
                                )
                            )
                        )
                    )
                    save()
                }
                // The animation id sits in the namespace that `LocalPackAssetIdentity` derives for
                // this pack.
                val package_ = LocalPackAssetIdentity.namespace(pack, "dbe")
                val animationId =
                    ResourceLocation.parse("$package_:animations/probe")
                val animationReference = AnimationAssetReference.encode(
                    ModelIndex("animation", animationId),
                    "probe.hit"
                )
                val actionStorage = ActionAssetStorage(pack)
                // Only pack A gets an animation segment, so B's action has none. Both bind to the
                // player's own model, and the window spans 0–0.5 s. The 30 s cooldown keeps
                // `remaining` above 0 long after a run ends, which the later waits use.
                val input = ActionAsset(
                    id = actionId,
                    model = ActionModelBinding(model.location.toString(), model.type),
                    segments = if (pack == packA) listOf(
                        ActionAnimationSegment(animationName = animationReference)
                    ) else emptyList(),
                    windows = listOf(
                        ActionWindow(typeId = "dbe:attack_window", name = "runtime probe", startTime = 0.0, endTime = 0.5)
                    ),
                    slotId = "all",
                    displayName = tag,
                    skill = SkillRules(cooldownSeconds = 30.0)
                )
                // Each asset is written as a draft and then committed, and `check` fails the step
                // if either result is not ok.
                check(actionStorage.writeDraft(actionId, input).getOrThrow().ok)
                check(actionStorage.commit(actionId).ok)
                LocalPackAccess.mutate(pack) { writeProbeFiles(it) }
                // Only pack B gets `probe/wrong`, bound to a zombie entity model with priority
                // 100. Later steps expect it never to run on the player.
                if (pack == packB) {
                    val wrongInput = input.copy(
                        id = "probe/wrong",
                        model = ActionModelBinding("minecraft:zombie", "entity"),
                        skill = input.skill.copy(priority = 100)
                    )
                    check(actionStorage.writeDraft(wrongInput.id, wrongInput).getOrThrow().ok)
                    check(actionStorage.commit(wrongInput.id).ok)
                }
            }
            // Rereads pack structure and content, then pushes the remote set to every client. The
            // client wait below depends on that push to see the key 76 binding.
            PackLoader.readPackageGraph(false)
            PackLoader.readPackageContent(false)
            PacketDistributor.sendToAllPlayers(PackReloadPayload(PackLoader.collectRemote()))
            // Switches to the same animated player index it already uses, in the "default" pack.
            check(
                PlayerBasicEditorService.switchPlayerModel(
                    ctx.player(),
                    C2SSwitchPlayerModelPayload(ctx.player().id, model.toString(), "default")
                ).ok
            )
            // Registers a graph whose action slot source uses slotId "all", the same slot the
            // actions declare, and binds it to the player on the server.
            defineInstallGraph(graphId)
            check(PlayerAnimationGraphBindingService.bindRuntime(ctx.player(), graphId))
            // The runtime reloads after the packs load so the new actions are known, and grants
            // refresh before ownership of both prefixed ids is checked.
            SkillRuntime.reload()
            SkillGrants.refresh(ctx.player())
            check(
                SkillGrants.owns(ctx.player(), "$packA/$actionId") &&
                    SkillGrants.owns(ctx.player(), "$packB/$actionId")
            )
        }.step("return to gameplay") { ctx ->
            ctx.mc().setScreen(null)
        }.waitUntil("both input mappings and native player are ready") { ctx ->
            InputMappingRuntime.clientAsset().bindings.any { it.keyCode == 76 } &&
                SkillRuntime.model(ctx.requirePlayer())?.modelId == model.location.toString()
        }.step("bind client fixture graph") { ctx ->
            defineInstallGraph(graphId)
            // The same graph is registered and bound again from a client step, after the client
            // has the synced packs.
            check(PlayerAnimationGraphBindingService.bindRuntime(ctx.requirePlayer(), graphId))
        }
        // Posts press and then release of pack A's key.
        defineKey(s, 75)
        // Done once the skill is no longer active but still has cooldown left, which means it
        // started and finished.
        s.waitUntilServer("A skill completes animated playback and keeps its cooldown") { ctx ->
            !SkillRuntime.isActive(ctx.player(), "$packA/$actionId") &&
                SkillRuntime.remaining(ctx.player(), "$packA/$actionId") > 0
        }.screenshot(
            "cross_pack_a_played"
        )
        defineKey(s, 76)
        // The same test for B, whose action has no segments.
        s.waitUntilServer("B skill executes without animation on the same model") { ctx ->
            !SkillRuntime.isActive(ctx.player(), "$packB/$actionId") &&
                SkillRuntime.remaining(ctx.player(), "$packB/$actionId") > 0
        }.server(
            "wrong model candidate never executes and disabling A preserves B grants"
        ) { ctx ->
            check(SkillRuntime.remaining(ctx.player(), "$packB/probe/wrong") == 0L)
            // `activate` returns a string, and the step expects the model-mismatch message instead
            // of a started skill.
            check(
                SkillRuntime.activate(ctx.player(), "$packB/probe/wrong") == "技能与角色模型不匹配"
            )
            // Reads A's committed asset, commits a copy with `enabled = false`, and checks each
            // result.
            val actionStorage = ActionAssetStorage(packA)
            val input = requireNotNull(actionStorage.readOfficial(actionId).getOrThrow())
            check(
                actionStorage.writeDraft(
                    actionId,
                    input.copy(
                        skill = input.skill.copy(enabled = false)
                    )
                ).getOrThrow().ok
            )
            check(actionStorage.commit(actionId).ok)
            // Without this reload and refresh, the disabled flag would not reach grants. A must
            // lose its grant while B keeps its own.
            SkillRuntime.reload()
            SkillGrants.refresh(ctx.player())
            check(
                !SkillGrants.owns(ctx.player(), "$packA/$actionId") &&
                    SkillGrants.owns(ctx.player(), "$packB/$actionId")
            )
            // Clears B's 30 s cooldown so B can fire again below.
            SkillRuntime.cooldown(ctx.player(), "$packB/$actionId", 0)
            wrongModelTick = ctx.level().gameTime
        }.screenshot("cross_pack_b_no_animation")
        defineKey(s, 75)
        // A disabled skill gives no state to wait for, so this only lets 10 game ticks pass before
        // checking that A stayed inactive.
        s.waitUntilServer("disabled A remains inactive after input") { ctx ->
            ctx.level().gameTime >= wrongModelTick + 10L
        }.server(
            "A cannot activate"
        ) { ctx ->
            check(!SkillRuntime.isActive(ctx.player(), "$packA/$actionId"))
        }
        defineKey(s, 76)
        // This passes only because B's cooldown was set to 0 earlier. Otherwise `remaining` would
        // still be above 0 from the first run.
        s.waitUntilServer("B still executes after A was disabled") { ctx ->
            !SkillRuntime.isActive(ctx.player(), "$packB/$actionId") &&
                SkillRuntime.remaining(ctx.player(), "$packB/$actionId") > 0
        }.screenshot(
            "cross_pack_b_after_a_disabled"
        )
    }

    /**
     * Registers a parallel graph with one source node, `sparkcore:action_slot`, whose pose port is
     * the graph output. Both server and client steps call it with the same id.
     */
    private fun defineInstallGraph(graphId: ResourceLocation) {
        GraphRegistry.register(
            ParallelGraphDefinition(
                id = graphId,
                nodes = listOf(
                    NodeDefinition(
                        id = "slot",
                        type = GraphNodeType.SOURCE,
                        implId = "sparkcore:action_slot",
                        outputPorts = listOf(PortDefinition("pose", GraphDataType.POSE)),
                        defaultParams = mapOf("slotId" to Dynamic(JsonOps.INSTANCE, JsonPrimitive("all")))
                    )
                ),
                connections = emptyList(),
                outputPort = PortReference("slot", "pose")
            )
        )
    }

    /**
     * Press and release are separate steps. The press step checks that no screen is open, which is
     * why gameplay was restored earlier.
     */
    private fun defineKey(scenario: ScenarioBuilder, code: Int) {
        scenario.step("press gameplay key $code") { ctx ->
            check(ctx.mc().screen == null)
            // Posts a key event on the NeoForge bus with scancode 0 and no modifiers.
            NeoForge.EVENT_BUS.post(InputEvent.Key(code, 0, InputConstants.PRESS, 0))
        }.step("release gameplay key $code") {
            NeoForge.EVENT_BUS.post(InputEvent.Key(code, 0, InputConstants.RELEASE, 0))
        }
    }

    /**
     * Writes the files inside the pack session and returns the path of the group file. The caller
     * ignores that path.
     */
    private fun writeProbeFiles(session: LocalPackSession): Path {
        // The animation length of 0.5 matches the end time of the action's window.
        val animation = session.packRoot.resolve("files/resources/probe.animation.json")
        Files.createDirectories(animation.parent)
        Files.writeString(
            animation,
            """{"animations":{"hit":{"animation_length":0.5,"bones":{"head":{"rotation":[0,20,0]}}}}}"""
        )
        val group = session.packRoot.resolve("files/skills/probe/group.json")
        Files.createDirectories(group.parent)
        // The skill group holds a single `SkillGrantRule` with default values.
        return Files.writeString(
            group,
            SkillGroupAssetCodec.encode(SkillGroupAsset(listOf(SkillGrantRule())))
        )
    }
}
