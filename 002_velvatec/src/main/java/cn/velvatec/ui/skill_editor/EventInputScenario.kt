/*
 * Registers a development-only UI test scenario that drives the skill editor's tag manager to
 * author an event input mapping for a damage-reaction skill, then checks on the server and client
 * that real events start that skill. `define` only queues steps on the `ScenarioBuilder`; the
 * helpers `click`, `choose` and `reveal` append press, release and polling steps in the order they
 * are called. The queued lambdas run later and share state through the `x`/`y` fields, the
 * `observedPlayer` and `unpublishedOwner` fields, and the `original`/`originalInput` locals filled
 * by the first server step. The sequence builds an isolated pack, edits and saves the mapping
 * through the UI, and exercises damage conditions, hit direction, animation graphs, notify and
 * state-tree events. It ends with a tag renamed only in draft, and teardown deletes the packs and
 * reloads the runtimes.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.DamageAttackDirection
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyEventBus
import cn.velvatec.animation.playback.notify.AnimationNotifyPhase
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.definition.ConnectionDefinition
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.nodes.LayerMixerNode
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.combat.hitbox.HitboxDamageFieldContext
import cn.velvatec.gas.asset.SkillGrantRule
import cn.velvatec.gas.asset.SkillGroupAsset
import cn.velvatec.gas.asset.SkillGroupAssetCodec
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.input_mapping.asset.EventComparison
import cn.velvatec.input_mapping.asset.EventInputBinding
import cn.velvatec.input_mapping.asset.EventInputCondition
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagRedirect
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.authlib.GameProfile
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.function.Consumer
import net.minecraft.client.player.RemotePlayer
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.Difficulty
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.GameType
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.common.util.FakePlayerFactory
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import net.neoforged.neoforge.network.PacketDistributor

/**
 * The annotation registers the scenario as `event_input_routes` in the `ldlib2:ui_scenario`
 * registry under group `spark`, limited to the development environment.
 */
