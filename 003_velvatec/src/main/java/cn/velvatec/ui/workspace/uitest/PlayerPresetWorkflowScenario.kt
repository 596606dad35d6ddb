/*
 * Runs a dev-only, end-to-end UI scenario for a player preset built from one pack that holds a
 * single skill action and two input mappings on one tag. First the server writes an unopened pack
 * zip. The workspace then loads it, a posted key press fires the skill, the preset is exported and
 * checked, the skill editor's unsaved-change guard is exercised, and both mappings are toggled. A
 * broken preset load is checked for full rollback, and the preset is then reloaded and its runtime
 * effects verified. The builder records steps that run later in order, so local variables written
 * by one step's closure are read by later steps.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.gas.asset.SkillEditorSession
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.asset.InputMappingCodec
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.pack.PlayerPresetRuntime
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.SparkAnimationGraphBlueprintEditorEntry
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.PlayerPresetStorage
import cn.velvatec.tools.storage.pack.PlayerPresetUsageStorage
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Registers the scenario in the lowdraglib2 UI scenario registry under the spark group, only in
 * the development environment.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "player_preset_workflow",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * Needs a running world because several steps act on the server player and level.
 */
class PlayerPresetWorkflowScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // 180_000 ms gives the whole chain three minutes, which covers pack loading, exports and
        // several server round trips.
        options.requiresWorld(true).scenarioTimeoutMs(180_000L)
    }

    /**
     * Only builds the step chain; none of the closures run here, so the captured variables below
     * start at their defaults and are filled in while the scenario runs.
     */
    override fun define(s: ScenarioBuilder) {
        val pack = "000_preset_review"
        val graphPack = "preset_graph_review"
        val tag = "Input.PresetReview"
        // The skill runtime and grant key joins pack and action id, giving
        // "000_preset_review/standalone".
        val key = "$pack/standalone"
        val model = ModelDefaultHumanoid.animatedPlayerIndex
        val location = ResourceLocation.parse("dbe_npc:animation_graphs/preset_probe")
        val graphId = LocalPackAssetIdentity.graphId(graphPack, location)
        // Flattens the graph id into a single name, e.g. namespace "ns" and path "a/b" become
        // "spark_anim_ns_a_b"; this same name is checked against the exported preset and the
        // client editor session.
        val graphName = "spark_anim_${graphId.namespace}_${graphId.path.replace('/', '_')}"
        // Assigned by the first openScreen step; every later reopening reuses it so its
        // isPackLoading flag stays meaningful, and reading it before that step runs would throw.
        lateinit var owner: DbeWorkspaceTypedShellScreen.Owner
        // Holds the client editor entry from before the preset load so a later wait can require a
        // different entry object.
        var clientGraphBeforeLoad: SparkAnimationGraphBlueprintEditorEntry? = null
        // Filled just before a repeated preset load and compared right after it.
        var usageRevisionBeforeReload = 0L
        // The press coordinates are shared between the press and release steps so mouseUp lands on
        // the same point as mouseDown.
        var x = 0f
        var y = 0f
        // Game time at which the cooldown was cleared, used to let five ticks pass after the
        // disabled key is posted.
        var rejectedAt = 0L

        // Waits until exactly one element carries the id and it is visible, active and has
        // non-zero width and height, then presses and releases the left button at its centre;
        // requiring a count of one keeps a duplicated id from being clicked by accident.
        fun ScenarioBuilder.press(id: String) = waitUntil("visible $id") { c ->
            val query = c.query().withId(id)
            query.count() == 1 && query.one().let {
                it.element().isVisible &&
                    it.element().isActive &&
                    it.bounds().let { b -> b.width() > 0 && b.height() > 0 }
            }
        }.step("press $id") { c ->
            val bounds = c.query().withId(id).one().bounds()
            // Computed in the press step, after the wait, so the centre reflects the element's
            // final layout.
            x = bounds.centerX()
            y = bounds.centerY()
            c.input().mouseDown(x, y, 0)
        }.step("release $id") { c -> c.input().mouseUp(x, y, 0) }

        // Builds the test pack on the server before any screen opens, so the workspace sees it as
        // an unloaded zip.
        s.server("prepare an unopened pack after world startup") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            // Grants operator status to the test player before the editor services are called.
            c.player().server.playerList.op(c.player().gameProfile)
            LocalPackStorage("default").ensurePack()
            LocalPackStorage(graphPack).ensurePack()
            // discover returns null when the pack is absent, so deletion only happens when an
            // earlier run left the pack behind; each run starts from the same freshly written zip.
            LocalPackAccess.discover(pack)?.let {
                LocalPackAccess.deletePack(pack).getOrThrow()
            }
            // The 30-second cooldown lets SkillRuntime.remaining act as proof that the skill
            // actually ran.
            val action = ActionAsset(id="standalone", model=ActionModelBinding("dbe:vanilla_player", "entity"), skill=SkillRules(inputTag=tag, cooldownSeconds=30.0))
            // Both bindings emit the same tag: primary on key code 75 starts enabled and alternate
            // on 76 starts disabled, which later lets each be toggled independently.
            val input = InputMappingAsset(bindings=listOf(InputMappingBinding(id="primary",enabled=true,outputTag=tag,keyCode=75),InputMappingBinding(id="alternate",enabled=false,outputTag=tag,keyCode=76)))
            Files.createDirectories(LocalPackRoots.root())
            // Writes four entries as UTF-8 text: the pack descriptor, the input tag definition,
            // the encoded action and the encoded input mapping.
            ZipOutputStream(Files.newOutputStream(LocalPackRoots.root().resolve("$pack.zip"))).use { zip ->
                mapOf("pack.json" to """{"id":"$pack","displayName":"预设验收"}""",
                    "files/tags/input/tags.json" to """{"id":"input","tags":[{"name":"$tag","category":"INPUT"}]}""",
                    "files/actions/standalone/action.json" to ActionAssetCodec.encode(action),
                    "files/input_mapping/default/input_mapping.json" to InputMappingCodec.encode(input)).forEach { (p, text) ->
                    zip.putNextEntry(ZipEntry(p)); zip.write(text.toByteArray()); zip.closeEntry()
                }
            }
        }.openScreen("open F8 workspace") {
            // A fresh owner is created only here; later openScreen steps pass the same instance
            // back.
            owner = DbeWorkspaceTypedShellScreen.Owner()
            return@openScreen DbeWorkspaceTypedShellScreen(null, owner)
        }.awaitModularUI()
            .waitUntil("pack catalog ready") { !owner.isPackLoading }
            .press("dbe-workspace-pack-0-content")
            .press("dbe-workspace-pack-load")
            .waitUntil("first load publishes mappings without any editor save") {
                // Passes only once loading has finished, the pack is loaded and at least one
                // binding is enabled in the runtime, i.e. mappings went live from the load alone.
                !owner.isPackLoading && LocalPackAccess.isLoaded(pack) &&
                    InputMappingRuntime.assetFor(pack).bindings.any { it.enabled }
            }
            .server("root skill is granted without moving into a group") { c ->
                check(SkillGrants.owns(c.player(), key))
                // The model index and graph role are stored both in the blueprint template and in
                // the sidecar config written below.
                val metadata = JsonObject().apply { addProperty("model_index", model.toString()); addProperty("graph_role", "animation") }
                val blueprint = ForMcAnimationGraphAuthoringCodec.createTemplate(graphId, model.location, metadata)
                // Turns the second execution entry into an action slot for all slots; the same
                // type and slot id are then set on the first UI node so both views of the
                // blueprint agree.
                blueprint.getAsJsonArray("execution").get(1).asJsonObject.run {
                    addProperty("type", "sparkcore:action_slot")
                    add("inputs", JsonParser.parseString("""{"slotId":{"value":"all"}}""").asJsonObject)
                }
                blueprint.getAsJsonObject("ui").getAsJsonArray("nodes").get(0).asJsonObject.run {
                    addProperty("type", "sparkcore:action_slot")
                    add("inputValues", JsonParser.parseString("""{"slotId":"all"}"""))
                }
                // Scopes the graph file write and reload to the graph pack rather than the test
                // pack.
                AnimationGraphFileStore.withPack(graphPack) {
                    AnimationGraphFileStore.write(
                        AnimationGraphFileStore.AnimationGraphSource(
                            graphId, graphName, "animation", model.toString(), model.location.toString(),
                            blueprint, SparkAnimationGraphSidecarConfig.empty(metadata),
                        ),
                    )
                    // Switches the player to the chosen model from the "default" pack and stops
                    // the scenario if the service reports failure.
                    check(
                        PlayerBasicEditorService.switchPlayerModel(
                            c.player(),
                            C2SSwitchPlayerModelPayload(c.player().id, model.toString(), "default"),
                        ).ok,
                    )
                    // Reloads the newly written graph by name for the graph pack; a failed result
                    // aborts with its message.
                    val reset = NpcAnimationGraphAuthoringService.reload(
                        c.player(),
                        C2SReloadNpcAnimationGraphPayload(c.player().id, graphName, true, "animation", graphPack),
                    )
                    if (!reset.ok) throw IllegalStateException(reset.message)
                    // Sends the result to the client with packId forced to the graph pack so the
                    // client entry records that source pack.
                    PacketDistributor.sendToPlayer(
                        c.player(),
                        S2CNpcAnimationGraphEditResultPayload.from(reset.copy(packId = graphPack)),
                    )
                }
            }
            .screenshot("preset_first_load")
            // Gameplay keys are only posted while no screen is open.
            .step("close workspace for actual input") { it.mc().setScreen(null) }
            .let { builder ->
                builder.defineGameplayKey(75)
                // A positive remaining cooldown is the only signal that the posted key reached the
                // skill.
                builder.waitUntilServer("first loaded skill executes") {
                    SkillRuntime.remaining(it.player(), key) > 0L
                }
            }
            .openScreen("return to F8 for export") {
                // Reopens the workspace with the kept owner so its pack state is not reset.
                return@openScreen DbeWorkspaceTypedShellScreen(null, owner)
            }.awaitModularUI()
            .waitUntil("workspace ready for export") { !owner.isPackLoading }
            .press("dbe-workspace-preset-export")
            .waitUntil("single preset file contains enabled and disabled bindings") {
                // The preset file may not exist or be complete until the export finishes, so read
                // errors count as "not yet" and the wait keeps polling.
                runCatching {
                    val preset = PlayerPresetStorage.read(pack)
                    // The export must record the graph, its pack, the model pack and model, the
                    // enabled skill, and both bindings with their differing enabled states.
                    preset.animationGraph == graphName && preset.animationGraphPack == graphPack && preset.modelPack == "default" && preset.model == model.toString() &&
                        preset.usage?.let { usage ->
                            usage.skills["standalone"] == true &&
                                usage.bindings == mapOf("primary" to true, "alternate" to false)
                        } == true
                }.getOrDefault(false)
            }
            .screenshot("preset_exported")
            .openScreen("open skill management") { defineEditor(pack) }
            .awaitModularUI()
            .press("skill-tab-skills")
            .press("skill-item-standalone")
            .checkExists("#skill-grant-0-trigger")
            .screenshot("preset_independent_grants")
            .press("skill-enabled-standalone")
            .step("unsaved skill status is visible") {
                // The unsaved marker must appear in both the draft status and the save button
                // after toggling the skill.
                check(it.el("#skill-draft-status").text().contains("未保存"))
                check(it.el("#skill-save").text().contains("未保存"))
            }
            .press("skill-new")
            .checkExists("#skill-unsaved-exit")
            .press("skill-exit-stay")
            .press("skill-action-edit")
            .checkExists("#skill-unsaved-exit")
            .press("skill-exit-stay")
            .step("cancelled child navigation keeps draft without publishing it") {
                check(it.el("#skill-draft-status").text().contains("未保存"))
                // Choosing to stay leaves the stored skill enabled, so the draft was not written.
                check(SkillAssetStorage(pack).read("standalone")?.enabled == true)
            }
            .press("skill-tab-tags")
            .checkExists("#skill-unsaved-exit")
            .step("exit choices use explicit save discard and continue labels") {
                // Exact label texts for the save, discard and stay choices.
                check(it.el("#skill-exit-save").text() == "保存并退出")
                check(it.el("#skill-exit-discard").text() == "不保存并退出")
                check(it.el("#skill-exit-stay").text() == "继续编辑")
            }
            .screenshot("preset_unsaved_skill")
            .press("skill-exit-discard")
            .press("skill-tab-skills")
            .step("discard restores official enabled state without leaving a draft") {
                // After discarding, the save button shows its plain label, the session reports no
                // unsaved changes and the stored skill is still enabled.
                check(it.el("#skill-save").text() == "保存")
                check(!SkillEditorSession(pack).hasUnsavedChanges)
                check(SkillAssetStorage(pack).read("standalone", true)?.enabled == true)
            }
            .press("skill-enabled-standalone")
            .press("skill-tab-tags")
            .press("skill-exit-save")
            .waitUntil("skill disabled in official data") {
                // Save-and-exit writes the disabled state to the stored skill data.
                SkillAssetStorage(pack).read("standalone")?.enabled == false
            }
            .press("skill-tab-tags")
            .press("tag-category-input")
            .press("tag-edit-$tag")
            .press("tag-mapping-0-enabled")
            .press("tag-mapping-1-enabled")
            .press("tag-save")
            .step("same tag has two independently toggled mappings") {
                // Toggling both rows and saving flips them in the stored mapping: primary becomes
                // false and alternate true.
                check(InputMappingAssetStorage(pack).readOfficial().getOrThrow()?.bindings?.associate { it.id to it.enabled } == mapOf("primary" to false, "alternate" to true))
            }
            .screenshot("preset_mapping_directory")
            .server("invalid graph rolls back usage and player bindings") { c ->
                val preset = PlayerPresetStorage.read(pack)
                val usage = PlayerPresetUsageStorage.capture(pack)
                val binding = PlayerModelBindingService.savedBinding(c.player()).copy()
                val modelPack = EntityAssetPack.current(c.player())
                val health = c.player().health
                // Point the preset at a graph that does not exist so that loading it fails.
                PlayerPresetStorage.write(pack, preset.copy(animationGraph = "missing_preset_graph"))
                // The finally block writes the original preset back whether or not a check fails,
                // so later steps load a valid preset.
                try {
                    // The load is expected to throw; its exception is kept instead of ending the
                    // step.
                    val captured = runCatching { PlayerPresetRuntime.load(c.player(), pack) }.exceptionOrNull()
                    // The message must match exactly, and the next check requires no suppressed
                    // exceptions on it.
                    check(captured != null && captured.message == "动画图不属于本包或模型不匹配") { captured.toString() }
                    check(captured.suppressed.isEmpty()) { captured.suppressed.contentToString() }
                    // Usage, live bindings, skill state, grant, model pack, binding and health
                    // must all equal their pre-load values; the skill stays disabled as saved
                    // earlier.
                    check(PlayerPresetUsageStorage.capture(pack) == usage)
                    check(InputMappingRuntime.assetFor(pack).bindings.associate { it.id to it.enabled } == usage.bindings)
                    val asset = SkillRuntime.assets[key]
                    check(asset != null && !asset.enabled)
                    check(!SkillGrants.owns(c.player(), key))
                    check(EntityAssetPack.current(c.player()) == modelPack)
                    check(PlayerModelBindingService.savedBinding(c.player()) == binding)
                    check(c.player().health == health)
                } finally {
                    // Restores the preset snapshot taken at the start of this step.
                    PlayerPresetStorage.write(pack, preset)
                }
            }
            .openScreen("return to F8 and load recorded usage") {
            // Reuses the kept owner for the preset load.
            return@openScreen DbeWorkspaceTypedShellScreen(null, owner)
        }.awaitModularUI()
            .waitUntil("workspace ready for load") { !owner.isPackLoading }
            .step("remember client graph before preset response") {
                // Read on the client thread before the load button is pressed.
                clientGraphBeforeLoad = AnimationGraphBlueprintEditorSession.get(graphName)
            }
            .press("dbe-workspace-preset-load")
            .waitUntilServer("preset restores skill and live mappings without saving") { c ->
                SkillRuntime.assets[key]?.enabled == true &&
                    SkillGrants.owns(c.player(), key) &&
                    EntityAssetPack.current(c.player()) == "default" &&
                    PlayerModelBindingService.currentModelIndex(c.player()) == model &&
                    PlayerModelBindingService.savedBinding(c.player()).resolveAnimationGraphId() == graphId &&
                    ((c.player() as AnimationEntityAnimatable<*>).animController.graphAnimationController?.currentGraphIdForDiagnostics() == graphId.toString()) &&
                    InputMappingRuntime.assetFor(pack).bindings.associate { it.id to it.enabled } == mapOf("primary" to true, "alternate" to false)
            }
            // The client may install the new graph after the server has accepted the preset,
            // so wait for it before taking the screenshot.
            .waitUntil("client graph retains its source pack and live binding") { c ->
                val entry = AnimationGraphBlueprintEditorSession.get(graphName)
                // An entry that is not the remembered object shows the preset response installed a
                // new one, and it must name the graph pack and drive the client player's graph.
                entry != null && entry !== clientGraphBeforeLoad && entry.packId == graphPack &&
                    (c.mc().player as? AnimationEntityAnimatable<*>)?.animController?.graphAnimationController?.currentGraphIdForDiagnostics() == graphId.toString()
            }
            .screenshot("preset_loaded")
            // Loading the same preset again must not change the pack's content revision.
            .server("record unchanged usage before repeated preset load") {
                // Revision recorded on the server before the second load button press.
                usageRevisionBeforeReload = LocalPackAccess.contentRevision(pack)
            }
            .press("dbe-workspace-preset-load")
            .server("unchanged preset reload keeps official asset revision") {
                // The repeated load of identical usage must not bump the pack's content revision.
                check(LocalPackAccess.contentRevision(pack) == usageRevisionBeforeReload)
            }
            .server("clear probe cooldown only") {
                // Zeroes only the cooldown, so remaining starts at 0 and any later positive value
                // means the skill fired again.
                SkillRuntime.cooldown(it.player(), key, 0L)
                // Recorded so the next wait can measure elapsed ticks.
                rejectedAt = it.level().gameTime
            }
            .step("close F8 without opening or saving an asset") { it.mc().setScreen(null) }
            .let { builder ->
                builder.defineGameplayKey(76)
                // A disabled binding produces nothing to wait for, so this waits five game ticks
                // before checking that nothing happened.
                builder.waitUntilServer("disabled mapping remains inactive") {
                    it.level().gameTime >= rejectedAt + 5
                }
            }
            .server("alternate key did not start skill") {
                // Remaining still 0 means key 76, disabled again by the preset, did not start the
                // skill.
                check(SkillRuntime.remaining(it.player(), key) == 0L)
            }
            .let { builder ->
                builder.defineGameplayKey(75)
                // Key 75 was re-enabled by the preset load, so it must start the cooldown.
                builder.waitUntilServer("restored key executes skill immediately") {
                    SkillRuntime.remaining(it.player(), key) > 0L
                }
            }
            .screenshot("preset_runtime_ready")
            .teardown("close preset review") { it.mc().setScreen(null) }
    }

    /**
     * Appends a press step and a release step that post key events with the given code directly on
     * the NeoForge event bus; the press step fails if any screen is open.
     */
    private fun ScenarioBuilder.defineGameplayKey(code: Int) {
        step("mapped gameplay key down $code") { c ->
            check(c.mc().screen == null)
            NeoForge.EVENT_BUS.post(InputEvent.Key(code, 0, InputConstants.PRESS, 0))
        }
        step("mapped gameplay key up $code") {
            NeoForge.EVENT_BUS.post(InputEvent.Key(code, 0, InputConstants.RELEASE, 0))
        }
    }

    /**
     * Builds the typed timeline shell of the animation editor for the pack and the default
     * animated player model; the scenario opens it to reach the skill and tag tabs.
     */
    private fun defineEditor(pack: String): AnimationEditorShellScreen =
        AnimationEditorScreen(
            null,
            ModelDefaultHumanoid.animatedPlayerIndex,
            packId = pack,
        ).createTypedTimelineShell()
}
