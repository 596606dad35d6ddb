/*
 * A dev-only client UI scenario makes the player jump once with a tap and then twice with the key
 * held. It checks that no `dbe_npc:jump` ability is registered, granted or active, and that the
 * animation graph's `isJumping` parameter reads 1 while airborne and 0 after landing. The steps
 * are registered on the builder in sequence. Local variables captured by their lambdas carry
 * `groundY` and the held-jump edge-detector state from one step to the next. The teardown releases
 * the jump key.
 */
package cn.velvatec.animation_graph.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.npc.DbeNpc

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    name = "jump_without_ability",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class JumpWithoutAbilityScenario : UIScenario {

    /**
     * The scenario needs a loaded world so it has a player to move, and it fails after 30 seconds
     * if any wait never completes.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "jump")
            .requiresWorld(true)
            .scenarioTimeoutMs(30_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val jumpId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "jump")
        // Set by the first server step and read by the takeoff check, so that check depends on
        // that step having run first.
        var groundY = 0.0
        var heldTakeoffs = 0
        var heldLandings = 0
        // Starts true because the earlier wait already saw the player land, so the first
        // grounded-to-air transition counts as a takeoff.
        var heldWasGrounded = true
        var heldJumpAnimated = false

        // Releasing the key here keeps a failed or timed-out run from leaving jump held down.
        s.teardown("release jump key") { ctx ->
            ctx.mc().options.keyJump.isDown = false
        }

        s.waitUntilServer("player settles on ground") { ctx -> ctx.player().onGround() }

        s.server("jump without a granted skill") { ctx ->
            val player = ctx.player()
            // Both checks confirm that no jump ability type is registered and no spec is granted,
            // so any jump that follows is plain movement.
            check(AbilityTypeManager.getAbilityType(jumpId) == null)
            check((player as AbilityHost).abilitySystemComponent.findSpecFromLocation(jumpId) == null)

            // 记录起始 y 坐标
            groundY = player.y
        }

        // 模拟按下跳跃键（不需要任何技能）
        s.step("press normal jump key") { ctx ->
            ctx.mc().options.keyJump.isDown = true
        }

        s.waitUntilServer("normal jump leaves ground") { ctx ->
            val player = ctx.player()
            // The 0.1 margin needs a real rise, not just losing ground contact. With groundY at
            // 64.0, y must go above 64.1.
            !player.onGround() && player.y > groundY + 0.1
        }

        // If the controller is null or the parameter is not a Number, the comparison is false and
        // polling continues.
        s.waitUntil("animation graph recognizes ordinary jumping") { ctx ->
            val delegate = ctx.requirePlayer() as AnimationEntityAnimatable<*>
            val controller = delegate.animController.graphAnimationController
            (controller?.getGraphParameter("isJumping") as? Number)?.toFloat() == 1f
        }

        s.step("release normal jump key") { ctx ->
            ctx.mc().options.keyJump.isDown = false
        }

        s.waitUntilServer("normal jump lands") { ctx -> ctx.player().onGround() }

        s.waitUntil("animation graph leaves jump state after landing") { ctx ->
            val delegate = ctx.requirePlayer() as AnimationEntityAnimatable<*>
            val controller = delegate.animController.graphAnimationController
            (controller?.getGraphParameter("isJumping") as? Number)?.toFloat() == 0f
        }

        // Keep the jump key held for two complete ground/air/ground cycles. The test observes them with an
        // independent edge detector on the client player's ground state.
        s.step("hold jump for two complete jumps") { ctx ->
            ctx.mc().options.keyJump.isDown = true
        }
        // An edge detector sampled on each poll. A grounded-to-air change counts a takeoff and
        // clears the animated flag. An airborne sample with `isJumping` equal to 1 sets the flag.
        // An air-to-grounded change fails the scenario unless the flag is set, then counts a
        // landing. Two full cycles give heldLandings = 2, which ends the wait.
        s.waitUntil("both held-key jumps have an airborne animation") { ctx ->
            val player = ctx.requirePlayer()
            val grounded = player.onGround()
            if (heldWasGrounded && !grounded) {
                heldTakeoffs++
                heldJumpAnimated = false
            }
            val delegate = player as AnimationEntityAnimatable<*>
            val controller = delegate.animController.graphAnimationController
            if (!grounded && (controller?.getGraphParameter("isJumping") as? Number)?.toFloat() == 1f) {
                heldJumpAnimated = true
            }
            if (!heldWasGrounded && grounded) {
                check(heldJumpAnimated) { "Held-key jump $heldTakeoffs had no jump animation" }
                heldLandings++
            }
            heldWasGrounded = grounded
            heldLandings >= 2
        }
        s.step("release held jump key") { ctx ->
            ctx.mc().options.keyJump.isDown = false
        }
        s.waitUntilServer("held jumps settle on the server") { ctx -> ctx.player().onGround() }
        s.waitUntil("held jumps leave the animation idle") { ctx ->
            val player = ctx.requirePlayer()
            val delegate = player as AnimationEntityAnimatable<*>
            val controller = delegate.animController.graphAnimationController
            (controller?.getGraphParameter("isJumping") as? Number)?.toFloat() == 0f
        }

        // An empty active-spec list means no ability of any kind ran during the jumps, not only
        // the jump one.
        s.server("jump did not create or activate a skill") { ctx ->
            val player = ctx.player()
            val asc = (player as AbilityHost).abilitySystemComponent
            // 技能不存在
            check(asc.findSpecFromLocation(jumpId) == null)
            // 没有激活中的技能
            check(asc.getActiveAbilitySpecs().isEmpty())

            // heldLandings rises by at most one per poll and the wait stops at 2, so this logs 2.
            DbeNpc.LOGGER.info(
                "[JumpWithoutAbilityTest] airborne=true landed=true animation=true heldJumps={} jumpAbility=false PASS",
                heldLandings,
            )
        }

        // 验证客户端也没有跳跃技能（正常跳跃无需技能）
        s.step("client has no automatically granted jump ability") { ctx ->
            val player = ctx.requirePlayer()
            // Ability specs are checked separately on each side, so the client gets its own
            // absence check.
            val asc = (player as AbilityHost).abilitySystemComponent
            check(asc.findSpecFromLocation(jumpId) == null)
        }
        s.screenshot("jump_without_ability_verified")
    }
}
