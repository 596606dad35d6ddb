/*
 * Runs `spark` console commands against live entities and checks each result and its effect on the
 * target. `ability activate`, `list` and `cancel` act on an ability granted to a pig's ability
 * system component. `gettag` prints a target's runtime gameplay tags in sorted order. `ik set` and
 * `ik clear` change the IK debug overrides on a player's animation controller, while a pig is
 * refused. Output carries translation keys rather than translated text, so the tests match on
 * keys.
 */
package cn.velvatec.tools.command

import cn.velvatec.Launched
import cn.velvatec.gas.ability.Ability
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.AbilityType
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.runtime.GameplayTagRuntimeService
import com.mojang.authlib.GameProfile
import net.minecraft.commands.CommandSourceStack
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.loading.StandInLauncher
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.UUID

/** The `spark` subcommands typed at the server console: ability, gettag and ik. */
class SparkConsoleCommandsTest {
    /**
     * Touches `Launched.commands` first, then adds a fresh pig to the overworld. Each test starts
     * from such a pig.
     */
    private fun spawnPig(): Pig {
        Launched.commands
        val level = ServerLifecycleHooks.getCurrentServer().overworld()
        return Pig(EntityType.PIG, level).also { assertTrue(level.addFreshEntity(it)) }
    }

    @Test
    fun abilityCommandListsActivatesAndCancelsAGrantedAbility() {
        val pig = spawnPig()
        val id = ResourceLocation.parse("dbe_npc:check_command_probe")
        // The ability's `activate` does nothing, so the test sees only the active flag that the
        // commands change.
        AbilityTypeManager.register(id, AbilityType(provider = {
            object : Ability() {
                override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {}
            }
        }))
        // Before the ability is granted, `activate` returns 0 and names the missing ability.
        val (none, noneOut) = Launched.console("/spark ability activate ${pig.uuid} $id")
        assertEquals(0, none, noneOut)
        assertTrue(noneOut.contains("ability not granted: $id"), noneOut)

        pig.abilitySystemComponent.giveAbility(AbilitySpec(AbilityTypeManager.getAbilityType(id)!!))
        val (activated, out) = Launched.console("/spark ability activate ${pig.uuid} $id")
        assertEquals(1, activated, out)
        assertTrue(pig.abilitySystemComponent.findSpecFromLocation(id)!!.isActive)
        // `list` marks a running ability with "(active)".
        val (listed, list) = Launched.console("/spark ability list ${pig.uuid}")
        assertEquals(1, listed, list)
        assertTrue(list.contains("$id (active)"), list)

        assertEquals(1, Launched.console("/spark ability cancel ${pig.uuid} $id").first)
        assertFalse(pig.abilitySystemComponent.findSpecFromLocation(id)!!.isActive)
    }

    @Test
    fun getTagCommandListsTheTargetsRuntimeTagsSorted() {
        val pig = spawnPig()
        // The tags are added as zeta, then alpha, with "check" as the source argument.
        listOf("check.cmd.zeta", "check.cmd.alpha").forEach {
            GameplayTagRegistry.register(it)
            assertTrue(GameplayTagRuntimeService.add(pig, it, "check"))
        }
        val (count, out) = Launched.console("/spark gettag ${pig.uuid}")
        // `gettag` returns the tag count, 2 here, and prints the tags sorted, alpha before zeta.
        assertEquals(2, count, out)
        assertTrue(out.contains("check.cmd.alpha, check.cmd.zeta"), out)

        // A UUID with no entity returns 0, and the output carries the entity-not-found translation
        // key.
        val (missing, missingOut) = Launched.console("/spark gettag ${UUID.randomUUID()}")
        assertEquals(0, missing)
        assertTrue(missingOut.contains("argument.entity.notfound.entity"), missingOut)
    }

    @Test
    fun ikCommandPinsAndClearsNodesOnAnAnimatedTargetAndRefusesOthers() {
        val pig = spawnPig()
        // A pig is not accepted as an ik target, so `set` returns 0 with the unsupported_target
        // key.
        val (refused, refusedOut) = Launched.console("/spark ik set ${pig.uuid} left_foot 1 2 3")
        assertEquals(0, refused)
        assertTrue(refusedOut.contains("command.dbe.debug.error.unsupported_target"), refusedOut)

        val level = ServerLifecycleHooks.getCurrentServer().overworld()
        // This player is never added to the level. The `@s` below reaches it through the command
        // source's entity.
        val player = ServerPlayer(ServerLifecycleHooks.getCurrentServer(), level, GameProfile(UUID.randomUUID(), "check_ik"), ClientInformation.createDefault())
        val out = ByteArrayOutputStream()
        // The source prints its feedback into `out`, which the first asserts show when they fail.
        val source = CommandSourceStack("check_ik", 4, PrintStream(out, true)).withEntity(player)
        fun run(line: String) = StandInLauncher.dispatch(Launched.commands, line, source)
        val controller = player.animController

        // The coordinates 1 2.5 -3 become Vec3(1.0, 2.5, -3.0), as the check below shows.
        assertEquals(1, run("/spark ik set @s left_foot 1 2.5 -3"), out.toString())
        assertEquals(1, run("/spark ik set @s right_foot 0 0 0"), out.toString())
        assertEquals(Vec3(1.0, 2.5, -3.0), controller.getIKDebugOverride("left_foot"))
        // Clearing one node leaves the right_foot override, so an override remains. A `clear` with
        // no node then removes all of them.
        assertEquals(1, run("/spark ik clear @s left_foot"))
        assertNull(controller.getIKDebugOverride("left_foot"))
        assertTrue(controller.hasAnyIKDebugOverride())
        assertEquals(1, run("/spark ik clear @s"))
        assertFalse(controller.hasAnyIKDebugOverride())
    }
}
