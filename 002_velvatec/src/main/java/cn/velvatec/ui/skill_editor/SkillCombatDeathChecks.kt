/*
 * Defines a client test scenario that kills a prepared NPC with two melee skills and checks that
 * each death event ran on the server thread. A listener records, per entity id, the thread that
 * handled each server-side LivingDeathEvent; it is registered in the first server step and
 * unregistered in the last step and again in teardown. For each skill the steps run in order: arm
 * the player and spawn a nearly dead target, activate the skill, wait for the death record, then
 * check the thread, release the lock and discard the entity.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.camera.PlayerTargetLockControl
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.pack.PlayerPresetRuntime
import cn.velvatec.tags.runtime.ManagedTagRuntime

import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent

object SkillCombatDeathChecks {
    fun define(s: ScenarioBuilder) {
        // Holds the current target NPC's id; it is -1 until the first spawn and is overwritten for
        // each skill, so each wait checks the newest entity.
        var targetId = -1
        // A concurrent map, because the listener may run off the server thread and then stores
        // that thread's name instead of "server".
        val deathThreads = ConcurrentHashMap<Int, String>()
        val listener = Consumer<LivingDeathEvent> { event ->
            if (!event.entity.level().isClientSide) {
                val server = event.entity.server!!
                deathThreads[event.entity.id] = if (server.isSameThread) "server" else Thread.currentThread().name
            }
        }
        s.teardown("unregister combat death observer") { NeoForge.EVENT_BUS.unregister(listener) }
        // Fails unless the working directory path contains skill-client, then ops the player and
        // loads the default preset before registering the listener.
        s.server("prepare real NPC death regression") { check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            it.player().server.playerList.op(it.player().gameProfile)
            PlayerPresetRuntime.load(it.player(), "default"); NeoForge.EVENT_BUS.addListener(listener) }
            .step("return to combat") { it.mc().setScreen(null) }.frames(20)
        listOf("hammer/combo_hammer" to "dbe_npc:iron_warhammer", "sword/combo_sword" to "minecraft:iron_sword").forEach { (skill, item) ->
            s.server("prepare lethal $skill against authored zombie") { c ->
                val player = c.player(); SkillRuntime.clearOwner(player); player.inventory.selected = 2
                player.inventory.setItem(2, ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item))))
                ManagedTagRuntime.refresh(player); SkillGrants.refresh(player)
                player.yRot = 0f; player.xRot = 0f; player.yHeadRot = 0f
                val npc = NpcLocalFileService.createTemplateEntity(player, "僵尸_copy", "default").npc
                // With AI and gravity off and health at 0.1, the zombie stays 1.8 blocks in front
                // of the player, who faces yaw 0, so one hit kills it.
                npc.moveTo(player.x, player.y, player.z + 1.8, 180f, 0f); npc.isNoAi = true; npc.isNoGravity = true; npc.health = 0.1f
                check(c.level().addFreshEntity(npc)); targetId = npc.id; PlayerTargetLockControl.lockNearest(player, 5.0) }.frames(20)
                .server("release lethal $skill") { val player = it.player(); val result = SkillRuntime.activate(player, "default/$skill"); check(result == null) }
                .waitUntil("authored zombie death is observed") { deathThreads.containsKey(targetId) }
                .server("death settlement and unlock complete on server for $skill") { c -> check(deathThreads[targetId] == "server") { "Death ran on ${deathThreads[targetId]}" }
                    PlayerTargetLockControl.unlock(c.player()); check(!PlayerTargetLockControl.hasActiveLock(c.player()))
                    SkillRuntime.clearOwner(c.player()); (c.level().getEntity(targetId) as? LivingEntity)?.discard() }
        }
        s.server("restore vanilla model after lethal attacks") { c -> NeoForge.EVENT_BUS.unregister(listener)
            check(VanillaPlayerRestoreService.restore(c.player(), ModelDefaultHumanoid.playerVanillaIndex)) }.frames(20)
    }
}
