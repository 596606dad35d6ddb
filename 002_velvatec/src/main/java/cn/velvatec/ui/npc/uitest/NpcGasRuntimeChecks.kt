/*
 * Runs an in-game test scenario against the NPC gameplay ability system. It checks that effect
 * attribute changes stack with a vanilla modifier, that a tag shared by several sources survives
 * their cleanup, that ability grants and clears reach the client, that a client prediction is
 * rolled back by the server, and that removing the NPC clears its effects and abilities. Steps run
 * in the order chained on the ScenarioBuilder, with server checks mixed with client-side waits.
 * They share state through the captured npcId and granted locals. Teardown clears the predicted
 * handle and discards the NPC if it still exists.
 */
package cn.velvatec.ui.npc.uitest

import cn.velvatec.gas.ability.Ability
import cn.velvatec.gas.ability.AbilityHandle
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.AbilityType
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.gas.effect.AbilityAttributeId
import cn.velvatec.gas.effect.GameplayEffectModifier
import cn.velvatec.gas.effect.GameplayEffectModifierOp
import cn.velvatec.gas.effect.GameplayEffectSpec
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.registry.NpcEntities
import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagCondition
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.runtime.GameplayTagRuntimeService

import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes

object NpcGasRuntimeChecks {
    fun define(s: ScenarioBuilder) {
        // Stays -1 until the spawn step sets it. Every later step, server and client, finds the
        // NPC by this id.
        var npcId = -1
        var granted = AbilityHandle(-1)
        // The prediction step first checks that no spec exists under this handle.
        val predicted = AbilityHandle(Int.MAX_VALUE)
        val testType = AbilityType(
            provider = {
                object : Ability() {
                    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {}
                }
            }
        )

        s.step("prepare isolated GAS network fixture") {
            it.mc().setScreen(null)
            check(it.mc().singleplayerServer != null)
            // Registered in the first step so the later grant and prediction steps can build specs
            // from testType.
            AbilityTypeManager.register(ResourceLocation.parse("dbe_npc:uitest/gas_runtime"), testType)
        }.server("spawn GAS fixture and verify vanilla attribute modifiers coexist") { ctx ->
            val npc = checkNotNull(NpcEntities.BLANK_NPC.get().create(ctx.level())) as BlankNpcEntity
            npc.moveTo(ctx.player().x + 2, ctx.player().y, ctx.player().z, 0f, 0f)
            npc.isNoAi = true
            check(ctx.level().addFreshEntity(npc))
            npcId = npc.id
            val attribute = checkNotNull(npc.getAttribute(Attributes.ATTACK_DAMAGE))
            val vanillaId = ResourceLocation.parse("dbe_npc:gas_audit")
            // Worked numbers: base 100 plus effects of 10 and 20 gives baseValue 130, and the
            // transient +10 gives value 140. Removing A gives 120/130, and removing B gives
            // 100/110. So effect modifiers are written into baseValue, while the vanilla modifier
            // only shows in value.
            attribute.baseValue = 100.0
            attribute.addTransientModifier(
                AttributeModifier(vanillaId, 10.0, AttributeModifier.Operation.ADD_VALUE)
            )
            val asc = npc.abilitySystemComponent
            val effectA = asc.applyGameplayEffect(effect("a", 10.0))
            val effectB = asc.applyGameplayEffect(effect("b", 20.0))
            check(attribute.baseValue == 130.0 && attribute.value == 140.0)
            asc.removeGameplayEffect(effectA)
            check(attribute.baseValue == 120.0 && attribute.value == 130.0)
            asc.removeGameplayEffect(effectB)
            check(attribute.baseValue == 100.0 && attribute.value == 110.0)
            // Drops the vanilla modifier so the attribute returns to base 100 for the later steps.
            attribute.removeModifier(vanillaId)
        }.server("shared tags survive skill and buff cleanup without losing state-tree ownership") { ctx ->
            val npc = ctx.level().getEntity(npcId)!!
            val asc = npc.abilitySystemComponent
            val shared = GameplayTagRuntimeRegistry.container(npc)
            val tag = GameplayTag("test.tag_migration.active")
            GameplayTagRegistry.register(tag.path)
            // The tag gets three holders: this runtime-service source, the effect's granted tags
            // and the skill's dynamic tags.
            check(GameplayTagRuntimeService.add(npc, tag.path, "tag_migration"))
            check(asc.hasTag(tag))
            val effect = asc.applyGameplayEffect(GameplayEffectSpec("tag_migration", -1, grantedTags = setOf(tag)))
            val skill = AbilitySpec(AbilityType(provider = {
                object : Ability() {
                    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
                        spec.dynamicTags.add(tag)
                    }
                }
            }))
            skill.initialize(asc, AbilityHandle(-100))
            check(skill.tryActivate(ActivationContext.Empty))
            // This check expects a condition on the parent path "test.tag_migration" to match the
            // child tag while it is held.
            check(GameplayTagCondition(all = setOf("test.tag_migration")).matches(shared))
            skill.cancelAll()
            asc.removeGameplayEffect(effect)
            check(shared.sources(tag.path) == setOf("state_tree:tag_migration"))
            GameplayTagRuntimeService.remove(npc, tag.path, "tag_migration")
            // Once the last source is removed, the ability component no longer reports the tag.
            check(!asc.hasTag(tag))
        }.waitUntil("GAS fixture tracked by client") {
            // Client-side lookups by npcId return null until the entity is tracked, so the network
            // steps wait here.
            it.level()?.getEntity(npcId) is BlankNpcEntity
        }.server("grant networked ability") { ctx ->
            val asc = ctx.level().getEntity(npcId)!!.abilitySystemComponent
            val spec = AbilitySpec(testType)
            asc.giveAbility(spec)
            // The handle is assigned by giveAbility, so it is read back from the spec for the
            // client checks.
            granted = spec.handle
        }.waitUntil("client received granted ability") {
            it.level()?.getEntity(npcId)?.abilitySystemComponent?.findSpecFromHandle(granted) != null
        }.server("clear networked ability") {
            it.level().getEntity(npcId)!!.abilitySystemComponent.clearAbility(granted)
        }.waitUntil("client received authoritative clear") {
            it.level()?.getEntity(npcId)?.abilitySystemComponent?.findSpecFromHandle(granted) == null
        }.step("predict an ability absent on the server") { ctx ->
            val asc = ctx.requirePlayer().abilitySystemComponent
            check(asc.findSpecFromHandle(predicted) == null)
            val spec = AbilitySpec(testType)
            // The spec is built and inserted locally through the replication entry point, so only
            // the client knows it.
            spec.initialize(asc, predicted)
            asc.onRepGiveAbility(spec)
            // Local activation succeeds at first. Because the server has no such ability, the next
            // wait expects the spec to end up inactive.
            check(asc.tryActivateAbilityLocal(predicted, ActivationContext.Empty))
            check(spec.isActive)
        }.waitUntil("server rejection rolls back the predicted execution") {
            it.requirePlayer().abilitySystemComponent.findSpecFromHandle(predicted)?.isActive == false
        }.server("entity departure disposes ability effects") { ctx ->
            val npc = ctx.level().getEntity(npcId)!!
            val asc = npc.abilitySystemComponent
            asc.applyGameplayEffect(GameplayEffectSpec(
                "leave",
                -1,
                modifiers = listOf(
                    GameplayEffectModifier(
                        AbilityAttributeId.ATTACK_DAMAGE,
                        GameplayEffectModifierOp.ADD,
                        10.0
                    )
                )
            ))
            // The asc reference is kept so its state can be checked after the entity is discarded.
            npc.discard()
            check(asc.activeGameplayEffects().isEmpty())
            check(asc.getAllAbilitySpecs().isEmpty())
            DbeNpc.LOGGER.info(
                "[GasRuntimeTest] attributes=true tags=true grantClearSync=true predictionRollback=true dispose=true PASS"
            )
        }.teardown("remove predicted test ability") {
            // No server clear is ever sent for the predicted handle, so the client removes it
            // itself.
            it.requirePlayer().abilitySystemComponent.onRepClearAbility(predicted)
        }.teardownServer("remove GAS fixture") {
            // A safe call is used because the departure step may already have discarded the NPC.
            it.level().getEntity(npcId)?.discard()
        }
    }

    /**
     * Builds an effect that adds value to attack damage under the given id. It is used for the
     * stacking check.
     */
    private fun effect(id: String, value: Double): GameplayEffectSpec =
        GameplayEffectSpec(
            id,
            -1,
            modifiers = listOf(
                GameplayEffectModifier(
                    AbilityAttributeId.ATTACK_DAMAGE,
                    GameplayEffectModifierOp.ADD,
                    value
                )
            )
        )
}
