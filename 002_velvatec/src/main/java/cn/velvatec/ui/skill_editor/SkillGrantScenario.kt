/*
 * Drives a scripted in-world check of skill grants for the default/unarmed_fire/skill_1 key, using
 * a singleplayer world and a player holding a fire charge in the third hotbar slot. One builder
 * chain mixes server steps, which change inventory, presets, attributes and pack files and then
 * assert grant state, with client steps that press keys, wait frames and trigger pack reloads. The
 * locals declared in define carry state between steps: the spawned target's entity id, a captured
 * game time and a future completed by the server thread. Steps run in order, and each one relies
 * on the inventory and grant state left by the step before it.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.PlayerPresetRuntime
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.PlayerPresetStorage
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

import net.minecraft.client.KeyMapping
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import org.lwjgl.glfw.GLFW

/**
 * Registers the scenario under the ldlib2 ui_scenario registry in the spark group. Because of
 * DEV_ONLY, it is only available in development environments.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "skill_grants_review",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class SkillGrantScenario : UIScenario {
    /**
     * The scenario needs a loaded world, since every server step reads context.player() and
     * context.level(). The whole run is capped at 180 000 ms, which is three minutes.
     */
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true)
            .scenarioTimeoutMs(180_000)
    }

    override fun define(s: ScenarioBuilder) {
        // All grant, cooldown and activation calls below use this one skill key.
        val key = "default/unarmed_fire/skill_1"
        var targetId = -1
        // Set to the game time at the end of the cooldown step, so the next wait can measure 50
        // ticks from that point.
        var tick = 0L
        val concurrentReload = CompletableFuture<Unit>()

        s.server("load default preset and verify ungranted empty hand") { context ->
            check("skill-client" in Path.of("").toAbsolutePath().toString())
            check("default" in LocalPackIndex.listPackIds())
            val player = context.player()
            player.server.playerList.op(player.gameProfile)
            // Slot indices are zero-based, so 2 is the third hotbar slot. Clearing slots 0 and 2
            // leaves the selected hand empty, and an empty hand must not grant the key.
            player.inventory.selected = 2
            player.inventory.setItem(0, ItemStack.EMPTY)
            player.inventory.setItem(2, ItemStack.EMPTY)
            PlayerPresetRuntime.load(player, "default")
            check(EntityAssetPack.current(player) == "default")
            check(!SkillGrants.owns(player, key))
            // Activating an ungranted skill returns a message string instead of null. The check
            // compares against the exact text.
            check(SkillRuntime.activate(player, key) == "技能尚未授予")
        }
            .step("return to gameplay") { context -> context.mc().setScreen(null) }
            .frames(20)
        // Sets a 20 000 ms timeout on the builder before the preset-failure step is chained.
        s.timeoutMs(20_000)
            .server("failed preset restores health resources grants and bindings") { context ->
                val player = context.player()
                val packId = "default"
                val retainedPreset = PlayerPresetStorage.read(packId)
                val badTree = ResourceLocation.parse("dbe_npc:state_trees/preset_failure_probe")
                val profilePath = "files/attributes/hud_ui_probe/attributes.json"
                // Both files are read before any mutation, so the finally block can write back the
                // exact original text. The !! throws if the read returns null.
                val originals = LocalPackAccess.read(packId) { session ->
                    listOf("player_preset.json", profilePath).associateWith { path ->
                        Files.readString(session.packRoot.resolve(path))
                    }
                }!!
                try {
                    LocalPackAccess.mutate(packId) { session ->
                        val profile = JsonParser.parseString(originals.getValue(profilePath)).asJsonObject
                        profile.getAsJsonArray("attributes").add(
                            JsonParser.parseString(
                                "{\"id\":\"minecraft:health\",\"name\":\"生命\",\"kind\":\"RESOURCE\"," +
                                    "\"defaultValue\":100.0,\"minimum\":0.0,\"maximum\":100.0," +
                                    "\"recovery\":0.0,\"recoveryTicks\":20,\"displayLocations\":[]}"
                            )
                        )
                        Files.writeString(session.packRoot.resolve(profilePath), profile.toString())
                    }
                    // getOrThrow makes the step fail at once if the edited profile does not
                    // reload.
                    AttributeRuntime.reload().getOrThrow()
                    PlayerPresetRuntime.load(player, packId)
                    AttributeRuntime.restore(
                        player,
                        player.persistentData.getCompound("dbe_attribute_profile"),
                        80f
                    )
                    // A distinct stamina value of 37.0 plus a command grant give the rollback
                    // checks non-default state to compare.
                    AttributeRuntime.set(player, "dbe_npc:stamina", 37.0)
                    SkillGrants.change(player, listOf(key), "command", true)
                    val preApplyData = player.persistentData.copy()
                    val preApplyStateTrees = PlayerStateTreeBindingService.savedStateTrees(player)
                    val preApplyModel = PlayerModelBindingService.currentModelIndex(player)
                    StateTreeStorageService.withPack(packId) {
                        // Writes deliberately malformed SCXML for the probe tree into the pack's
                        // state tree storage.
                        StateTreeStorageService.writeRuntimeScxml(badTree, "<invalid")
                    }
                    // Point the preset at the broken state tree so loading fails mid-apply
                    LocalPackAccess.mutate(packId) { session ->
                        Files.writeString(
                            session.packRoot.resolve("player_preset.json"),
                            Gson().toJson(retainedPreset.copy(
                                model = "",
                                stateTrees = listOf(badTree.toString()),
                            ))
                        )
                    }
                    // runCatching turns the load's exception into a value, so the checks below can
                    // inspect it instead of ending the step.
                    val failure = runCatching { PlayerPresetRuntime.load(player, packId) }.exceptionOrNull()
                    check(failure?.message == "预设状态树加载失败") {
                        "Expected mid-apply failure, got $failure"
                    }
                    // An empty suppressed array means the rollback itself threw nothing that got
                    // attached to the primary failure.
                    check(failure.suppressed.isEmpty()) { failure.suppressed.contentToString() }
                    check(player.health == 80f && player.maxHealth == 100f)
                    check(AttributeRuntime.current(player, "dbe_npc:stamina") == 37.0)
                    // Compares the whole persistent compound, so any tag the failed load left
                    // behind, such as the attribute profile, fails this check.
                    check(player.persistentData == preApplyData) {
                        "Preset rollback changed persistent state"
                    }
                    check(SkillGrants.owns(player, key))
                    // The skill must still be owned and still have an ability spec registered
                    // under its type id.
                    check(player.abilitySystemComponent.findSpecFromLocation(SkillRuntime.typeId(key)) != null)
                    check(PlayerStateTreeBindingService.savedStateTrees(player) == preApplyStateTrees)
                    check(PlayerModelBindingService.currentModelIndex(player) == preApplyModel)
                } finally {
                    // Runs even when a check fails. Restoring the files, deleting the probe tree,
                    // reloading attributes and reloading the preset in that order returns the pack
                    // and player to the original default state.
                    LocalPackAccess.mutate(packId) { session ->
                        originals.forEach { (path, text) ->
                            Files.writeString(session.packRoot.resolve(path), text)
                        }
                    }
                    StateTreeStorageService.withPack(packId) {
                        StateTreeStorageService.deleteTreeFiles(badTree)
                    }
                    AttributeRuntime.reload().getOrThrow()
                    PlayerPresetRuntime.load(player, packId)
                }
            }
        s.server("dimension departure preserves the existing grant baseline") { context ->
            val cow = requireNotNull(EntityType.COW.create(context.level()))
            check(context.level().addFreshEntity(cow))
            SkillGrants.refresh(cow)
            check(SkillGrants.snapshot(cow).initialized)
            cow.setRemoved(Entity.RemovalReason.CHANGED_DIMENSION)
            // After a dimension-change removal, the snapshot must still report initialized, so the
            // existing grant baseline is not reset.
            check(SkillGrants.snapshot(cow).initialized)
        }
        s.server("offhand does not grant and command sources are independent") { context ->
            val player = context.player()
            // A fire charge in the offhand must not grant the key, even after tags and grants are
            // refreshed.
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack(Items.FIRE_CHARGE))
            ManagedTagRuntime.refresh(player)
            SkillGrants.refresh(player)
            check(!SkillGrants.owns(player, key))
            // Turning the command source on and then off must both add and remove ownership, since
            // no hand source exists at this point.
            SkillGrants.change(player, listOf(key), "command", true)
            check(SkillGrants.owns(player, key))
            SkillGrants.change(player, listOf(key), "command", false)
            check(!SkillGrants.owns(player, key))
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY)
            player.inventory.setItem(2, ItemStack(Items.FIRE_CHARGE))
            // Stamina is set to 100.0 before the hand grant. The key press later needs to succeed.
            AttributeRuntime.set(player, "dbe_npc:stamina", 100.0)
            ManagedTagRuntime.refresh(player)
            SkillGrants.refresh(player)
            check(SkillGrants.owns(player, key))
            // The spec handle is read, then compared after a second refresh. An equal handle shows
            // that refreshing with unchanged sources keeps the existing spec instead of
            // re-granting it.
            val handle = player.abilitySystemComponent
                .findSpecFromLocation(SkillRuntime.typeId(key))!!.handle
            SkillGrants.refresh(player)
            check(handle == player.abilitySystemComponent
                .findSpecFromLocation(SkillRuntime.typeId(key))!!.handle)
            // Zero yaw and pitch face the player along +z. The golem at z + 1.8 with yaw 180
            // therefore stands directly in front of it, facing back.
            player.yRot = 0f
            player.xRot = 0f
            player.yHeadRot = 0f
            val target = requireNotNull(EntityType.IRON_GOLEM.create(context.level()))
            target.moveTo(player.x, player.y, player.z + 1.8, 180f, 0f)
            // With no AI and no gravity, the golem stays at the placed position for the hitbox
            // check.
            target.setNoAi(true)
            target.setNoGravity(true)
            target.health = 100f
            target.addEffect(MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200))
            check(context.level().addFreshEntity(target))
            targetId = target.id
        }
            .frames(20)
        s.step("select the third hotbar slot") { context ->
            context.requirePlayer().inventory.selected = 2
        }
            .frames(10)
        s.step("dispatch mapped digit one game event") { context ->
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_1))
            NeoForge.EVENT_BUS.post(InputEvent.Key(GLFW.GLFW_KEY_1, 0, InputConstants.PRESS, 0))
        }
            .frames(2)
            .step("release digit one") { context ->
                NeoForge.EVENT_BUS.post(InputEvent.Key(GLFW.GLFW_KEY_1, 0, InputConstants.RELEASE, 0))
            }
            .waitUntil("original unarmed hitbox damages and ignites") { context ->
                val target = context.requirePlayer().level().getEntity(targetId) as? LivingEntity
                // Starting from 100, the hit must leave exactly 96, a 4-point hit, and the target
                // must be burning.
                target != null && target.health == 96f && target.isOnFire
            }
            .server("unholding revokes immediately and preserves cooldown") { context ->
                val player = context.player()
                // The digit press must not also change the selected slot from 2 to the first slot.
                check(player.inventory.selected == 2) { "技能按键不应同时切换快捷栏" }
                SkillRuntime.clearOwner(player)
                SkillRuntime.cooldown(player, key, context.level().gameTime + 40L)
                val remaining = SkillRuntime.remaining(player, key)
                check(remaining > 0L)
                // Emptying slot 2 must revoke at once. Ownership, the spec and active skills must
                // all disappear after one refresh.
                player.inventory.setItem(2, ItemStack.EMPTY)
                ManagedTagRuntime.refresh(player)
                SkillGrants.refresh(player)
                check(!SkillGrants.owns(player, key))
                check(player.abilitySystemComponent
                    .findSpecFromLocation(SkillRuntime.typeId(key)) == null)
                check(SkillRuntime.active(player).isEmpty())
                player.inventory.setItem(2, ItemStack(Items.FIRE_CHARGE))
                ManagedTagRuntime.refresh(player)
                SkillGrants.refresh(player)
                // On a failed regrant, the exception message reports the alive flag, current pack,
                // grant sources and the asset's grant rules.
                if (!SkillGrants.owns(player, key)) {
                    throw IllegalStateException(
                        "Regrant failed: alive=${player.isAlive}," +
                            " pack=${EntityAssetPack.current(player)}," +
                            " sources=${SkillGrants.snapshot(player).sources}," +
                            " rules=${SkillRuntime.assets[key]?.grants}"
                    )
                }
                // After the revoke and regrant, the remaining cooldown must equal the value
                // captured before, so the cooldown is not reset.
                check(SkillRuntime.remaining(player, key) == remaining)
                tick = context.level().gameTime
            }
            .screenshot("fire_charge_digit_one_hit")
            .waitUntil("cooldown expires") { context ->
                context.requirePlayer().level().gameTime >= tick + 50L
            }
            .server("preset replaces command grants and vanilla model preserves mounted pack") { context ->
                val player = context.player()
                // A command grant is added with an empty hand. Loading the default preset must
                // then remove it.
                SkillGrants.change(player, listOf(key), "command", true)
                player.inventory.setItem(2, ItemStack.EMPTY)
                PlayerPresetRuntime.load(player, "default")
                check(!SkillGrants.owns(player, key))
                val stateTrees = PlayerStateTreeBindingService.savedStateTrees(player)
                // Restoring the vanilla humanoid model must keep both the mounted pack and the
                // saved state trees.
                check(VanillaPlayerRestoreService.restore(player, ModelDefaultHumanoid.playerVanillaIndex))
                check(EntityAssetPack.current(player) == "default")
                check(PlayerStateTreeBindingService.savedStateTrees(player) == stateTrees)
                // Reloads the preset and re-gives the fire charge. The reload steps that follow
                // then start from a granted, hand-held state.
                PlayerPresetRuntime.load(player, "default")
                (context.level().getEntity(targetId) as? LivingEntity)?.discard()
                player.inventory.setItem(2, ItemStack(Items.FIRE_CHARGE))
            }
            .frames(20)
            .screenshot("fire_charge_preset_ready")
        s.step("begin client pack reload without clearing live ability types") {
            // onStart(true) on the ability module begins staging a client reload. The next server
            // step grants the skill while that reload is in progress.
            PackLoader.getModule("ability")!!.onStart(true)
        }
            .server("grant during pack staging remains valid") { context ->
                val player = context.player()
                player.inventory.setItem(2, ItemStack.EMPTY)
                ManagedTagRuntime.refresh(player)
                SkillGrants.refresh(player)
                check(!SkillGrants.owns(player, key))
                player.inventory.setItem(2, ItemStack(Items.FIRE_CHARGE))
                ManagedTagRuntime.refresh(player)
                SkillGrants.refresh(player)
                check(player.abilitySystemComponent
                    .findSpecFromLocation(SkillRuntime.typeId(key)) != null)
            }
            .step("publish client package reload while server ticks") {
                // Publishes the staged packages while the server keeps ticking. The next step
                // checks the grant after a 40-frame wait.
                PackLoader.reloadLocalPackages(true, "skill_grants_reload_regression")
            }
            .frames(40)
            .server("grants survive package publication and remain revocable") { context ->
                val player = context.player()
                check(SkillGrants.owns(player, key))
                check(player.abilitySystemComponent
                    .findSpecFromLocation(SkillRuntime.typeId(key)) != null)
                // Removing and re-adding the fire charge after publication shows the grant is
                // still revocable and can be granted again.
                player.inventory.setItem(2, ItemStack.EMPTY)
                ManagedTagRuntime.refresh(player)
                SkillGrants.refresh(player)
                check(!SkillGrants.owns(player, key))
                check(player.abilitySystemComponent
                    .findSpecFromLocation(SkillRuntime.typeId(key)) == null)
                player.inventory.setItem(2, ItemStack(Items.FIRE_CHARGE))
                ManagedTagRuntime.refresh(player)
                SkillGrants.refresh(player)
                check(player.abilitySystemComponent
                    .findSpecFromLocation(SkillRuntime.typeId(key)) != null)
            }
        s.step("client reload overlaps direct server package content reload") { context ->
            context.mc().singleplayerServer!!.execute {
                runCatching { PackLoader.readPackageContent(false) }
                    .onSuccess { concurrentReload.complete(Unit) }
                    .onFailure(concurrentReload::completeExceptionally)
            }
            PackLoader.reloadLocalPackages(true, "skill_grants_concurrent_reload_regression")
        }
            .waitUntil("server package reload completes") { concurrentReload.isDone }
            .server("both reload paths preserve usable granted ability") { context ->
                concurrentReload.join()
                val player = context.player()
                ManagedTagRuntime.refresh(player)
                SkillGrants.refresh(player)
                check(SkillGrants.owns(player, key))
                check(SkillRuntime.activate(player, key) == null)
            }
        // Hands the same builder to SkillCombatDeathChecks.define after every step above has been
        // declared.
        SkillCombatDeathChecks.define(s)
    }
}