@LDLRegisterClient(
    name = "event_input_routes",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class EventInputScenario : UIScenario {
    /**
     * Pointer coordinates shared between a press step and the release step queued right after it.
     * The steps run in order, so the release reads the centre the press just wrote, and each
     * `click` or `choose` overwrites them.
     */
    private var x = 0f
    private var y = 0f

    /**
     * Asks for a loaded world and a 180 000 ms limit for the whole scenario.
     */
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(180_000L)
    }

    /**
     * The value `key` is `"zz_event_input/reaction/hit"`, the pack id joined to the action id. It
     * is the key `SkillRuntime` and `SkillGrants` are queried with throughout.
     */
    override fun define(s: ScenarioBuilder) {
        val pack = "zz_event_input"
        val legacyPack = "zz_event_legacy"
        val tag = "event.UiHit"
        val id = "reaction/hit"
        val key = "$pack/$id"
        val model = ModelDefaultHumanoid.animatedPlayerIndex
        // Used only once `installGraph` registers a graph under this id and the player is bound to
        // it.
        val graphId = ResourceLocation.parse("dbe_npc:animation_graphs/zz_event_input")
        val actions = ActionAssetStorage(pack)
        val storage = InputMappingAssetStorage(pack)
        // These captured variables are assigned when the first server step runs, not while
        // `define` builds the list. Only the lambdas queued below read them.
        var original: ActionAsset? = null
        var originalInput: InputMappingAsset? = null
        // Sets a 30 000 ms timeout on the builder, separate from the 180 000 ms scenario limit set
        // in `configure`.
        s.timeoutMs(30_000L)
            .server("prepare isolated skill and preserve mapping data") { c ->
                check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
                // Grants operator status to the test player's profile.
                c.player().server.playerList.op(c.player().gameProfile)
                // Deletes a leftover pack of the same name if one is discovered, so every run
                // starts from an empty pack. `getOrThrow` turns a failed delete into a step
                // failure.
                LocalPackAccess.discover(pack)?.let { LocalPackAccess.deletePack(pack).getOrThrow() }
                LocalPackStorage(pack).ensurePack()
                // Declares two INPUT-category tags and one physical binding that maps `key` to
                // `input.UiKey`. This physical binding is what the later checks on `bindings`
                // expect to stay unchanged.
                TagEditorSession(pack).apply {
                    add(GameplayTagDefinition("input.UiKey", category = GameplayTagCategory.INPUT))
                    add(GameplayTagDefinition(tag, category = GameplayTagCategory.INPUT))
                    input(InputMappingAsset(bindings = listOf(InputMappingBinding("key", outputTag = "input.UiKey"))))
                    save()
                }
                // The animation lives in the pack's own `dbe` namespace at `animations/probe` and
                // is named `probe.hit`. That name matches the `hit` entry of the file written
                // below, and the comparison skill later swaps it for `probe.other`.
                val reference = AnimationAssetReference.encode(
                    ModelIndex("animation", ResourceLocation.parse("${LocalPackAssetIdentity.namespace(pack, "dbe")}:animations/probe")),
                    "probe.hit"
                )
                // The action has one animation segment, an attack window from 0.0 to 0.5, and a
                // duration of 30.0. Its `slotId` is `all`, the same slot id the first source node
                // in `installGraph` reads.
                original = ActionAsset(
                    id = id,
                    model = ActionModelBinding(model.location.toString(), model.type),
                    segments = listOf(ActionAnimationSegment(animationName = reference)),
                    windows = listOf(ActionWindow(typeId = "dbe:attack_window", name = "event probe", startTime = 0.0, endTime = 0.5)),
                    slotId = "all",
                    duration = 30.0
                )
                // The draft is written and then committed, and both results must report `ok`
                // before the raw files are added.
                check(actions.writeDraft(id, original!!).getOrThrow().ok)
                check(actions.commit(id).ok)
                // The animation file holds two clips, `hit` and `other`, each rotating the `head`
                // bone. The client waits below detect playback by `head` appearing in
                // `authoredPoseBones`.
                LocalPackAccess.mutate(pack) { session ->
                    val animationPath = session.packRoot.resolve("files/resources/probe.animation.json")
                    Files.createDirectories(animationPath.parent)
                    Files.writeString(
                        animationPath,
                        """{"animations":{"hit":{"animation_length":2.0,"bones":{"head":{"rotation":[0,20,0]}}},"other":{"animation_length":2.0,"bones":{"head":{"rotation":[0,-40,0]}}}}}"""
                    )
                    // The reaction folder's group file holds one `SkillGrantRule` built with its
                    // defaults.
                    val groupPath = session.packRoot.resolve("files/skills/reaction/group.json")
                    Files.createDirectories(groupPath.parent)
                    Files.writeString(
                        groupPath,
                        SkillGroupAssetCodec.encode(SkillGroupAsset(listOf(SkillGrantRule())))
                    )
                }
                // The server reads the package graph and content again, then sends the collected
                // remote data to every connected player.
                PackLoader.readPackageGraph(false)
                PackLoader.readPackageContent(false)
                PacketDistributor.sendToAllPlayers(
                    PackReloadPayload(PackLoader.collectRemote())
                )
                // Switches the test player to the animated humanoid model with variant `default`.
                // The result must report `ok`.
                check(
                    PlayerBasicEditorService.switchPlayerModel(
                        c.player(),
                        C2SSwitchPlayerModelPayload(c.player().id, model.toString(), "default")
                    ).ok
                )
                (c.player() as AnimationEntityAnimatable<*>).`animController`.disableParallelGraph()
                // The snapshot is taken after the tag session saved the `input.UiKey` binding. The
                // saved-mapping checks compare `bindings` against it, and the category-switch
                // check compares the whole asset.
                originalInput = storage.readOfficial().getOrThrow()
            }
            .waitUntil("native player model ready") {
                // Polls until `SkillRuntime` reports the player's model id as the chosen model's
                // location.
                SkillRuntime.model(it.requirePlayer())?.modelId == model.location.toString()
            }
            .step("native player starts without a graph") {
                (it.requirePlayer() as AnimationEntityAnimatable<*>).`animController`.disableParallelGraph()
            }
            .openScreen("open tag manager") { openScreen(model, pack) }
            .awaitModularUI()
        click(s, "skill-tab-tags")
        click(s, "tag-category-input")
        click(s, "tag-input-kind-event")
        click(s, "tag-edit-$tag")
        // Passing `true` scrolls the button into view first, because it sits inside the scrolling
        // editor content.
        click(s, "tag-event-add", true)
        // The footstep source is chosen first and then replaced, so the saved source of event 0 is
        // `entity.damaged`.
        choose(s, "tag-event-0-source-select", "anim.notify.footstep.point")
        choose(s, "tag-event-0-source-select", "entity.damaged")
        click(s, "tag-event-0-enabled", true)
        click(s, "tag-event-0-add-condition", true)
        choose(s, "tag-event-0-condition-0-key", "damage_source")
        reveal(s, "tag-event-0-condition-0-value")
        s.typeInto("#tag-event-0-condition-0-value", "magic")
        // Switching to `NOT_EQUAL` and back leaves `EQUAL`. The check after the category switch
        // compares this condition with one built without an explicit comparison.
        choose(s, "tag-event-0-condition-0-operator", EventComparison.NOT_EQUAL)
        choose(s, "tag-event-0-condition-0-operator", EventComparison.EQUAL)
        click(s, "tag-event-0-add-condition", true)
        choose(s, "tag-event-0-condition-1-key", "damage")
        // Each comparison is opened and picked once, so a candidate that cannot be selected fails
        // the wait inside `choose`. `GREATER` is then set last.
        EventComparison.entries.forEach {
            choose(s, "tag-event-0-condition-1-operator", it)
        }
        choose(s, "tag-event-0-condition-1-operator", EventComparison.GREATER)
        reveal(s, "tag-event-0-condition-1-value")
        // Together with `GREATER`, this gives the condition damage > 0.
        s.typeInto("#tag-event-0-condition-1-value", "0")
        click(s, "tag-event-0-add-condition", true)
        choose(s, "tag-event-0-condition-2-key", "attack_direction")
        // Picks each attack direction once for the screenshot. The condition is then removed, so
        // only the two conditions above remain in the draft.
        DamageAttackDirection.values.forEach {
            choose(s, "tag-event-0-condition-2-value", it)
        }
        s.screenshot("event_attack_direction_choices")
        click(s, "tag-event-0-condition-2-remove", true)
        click(s, "tag-input-kind-input")
        // After switching to the physical input kind, the event tag's edit button must be gone.
        // The draft must hold exactly the two conditions, and the official mapping must still
        // equal the snapshot, since nothing has been saved yet.
        s.step("category switch flushes condition and hides event tags") {
            check(it.query().withId("tag-edit-$tag").count() == 0)
            check(
                TagEditorSession(pack).state.input.events
                    .single { event -> event.outputTag == tag }
                    .conditions == listOf(
                    EventInputCondition("damage_source", value = "magic"),
                    EventInputCondition("damage", EventComparison.GREATER, "0")
                )
            )
            check(storage.readOfficial().getOrThrow() == originalInput)
        }
        click(s, "tag-input-kind-event")
        click(s, "tag-edit-$tag")
        // Adds a route from the event tag to the `reaction/hit` skill. `choose` skips its final
        // value wait for this picker.
        choose(s, "tag-route-add-skill", id)
        s.step("adding route preserves event mapping") {
            check(
                TagEditorSession(pack).state.input.events.any { event ->
                    event.outputTag == tag
                }
            ) { "Route selection removed event: ${TagEditorSession(pack).state.input.events}" }
        }
        click(s, "tag-save")
        // After saving, the physical bindings must equal the snapshot, an enabled event for the
        // tag must exist, and the official action's `inputTag` must now be the event tag.
        s.step("event and route save atomically without changing physical mappings") {
            val next = checkNotNull(storage.readOfficial().getOrThrow())
            check(next.bindings == originalInput?.bindings.orEmpty())
            check(next.events.any { event -> event.outputTag == tag && event.enabled }) {
                "Saved event mapping missing: ${next.events}; draft=${TagEditorSession(pack).state.input.events}"
            }
            val action = checkNotNull(actions.readOfficial(id).getOrThrow())
            check(action.skill.inputTag == tag)
        }
        reveal(s, "tag-event-0-source-select")
        s.screenshot("event_mapping_saved")
            .openScreen("reopen event mapping") { openScreen(model, pack) }
            .awaitModularUI()
        // Reopening builds a fresh screen, so the tag tab and event kind must be selected again
        // before event 0's controls exist.
        selectEvent(s, tag)
        s.step("reopened event preserves fields and uses event controls") {
            // No physical-mapping add button should be shown while an event tag is being edited.
            check(it.query().withId("tag-mapping-add").count() == 0)
            check(it.el("#tag-event-0-condition-0-key").`as`(Selector::class.java).value == "damage_source")
            check(it.el("#tag-event-0-condition-1-operator").`as`(Selector::class.java).value == EventComparison.GREATER)
            check(it.el("#tag-route-0-skill").`as`(Selector::class.java).value == id)
        }
            .screenshot("event_mapping_reopened")
            .server("prepare target without a running state tree") { context ->
                val player = context.player()
                // Survival mode and an empty main hand put the player into the state the damage
                // steps below run in.
                player.setGameMode(GameType.SURVIVAL)
                player.inventory.setItem(player.inventory.selected, ItemStack.EMPTY)
                // Stopping the state trees first lets the final check show that the skill
                // activation did not start any tree.
                StateTreeBridgeService.stopAll(player)
                // Runtimes are reloaded and the player's tags and grants refreshed so that the
                // mapping and skill just saved are in effect.
                SkillRuntime.reload()
                InputMappingRuntime.reload().getOrThrow()
                ManagedTagRuntime.refresh(player)
                SkillGrants.refresh(player)
                SkillRuntime.clearOwner(player)
                // A cooldown of 0 clears any remaining wait before the activation attempt.
                SkillRuntime.cooldown(player, key, 0)
                check(SkillGrants.owns(player, key))
                // A direct activation must return `null`. The owner and cooldown are then cleared,
                // so the damage tests start with the skill idle.
                check(SkillRuntime.activate(player, key) == null)
                SkillRuntime.clearOwner(player)
                SkillRuntime.cooldown(player, key, 0)
                player.health = player.maxHealth
                player.invulnerableTime = 0
                // While the player is invulnerable, `hurt` must return false and the skill must
                // stay inactive. The `finally` clears the flag even when a check throws.
                player.isInvulnerable = true
                try {
                    check(!player.hurt(player.damageSources().magic(), 1f))
                    check(!SkillRuntime.isActive(player, key))
                } finally {
                    player.isInvulnerable = false
                }
                // The listener cancels incoming damage only for this player, compared by identity.
                // A cancelled hit must neither start the skill nor leave any remaining cooldown.
                val cancel = Consumer<LivingIncomingDamageEvent> { event ->
                    if (event.entity === player) event.isCanceled = true
                }
                NeoForge.EVENT_BUS.addListener(cancel)
                try {
                    player.hurt(player.damageSources().magic(), 1f)
                    check(!SkillRuntime.isActive(player, key))
                    check(SkillRuntime.remaining(player, key) == 0L)
                } finally {
                    NeoForge.EVENT_BUS.unregister(cancel)
                }
                // `invulnerableTime` is cleared before each `hurt` call so the previous hit's
                // invulnerability ticks do not reduce or drop the new one.
                player.invulnerableTime = 0
                // Generic damage lands, but the `damage_source` condition wants `magic`, so the
                // skill must stay inactive.
                check(player.hurt(player.damageSources().generic(), 1f))
                check(!SkillRuntime.isActive(player, key))
                player.invulnerableTime = 0
                // Magic damage of 1 matches both conditions, `magic` and 1 > 0. The active entry
                // must carry event id `entity.damaged` and a `damage_type` field of `magic`.
                check(player.hurt(player.damageSources().magic(), 1f))
                val active = SkillRuntime.active(player).single { it.key == key }
                check(active.eventPayload?.eventId == "entity.damaged")
                check(active.eventPayload?.fields?.get("damage_type") == "magic")
                // A missing manager counts as 0 active trees.
                val tree = StateTreeManagerRegistry.get(player.uuid)
                check((tree?.activeCount ?: 0) == 0)
            }
            .step("show authoritative action playback") {
                // Closing the screen lets the world, and the played animation, be seen.
                it.mc().setScreen(null)
            }
            .waitUntil("native player animation arrives without a selected graph or slot") { context ->
                val player = context.requirePlayer() as AnimationEntityAnimatable<*>
                // The `head` bone shows up in the client model's authored pose once the `hit` clip
                // reaches the player, with no graph bound.
                player.modelController.model!!.authoredPoseBones.contains("head")
            }
            .waitUntilServer("event skill completes actual timeline") {
                // Completion means no longer active but with a remaining cooldown above 0, which
                // shows the skill ran its timeline rather than being cleared.
                !SkillRuntime.isActive(it.player(), key) && SkillRuntime.remaining(it.player(), key) > 0L
            }
            .screenshot("event_skill_playback_complete")
            .waitUntil("first native reaction releases client pose") { context ->
                val player = context.requirePlayer() as AnimationEntityAnimatable<*>
                // An empty authored pose means the client released the reaction pose.
                player.modelController.model!!.authoredPoseBones.isEmpty()
            }
            .server("introduce another player after their model was selected") { context ->
                val profile = GameProfile(UUID.randomUUID(), "ReactionObserver")
                // A second server player is built with default client information. It borrows the
                // connection of the `FakePlayerFactory` player for the same profile.
                val remote = ServerPlayer(
                    context.level().server,
                    context.level(),
                    profile,
                    ClientInformation.createDefault()
                )
                remote.connection = FakePlayerFactory.get(
                    context.level(),
                    profile
                ).connection
                observedPlayer = remote
                // The player is placed 2 blocks along x from the test player so it stands in view
                // of the client.
                remote.moveTo(context.player().x + 2.0, context.player().y, context.player().z, 0f, 0f)
                remote.setGameMode(GameType.SURVIVAL)
                (remote as AnimationEntityAnimatable<*>).modelController.setModel(model)
                PlayerModelBindingService.saveModelIndex(remote, model)
                // The player-info packet announcing the new player goes to the test player's
                // connection before `addNewPlayer` spawns it.
                context.player().connection.send(
                    ClientboundPlayerInfoUpdatePacket(
                        ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                        remote
                    )
                )
                context.level().addNewPlayer(remote)
            }
            .waitUntil("observer receives the other player's model") { context ->
                val remote = observedPlayer?.let { context.mc().level?.getEntity(it.id) }
                remote is RemotePlayer &&
                    SkillRuntime.model(remote)?.modelId == model.location.toString()
            }
            .waitUntilServer("other player finishes vanilla spawn protection") {
                // Waits on the server until the spawned player's tick count reaches 65, before the
                // next step requires `hurt` to succeed.
                checkNotNull(observedPlayer).tickCount >= 65
            }
            .server("actual damage starts the other player's event skill") {
                val remote = checkNotNull(observedPlayer)
                // Grants are refreshed for the new player so that it owns the skill key before it
                // is hit.
                SkillGrants.refresh(remote)
                remote.invulnerableTime = 0
                check(remote.hurt(remote.damageSources().magic(), 1f))
                check(SkillRuntime.isActive(remote, key))
            }
            .waitUntil("observer sees the damaged player's animated head") { context ->
                val remote = observedPlayer
                    ?.let { context.mc().level?.getEntity(it.id) }
                    ?.let { it as? AnimationEntityAnimatable<*> }
                // Passes only when the client-side entity exists, is animatable and has `head` in
                // its authored pose.
                remote?.modelController?.model?.authoredPoseBones?.contains("head") == true
            }
            .screenshot("remote_player_damage_reaction")
            .server("remove observed player") {
                // The skill owner is cleared and the entity discarded. The field is then reset to
                // `null`, so teardown does nothing further for it.
                observedPlayer?.let {
                    SkillRuntime.clearOwner(it)
                    it.discard()
                }
                observedPlayer = null
            }
            .server("switch only server graph then immediately trigger native skill") { context ->
                installGraph(graphId)
                check(
                    PlayerAnimationGraphBindingService.bindRuntime(
                        context.player(),
                        graphId
                    )
                )
                val player = context.player()
                player.invulnerableTime = 0
                SkillRuntime.cooldown(player, key, 0)
                check(player.hurt(player.damageSources().magic(), 1f))
                check(SkillRuntime.isActive(player, key))
                // On the server, the player's graph controller must now run the registered graph
                // id.
                check(
                    (player as AnimationEntityAnimatable<*>).`animController`
                        .`graphAnimationController`?.graphInstance?.definition?.id == graphId
                )
            }
            .waitUntil("player animation overlays explicitly selected graph") { context ->
                val player = context.requirePlayer() as AnimationEntityAnimatable<*>
                // On the client, both the bound graph id and the `head` pose must be present.
                player.`animController`.`graphAnimationController`
                    ?.graphInstance?.definition?.id == graphId &&
                    player.modelController.model!!.authoredPoseBones.contains("head")
            }
            .waitUntilServer("multi slot native reaction completes") {
                !SkillRuntime.isActive(it.player(), key)
            }
            .server("unbind authored graph and immediately trigger automatic playback") { context ->
                val player = context.player()
                // Unbinds the graph on the server and sends the unbound state before the next hit.
                PlayerAnimationGraphBindingService.unbind(player)
                PlayerAnimationGraphBindingService.syncUnbound(player)
                player.invulnerableTime = 0
                SkillRuntime.cooldown(player, key, 0)
                check(player.hurt(player.damageSources().magic(), 1f))
                check(SkillRuntime.isActive(player, key))
            }
            .waitUntil("unbound player receives automatic native reaction") { context ->
                val player = context.requirePlayer() as AnimationEntityAnimatable<*>
                // With no authored graph, the client must run the internal graph
                // `dbe:internal/native_skill/vanilla_player` and pose `head`.
                player.`animController`.`graphAnimationController`
                    ?.graphInstance?.definition?.id?.toString() ==
                    "dbe:internal/native_skill/vanilla_player" &&
                    player.modelController.model!!.authoredPoseBones.contains("head")
            }
            .waitUntilServer("unbound native reaction completes") {
                !SkillRuntime.isActive(it.player(), key)
            }
            .server("authored damage type survives vanilla fallback and routes reaction") { context ->
                val player = context.player()
                // The mapping is read fresh so the `finally` can write it back unchanged.
                val originalMapping = checkNotNull(storage.readOfficial().getOrThrow())
                // Replaces the event tag's conditions with `damage_type` equal to `groin_hit` and
                // damage > 0. Other events are kept as they are.
                val filtered = originalMapping.copy(
                    events = originalMapping.events.map {
                        if (it.outputTag != tag) it
                        else it.copy(
                            conditions = listOf(
                                EventInputCondition("damage_type", value = "groin_hit"),
                                EventInputCondition("damage", EventComparison.GREATER, "0")
                            )
                        )
                    }
                )
                try {
                    check(storage.writeAndCommit(filtered).getOrThrow().ok)
                    // The runtime is reloaded after each commit so the new conditions take effect.
                    InputMappingRuntime.reload().getOrThrow()
                    SkillRuntime.cooldown(player, key, 0)
                    player.invulnerableTime = 0
                    // Plain magic damage lacks the authored damage type, so the route must not fire.
                    check(player.hurt(player.damageSources().magic(), 1f))
                    check(!SkillRuntime.isActive(player, key))
                    player.invulnerableTime = 0
                    // `HitboxDamageFieldContext.hurt` wraps a mob-attack hit with the field
                    // `damage_type` set to `groin_hit`, and the wrapped hurt must succeed. The
                    // active entry must then report that field, so the authored type wins over the
                    // vanilla damage type.
                    check(
                        HitboxDamageFieldContext.hurt(
                            player,
                            player,
                            emptyMap<String, Any?>(),
                            mapOf("damage_type" to "groin_hit")
                        ) { player.hurt(player.damageSources().mobAttack(player), 1f) }
                    )
                    val active = SkillRuntime.active(player).single { it.key == key }
                    check(active.eventPayload?.fields?.get("damage_type") == "groin_hit")
                } finally {
                    // Clears the skill owner, then commits and reloads the saved mapping, whether
                    // or not a check above failed.
                    SkillRuntime.clearOwner(player)
                    check(storage.writeAndCommit(originalMapping).getOrThrow().ok)
                    InputMappingRuntime.reload().getOrThrow()
                }
            }
            .server("source direction filters actual damage using victim body orientation") { context ->
                val player = context.player()
                // The current difficulty is saved and restored in `finally`. Setting NORMAL keeps
                // player damage from a mob attack above zero, so the `hurt` checks can pass.
                val difficulty = context.player().server.worldData.difficulty
                context.player().server.setDifficulty(Difficulty.NORMAL, true)
                val originalMapping = checkNotNull(storage.readOfficial().getOrThrow())
                // A zombie with its AI off serves only as the positioned source of the mob-attack
                // damage.
                val attacker = EntityType.ZOMBIE.create(context.player().serverLevel())!!.apply {
                    setNoAi(true)
                    context.player().serverLevel().addFreshEntity(this)
                }
                try {
                    // The event tag's only condition is now `attack_direction` equal to `front`.
                    check(
                        storage.writeAndCommit(
                            originalMapping.copy(
                                events = originalMapping.events.map {
                                    if (it.outputTag != tag) it
                                    else it.copy(
                                        conditions = listOf(
                                            EventInputCondition("attack_direction", value = "front")
                                        )
                                    )
                                }
                            )
                        ).getOrThrow().ok
                    )
                    InputMappingRuntime.reload().getOrThrow()
                    // Offsets are relative to the player. With a body yaw of 0 the player faces
                    // +z, so an attacker at (0, 0, 2) is `front`, at (0, 0, -2) `back`, at (2, 0,
                    // 0) `left` and at (-2, 0, 0) `right`.
                    listOf(
                        "front" to Vec3(0.0, 0.0, 2.0),
                        "back" to Vec3(0.0, 0.0, -2.0),
                        "left" to Vec3(2.0, 0.0, 0.0),
                        "right" to Vec3(-2.0, 0.0, 0.0)
                    ).forEach { (direction, offset) ->
                        SkillRuntime.clearOwner(player)
                        SkillGrants.refresh(player)
                        SkillRuntime.cooldown(player, key, 0)
                        player.yBodyRot = 0f
                        // The head is turned 90 degrees away from the body. Only the body
                        // orientation, not the head, gives the results expected here.
                        player.yHeadRot = 90f
                        player.invulnerableTime = 0
                        player.health = player.maxHealth
                        attacker.moveTo(player.position().add(offset))
                        check(
                            player.hurt(
                                player.damageSources().mobAttack(attacker),
                                1f
                            )
                        )
                        // Only the `front` case may start the skill, and the failure message names
                        // the direction.
                        check(SkillRuntime.isActive(player, key) == (direction == "front")) { direction }
                        if (direction == "front") {
                            val active = SkillRuntime.active(player).single { it.key == key }
                            check(active.eventPayload?.fields?.get("attack_direction") == direction)
                        }
                    }
                } finally {
                    // Removes the zombie, resets the skill state, restores the saved difficulty
                    // and recommits the saved mapping.
                    attacker.discard()
                    SkillRuntime.clearOwner(player)
                    SkillGrants.refresh(player)
                    context.player().server.setDifficulty(difficulty, true)
                    check(storage.writeAndCommit(originalMapping).getOrThrow().ok)
                    InputMappingRuntime.reload().getOrThrow()
                }
            }
            .server("local state tree completion events share the mapping and stopped instances cannot emit") { context ->
                val player = context.player()
                val input = checkNotNull(storage.readOfficial().getOrThrow())
                // All three extra bindings point at the same event tag: a state-tree completion
                // event, a footstep notify, and a keyboard press with an `input_key` entry of `W`.
                val completion = EventInputBinding(
                    "completion",
                    enabled = true,
                    event = "state.attack_done",
                    outputTag = tag
                )
                val notify = EventInputBinding(
                    "notify",
                    enabled = true,
                    event = "anim.notify.footstep.point",
                    outputTag = tag
                )
                val keyEvent = EventInputBinding(
                    "key-event",
                    true,
                    "input.key.press.Keyboard",
                    tag,
                    mapOf("input_key" to "W")
                )
                check(
                    storage.writeAndCommit(
                        input.copy(events = input.events + listOf(completion, notify, keyEvent))
                    ).getOrThrow().ok
                )
                InputMappingRuntime.reload().getOrThrow()
                // The tree has one state, `idle`, so it only needs to exist and to accept script
                // events.
                val tree = ResourceLocation.parse("dbe_npc:zz_event_input_tree")
                StateTreeParser.parseFromString(
                    """<scxml xmlns="http://www.w3.org/2005/07/scxml" version="1.0" initial="idle"><state id="idle"/></scxml>""",
                    tree
                )
                try {
                    SkillRuntime.clearOwner(player)
                    SkillRuntime.cooldown(player, key, 0)
                    // A footstep notify with type `Footstep` and key `point` must start the skill
                    // with event id `anim.notify.footstep.point`, the `notify` binding's event.
                    AnimationNotifyEventBus.dispatch(
                        AnimationNotifyDispatchEvent(
                            entityOverride = player,
                            notifyType = "Footstep",
                            notifyName = "footstep",
                            notifyInstanceId = null,
                            notifyKey = "point",
                            phase = AnimationNotifyPhase.POINT,
                            gameTime = player.level().gameTime,
                            payload = mapOf("origin" to "notify")
                        )
                    )
                    check(SkillRuntime.active(player).single { it.key == key }.eventPayload?.eventId == notify.event)
                    SkillRuntime.clearOwner(player)
                    SkillRuntime.cooldown(player, key, 0)
                    // Broadcasting `input.key.press.Keyboard.W` must start the skill, with the
                    // full event id including the `.W` suffix as the payload id.
                    StateTreeBridgeService.broadcast(player, "input.key.press.Keyboard.W", mapOf("key" to "W"))
                    check(SkillRuntime.active(player).single { it.key == key }.eventPayload?.eventId == "input.key.press.Keyboard.W")
                    SkillRuntime.clearOwner(player)
                    SkillRuntime.cooldown(player, key, 0)
                    // The tree must start before the instance lookup, which asserts it is
                    // non-null.
                    check(StateTreeBridgeService.start(player, tree))
                    val instance = StateTreeManagerRegistry.ensure(player).getInstance(tree)!!
                    SkillRuntime.clearOwner(player)
                    SkillRuntime.cooldown(player, key, 0)
                    // A script event named `state_tree:attack_done` must reach the skill as event
                    // id `state.attack_done`, the `completion` binding's event.
                    instance.enqueueScriptEvent("state_tree:attack_done", mapOf("origin" to "local"))
                    check(SkillRuntime.active(player).single { it.key == key }.eventPayload?.eventId == completion.event)
                    // After the tree is stopped, sending the completion event to the old instance
                    // must not start the skill.
                    StateTreeBridgeService.stop(player, tree)
                    SkillRuntime.clearOwner(player)
                    SkillRuntime.cooldown(player, key, 0)
                    instance.sendEvent(completion.event)
                    check(!SkillRuntime.isActive(player, key))
                    // After a restart, a broadcast of the completion event must succeed and carry
                    // its `origin` field `broadcast` into the active payload.
                    check(StateTreeBridgeService.start(player, tree))
                    check(StateTreeBridgeService.broadcast(player, completion.event, mapOf("origin" to "broadcast")))
                    check(SkillRuntime.active(player).single { it.key == key }.eventPayload?.fields?.get("origin") == "broadcast")
                } finally {
                    // Stops the tree, removes its definition, and recommits and reloads the
                    // mapping read at the start of the step.
                    SkillRuntime.clearOwner(player)
                    StateTreeBridgeService.stop(player, tree)
                    StateTreeDefinitionRepository.remove(tree)
                    check(storage.writeAndCommit(input).getOrThrow().ok)
                    InputMappingRuntime.reload()
                }
            }
            .openScreen("remove event mapping through editor") { openScreen(model, pack) }
            .awaitModularUI()
        selectEvent(s, tag)
        // Delete, undo and redo leave the event removed in the draft, and the step between them
        // checks that undo brought it back.
        click(s, "tag-event-0-delete", true)
        click(s, "tag-undo")
        s.step("undo restores event mapping") {
            check(TagEditorSession(pack).state.input.events.any { it.outputTag == tag })
        }
        click(s, "tag-redo")
        click(s, "tag-save")
        // The saved removal must drop every event for the tag while the physical bindings still
        // equal the snapshot.
        s.step("saved removal preserves physical inputs") {
            val next = checkNotNull(storage.readOfficial().getOrThrow())
            check(next.events.none { it.outputTag == tag })
            check(next.bindings == originalInput?.bindings.orEmpty())
        }
        // The value is `event.UiHitRenamed`.
        val renamed = "${tag}Renamed"
        s.step("close tag page before unpublished rename fixture") {
            it.mc().setScreen(null)
        }
            .server("reproduce official skill referencing a tag still in draft") {
                val official = checkNotNull(actions.readOfficial(id).getOrThrow())
                // A separate legacy pack defines `Action.UiHitLegacy` and redirects `Event.UiHit`
                // to it in the `action` library. The step after the final tag save checks that
                // this redirect resolves.
                LocalPackAccess.discover(legacyPack)?.let { LocalPackAccess.deletePack(legacyPack).getOrThrow() }
                TagEditorSession(legacyPack)
                    .apply {
                        add(
                            GameplayTagDefinition(
                                "Action.UiHitLegacy",
                                category = GameplayTagCategory.ACTION
                            )
                        )
                        val action = state.libraries.getValue("action")
                        change(
                            state.copy(
                                libraries = mapOf(
                                    "action" to action.copy(
                                        redirects = listOf(
                                            GameplayTagRedirect("Event.UiHit", "Action.UiHitLegacy")
                                        )
                                    )
                                )
                            )
                        )
                        save()
                    }
                // The comparison skill copies the official one, but plays `probe.other`, has no
                // windows and no input tag. It is committed as its own action.
                val comparison = official.copy(
                    id = "comparison",
                    displayName = "Comparison",
                    segments = official.segments.map {
                        it.copy(animationName = it.animationName.replace("probe.hit", "probe.other"))
                    },
                    windows = emptyList(),
                    skill = official.skill.copy(inputTag = "")
                )
                check(actions.writeDraft("comparison", comparison).getOrThrow().ok)
                check(actions.commit("comparison").ok)
                // The rename is made in the session without `save`, so it exists only as a draft.
                TagEditorSession(pack).apply {
                    val event = definitions.single { it.name == tag }
                    edit(tag, event.copy(name = renamed))
                }
                // The official action file points at the renamed tag, which only exists as a draft.
                check(actions.discard(id).ok)
                // The official action file is overwritten with `inputTag` set to the draft-only
                // renamed tag.
                LocalPackAccess.mutate(pack) { session ->
                    session.packRoot.resolve("files/actions/$id/action.json").let {
                        Files.writeString(
                            it,
                            ActionAssetCodec.encode(
                                official.copy(
                                    skill = official.skill.copy(inputTag = renamed)
                                )
                            )
                        )
                    }
                }
                // Reading this official action must now fail. A `SkillRuntime` reload must still
                // finish, leaving the key out of the loaded assets.
                check(actions.readOfficial(id).isFailure) {
                    "Fixture must fail runtime input validation"
                }
                SkillRuntime.reload()
                check(key !in SkillRuntime.assets) {
                    "Invalid skill must not abort runtime reload"
                }
            }
            .openScreen("open editor with unpublished tag reference") {
                // Opens the editor on the `reaction/hit` action and stores the screen in
                // `unpublishedOwner` for the document checks.
                unpublishedScreen(model, pack, id)
            }
            .awaitModularUI()
        s.step("unpublished skill opens its own document") {
            // The document must show the action's own id, the renamed input tag, and its single
            // `probe.hit` segment.
            check(unpublishedOwner.document.activeActionId == id)
            check(unpublishedOwner.document.skillRules.inputTag == renamed)
            check(unpublishedOwner.document.actionSegments.single().animationName.endsWith("probe.hit"))
        }
        // Element ids replace the slash in the action id with a hyphen, so `reaction/hit` becomes
        // `animation-editor-action-reaction-hit`.
        click(s, "animation-editor-action-comparison")
        s.step("other skill opens its distinct animation") {
            check(unpublishedOwner.document.activeActionId == "comparison")
            check(unpublishedOwner.document.actionSegments.single().animationName.endsWith("probe.other"))
        }
        click(s, "animation-editor-action-reaction-hit")
        s.step("switching back restores unpublished skill animation") {
            check(unpublishedOwner.document.activeActionId == id)
            check(unpublishedOwner.document.actionSegments.single().animationName.endsWith("probe.hit"))
            // Switching between actions must not leave the document dirty.
            check(!unpublishedOwner.document.dirty)
        }
            .screenshot("unpublished_skill_details")
        click(s, "skill-tab-skills")
        // Both skills must be listed, and `reaction-hit` appears once its group `reaction` is
        // opened.
        s.checkExists("#skill-item-comparison")
        click(s, "skill-group-reaction")
        s.checkExists("#skill-item-reaction-hit")
            .screenshot("unpublished_skill_management")
        selectRenamedEvent(s, renamed, id, pack)
        s.screenshot("unpublished_tag_skill_route")
            .step("close and reopen unpublished tag draft") {
            it.mc().setScreen(null)
        }
            .openScreen("reopen unpublished tag draft") {
                unpublishedScreen(model, pack, id)
            }
            .awaitModularUI()
        selectRenamedEvent(s, renamed, id, pack)
        click(s, "tag-save")
        // Saving the tags must publish the renamed tag and the action's input tag together and
        // clear the draft. The legacy redirect and the rename must both resolve, and the registry
        // snapshot must report no errors.
        s.step("saving tags publishes the renamed route together") {
            val action = checkNotNull(actions.readOfficial(id).getOrThrow())
            check(action.skill.inputTag == renamed)
            check(!TagEditorSession(pack).hasDraft)
            check(GameplayTagRegistry.resolve("Event.UiHit") == "Action.UiHitLegacy")
            check(GameplayTagRegistry.resolve(tag) == renamed)
            check(GameplayTagRegistry.snapshot().errors.isEmpty())
        }
            .server("published tag restores runtime skill") {
                SkillRuntime.reload()
                // After a reload, the loaded skill's input tag must be the renamed tag.
                check(SkillRuntime.assets.getValue(key).inputTag == renamed)
            }
        // Teardown removes any leftover second player, clears the owner, deletes both packs, and
        // reloads the input and skill runtimes.
        s.teardownServer("restore isolated fixture") { c ->
            observedPlayer?.let {
                SkillRuntime.clearOwner(it)
                it.discard()
            }
            SkillRuntime.clearOwner(c.player())
            LocalPackAccess.deletePack(pack).getOrThrow()
            LocalPackAccess.discover(legacyPack)?.let { LocalPackAccess.deletePack(legacyPack).getOrThrow() }
            InputMappingRuntime.reload()
            SkillRuntime.reload()
        }
    }

    /**
     * Registers a parallel graph with two `sparkcore:action_slot` sources, `slot` reading slot id
     * `all` and `second` reading slot id `second`. They feed the `base` and `entry0` inputs of a
     * layer mixer, whose `pose` output is the graph output. The test action uses slot `all`, so
     * its pose enters through `base`.
     */
    private fun installGraph(graphId: ResourceLocation) {
        val slot = NodeDefinition(
            "slot",
            GraphNodeType.SOURCE,
            "sparkcore:action_slot",
            outputPorts = listOf(PortDefinition("pose", GraphDataType.POSE)),
            defaultParams = mapOf("slotId" to Dynamic(JsonOps.INSTANCE, JsonPrimitive("all")))
        )
        GraphRegistry.register(
            ParallelGraphDefinition(
                id = graphId,
                nodes = listOf(
                    slot,
                    slot.copy(
                        id = "second",
                        defaultParams = mapOf("slotId" to Dynamic(JsonOps.INSTANCE, JsonPrimitive("second")))
                    ),
                    NodeDefinition(
                        "mix",
                        GraphNodeType.BLEND,
                        "sparkcore:layer_mixer",
                        LayerMixerNode.INPUT_PORTS,
                        LayerMixerNode.OUTPUT_PORTS
                    )
                ),
                connections = listOf(
                    ConnectionDefinition("slot", "pose", "mix", "base"),
                    ConnectionDefinition("second", "pose", "mix", "entry0")
                ),
                outputPort = PortReference("mix", "pose")
            )
        )
    }

    /**
     * Queues a polling wait that scrolls the matching editor panel until the element's centre lies
     * at least 12 units inside the viewport. For example, with a viewport at y 100 and height 200,
     * the centre must fall between 112 and 288. A centre of 90 scrolls by +1.0, and a centre of
     * 300 by −1.0. The wait ends once `visible` is true.
     */
    private fun reveal(s: ScenarioBuilder, id: String) {
        s.waitUntil("reveal $id") { context ->
            val element = context.el("#$id").bounds()
            val scroll = context.el(
                if (id.endsWith("-enabled")) "#tag-manager-content-scroll"
                else "#tag-editor-content-scroll"
            ).`as`(ScrollerView::class.java)
            val view = scroll.viewPort
            val margin = 12f
            val visible = view.positionY + margin <= element.centerY() &&
                element.centerY() <= view.positionY + view.sizeHeight - margin
            if (!visible) context.input().scroll(
                view.positionX + view.sizeWidth / 2,
                view.positionY + view.sizeHeight / 2,
                if (element.centerY() < view.positionY + margin) 1.0 else -1.0
            )
            visible
        }
    }

    /**
     * Queues a press step and a release step at the element's centre, with an optional `reveal`
     * first. The press step fails on a zero-width or zero-height element, and the shared `x`/`y`
     * carry the point to the release step.
     */
    private fun click(s: ScenarioBuilder, id: String, detail: Boolean = false) {
        if (detail) reveal(s, id)
        s.step("press $id") {
            val target = it.query().withId(id).one().bounds()
            check(target.width() > 0f && target.height() > 0f)
            x = target.centerX()
            y = target.centerY()
            it.input().mouseDown(x, y, 0)
        }
            .step("release $id") {
                it.input().mouseUp(x, y, 0)
            }
    }

    /**
     * Opens a selector, scrolls until the wanted candidate's row is fully visible, and clicks that
     * row. It then waits until the selector's value equals `value`. The candidate is found with
     * `indexOf`, so `value` must equal an entry of `candidates`, string or enum alike, or the wait
     * fails.
     */
    private fun choose(s: ScenarioBuilder, id: String, value: Any) {
        click(s, id, true)
        s.waitUntil("dropdown open $id") {
            it.el("#$id").`as`(Selector::class.java).isOpen
        }
        s.waitUntil("reveal option $value") {
            val picker = it.el("#$id").`as`(Selector::class.java)
            check(picker.isOpen) { "Dropdown closed before selecting $value" }
            val index = picker.candidates.indexOf(value)
            check(index >= 0)
            // Rows are taken from the list view when it has children, otherwise from the
            // scroller's container. The same index is used because rows follow the order of
            // `candidates`.
            val row = (picker.listView.children.ifEmpty {
                picker.scrollerView.viewContainer.children
            })[index]
            val view = picker.listView.children.let {
                if (it.isNotEmpty()) picker.listView else picker.scrollerView.viewPort
            }
            // Scroll the candidate row fully into view before pressing it.
            val clearance = 2f
            // A row counts as visible only with a height above 0 and at least 2 units of space
            // inside the viewport at both top and bottom. A row above the viewport scrolls by
            // +1.0, and any other hidden row by −1.0.
            val visible = row.sizeHeight > 0 &&
                row.positionY >= view.positionY + clearance &&
                row.positionY + row.sizeHeight <= view.positionY + view.sizeHeight - clearance
            if (!visible) it.input().scroll(
                view.positionX + view.sizeWidth / 2,
                view.positionY + view.sizeHeight / 2,
                if (row.positionY < view.positionY) 1.0 else -1.0
            )
            visible
        }
            .step("press option $value") {
                val picker = it.el("#$id").`as`(Selector::class.java)
                val rows = picker.listView.children.ifEmpty {
                    picker.scrollerView.viewContainer.children
                }
                // The row is looked up again because the selector may have re-laid out its rows
                // while scrolling.
                val row = rows[picker.candidates.indexOf(value)]
                x = row.positionX + row.sizeWidth / 2
                y = row.positionY + row.sizeHeight / 2
                it.input().mouseDown(x, y, 0)
            }
            .step("release option") {
                it.input().mouseUp(x, y, 0)
            }
        // The route-add picker does not keep the chosen value.
        if (id != "tag-route-add-skill") {
            s.waitUntil("selected option $value") {
                it.el("#$id").`as`(Selector::class.java).value == value
            }
        }
    }

    /**
     * Builds a fresh editor on the given model and pack and returns its timeline shell for
     * `openScreen`.
     */
    private fun openScreen(model: ModelIndex, pack: String): AnimationEditorShellScreen {
        return AnimationEditorScreen(null, model, packId = pack)
            .createTypedTimelineShell()
    }

    /**
     * Typing `UiHit` into the search filters the tag list before the event tag's edit button is
     * pressed.
     */
    private fun selectEvent(s: ScenarioBuilder, tag: String) {
        click(s, "skill-tab-tags")
        click(s, "tag-category-input")
        click(s, "tag-input-kind-event")
        s.typeInto("#tag-search", "UiHit")
        click(s, "tag-edit-$tag")
    }

    /**
     * Stores the editor in `unpublishedOwner` before building the shell, so the later steps read
     * its `document`. Reading that field before the first call throws, because it is `lateinit`.
     */
    private fun unpublishedScreen(model: ModelIndex, pack: String, id: String): AnimationEditorShellScreen {
        return AnimationEditorScreen(null, model, packId = pack, actionId = id)
            .also { unpublishedOwner = it }
            .createTypedTimelineShell()
    }

    /**
     * The search `UiHit` also matches `event.UiHitRenamed`. The step requires both the route
     * selector and the session's skill inputs to tie the action to the renamed tag.
     */
    private fun selectRenamedEvent(s: ScenarioBuilder, renamed: String, id: String, pack: String) {
        click(s, "skill-tab-tags")
        click(s, "tag-category-input")
        click(s, "tag-input-kind-event")
        s.typeInto("#tag-search", "UiHit")
        click(s, "tag-edit-$renamed")
        reveal(s, "tag-route-0-skill")
        s.step("renamed tag keeps its skill route without runtime asset loading") {
            check(it.el("#tag-route-0-skill").`as`(Selector::class.java).value == id)
            check(TagEditorSession(pack).state.skillInputs.getValue(id).tag == renamed)
        }
    }

    /**
     * Set by a server step and read by client waits through its entity id. It is `null` whenever
     * no second player is in the level.
     */
    private var observedPlayer: ServerPlayer? = null
    private lateinit var unpublishedOwner: AnimationEditorScreen
}
