/*
 * Loads skill assets from local packs, registers each as a per-actor ability type, and routes
 * input tags to granted skills on the server. reload builds a fresh map keyed "pack/id", swaps the
 * ability registry, then publishes the map in assets. That map feeds candidates, input and
 * activate. input picks enabled skills whose resolved tag, model and grant match, then calls
 * activate on each until one starts. activate runs its checks in a fixed order and turns any
 * thrown message into the returned failure reason. Cooldowns live in a weak per-entity map; the
 * server-stop and entity-leave handlers clear it.
 */
package cn.velvatec.gas.runtime

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.action.trigger.input.ActionInputRoutingResult
import cn.velvatec.action.trigger.route.actionModelMatchesController
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.gas.ability.AbilityInstancingPolicy
import cn.velvatec.gas.ability.AbilityType
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.gas.ability.EventActivationContext
import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.skillGrantLayers
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.debug.ActionStutterTrace
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import com.mojang.logging.LogUtils
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import org.slf4j.Logger
import java.util.HexFormat
import java.util.WeakHashMap

/** 技能运行时：加载技能资源、处理输入触发、冷却与取消。 */
object SkillRuntime {
    /** 技能资源索引；读者防撕裂要求替换时保持同一快照语義。 */
    @Volatile
    var assets: Map<String, SkillAsset> = emptyMap()
        /**
         * Only reload and the stop handler write this, and each assigns a whole new map rather
         * than mutating the old one.
         */
        private set
    /**
     * Keyed weakly by entity; the inner map goes from skill key to the game time at which that
     * cooldown ends.
     */
    private val cooldowns = WeakHashMap<LivingEntity, MutableMap<String, Long>>()
    private val logger: Logger = LogUtils.getLogger()
    /** 符合该模式的 key 直接作为路径，含空格或中文等字节一律按 UTF-8 十六进制生成 ID。 */
    private val plainTypeKey = Regex("[a-z0-9_./-]+")

    /** 重新扫描各独立 Pack，并把技能能力注册为 GAS 类型。 */
    fun reload(packAbilities: Map<ResourceLocation, AbilityType<*>>? = null) = ActionStutterTrace.measure("skill_runtime_reload", Thread.currentThread().name) {
        // Tags are refreshed from the same packs before any skill is read.
        GameplayTagRegistry.reloadFromLocalPacks()
        // Insertion order follows sorted pack ids, then each storage's id order.
        val next = LinkedHashMap<String, SkillAsset>()
        // Each skill is stored under "pack/id" with grant layers derived from its pack's groups. A
        // null read is skipped silently. A thrown error skips only that skill and leaves the other
        // skills loading.
        LocalPackIndex.listPackIds().sorted().forEach { pack -> val storage = SkillAssetStorage(pack); storage.migrateActionBehavior(); val groups = storage.groupAssets(false); storage.ids(false).forEach { id -> try { storage.read(id)?.let { next["$pack/$id"] = it.copy(grantLayers = skillGrantLayers(it, groups)) } } catch (failure: Exception) { logger.error("技能 {}/{} 加载失败，已跳过该技能；原文件保留，修正后重新加载即可恢复：{}", pack, id, failure.message, failure) } } }
        // Old dbe_npc skill/ and skill_utf8/ types are filtered out first, so skills deleted from
        // packs do not stay registered. The provider looks up assets[key] each time it
        // instantiates and falls back to the definition captured here. assets is assigned only
        // after replaceAll. For example, key "core/slash" maps to dbe_npc:skill/core/slash.
        AbilityTypeManager.withRegistry { val types = (packAbilities ?: AbilityTypeManager.allAbilityTypes.filterKeys { !(it.namespace == "dbe_npc" && (it.path.startsWith("skill/") || it.path.startsWith("skill_utf8/"))) }).toMutableMap(); next.forEach { (key, definition) -> types[typeId(key)] = AbilityType(AbilityInstancingPolicy.INSTANCED_PER_ACTOR, provider = { ConfiguredSkillAbility(key, assets[key] ?: definition) }) }; AbilityTypeManager.replaceAll(types); assets = next }
    }

    @SubscribeEvent fun start(event: ServerStartedEvent) = reload()
    /**
     * Clears cooldowns, skill effects and the asset map; the trailing let {} only makes the
     * handler return Unit.
     */
    @SubscribeEvent fun stop(event: ServerStoppedEvent) = cooldowns.clear().also { SkillEffects.clear(); assets = emptyMap() }.let {}
    /**
     * Cooldowns survive a dimension change but are dropped for any other removal. Effects are
     * closed either way, and non-living entities are ignored.
     */
    @SubscribeEvent fun leave(event: EntityLeaveLevelEvent) = (event.entity as? LivingEntity)?.let { if (it.removalReason != Entity.RemovalReason.CHANGED_DIMENSION) cooldowns.remove(it); SkillEffects.closeOwner(it) } ?: Unit

    /** 将技能 key 映射为能力类型 ID。 */
    fun typeId(key: String) = ResourceLocation.fromNamespaceAndPath("dbe_npc", if (plainTypeKey.matches(key)) "skill/$key" else "skill_utf8/${HexFormat.of().formatHex(key.toByteArray())}")
    /** 判断当前模型是否存在已授予的输入绑定；不启动技能。 */
    fun hasInput(owner: Entity, tag: String) = owner is LivingEntity && candidates(tag).any { (key, asset) -> matchesModel(owner, asset.model) && SkillGrants.owns(owner, key) }

    /** 筛选启用且输入标签匹配的技能；按创建时间倒序、再按 key 排序，保证结果稳定。 */
    internal fun candidates(tag: String): List<Map.Entry<String, SkillAsset>> = assets.filter { (_,a) -> a.enabled && a.inputTag.isNotBlank() && GameplayTagRegistry.resolve(a.inputTag) == tag }
        .entries.sortedWith(compareByDescending<Map.Entry<String, SkillAsset>> { it.value.createdAt }.thenBy { it.key })

    /** 取消所有运行中的技能实例并关闭其效果。 */
    fun clearOwner(owner: LivingEntity) { active(owner).toList().forEach(ConfiguredSkillAbility::cancel); SkillEffects.closeOwner(owner, true) }

    /** 解析实体当前的动作模型；先取实体自身模型，再回退到同端的动画图控制器。 */
    fun model(owner: Entity) = (owner as? AnimationEntityAnimatable<*>)?.modelController?.model?.index?.let { ModelDefaultHumanoid.animationModel(it).let { model -> ActionModelBinding(model.location.toString(), model.type) } }
        ?: GraphAnimationControllerRegistry.all.firstOrNull { it.animatable.animatable === owner && it.isServerRuntime() == !owner.level().isClientSide }?.animatable?.modelController?.model?.index?.let { ModelDefaultHumanoid.animationModel(it).let { model -> ActionModelBinding(model.location.toString(), model.type) } }

    /** 查询剩余冷却 tick 数。 */
    fun remaining(owner: LivingEntity, key: String): Long { return ((cooldowns[owner]?.get(key) ?: return 0L) - owner.level().gameTime).coerceAtLeast(0L) }
    /** 查询技能是否正在运行。 */
    fun isActive(owner: LivingEntity, key: String) = owner.abilitySystemComponent.findSpecFromLocation(typeId(key))?.isActive == true
    /** 取消正在运行的技能。 */
    fun cancel(owner: LivingEntity, key: String) { check(!owner.level().isClientSide); owner.abilitySystemComponent.findSpecFromLocation(typeId(key))?.let { owner.abilitySystemComponent.cancelAbility(it.handle) } }
    /**
     * Long.MIN_VALUE means no cooldown and records nothing. Example: with until 1200 and game time
     * 1100, remaining gives 100; at 1300 it gives 0 because of coerceAtLeast.
     */
    internal fun cooldown(owner: LivingEntity, key: String, until: Long) { if (until != Long.MIN_VALUE) cooldowns.getOrPut(owner) { LinkedHashMap() }[key] = until }
    /** 将输入标签路由到当前模型已授予的技能，依次尝试启动，首个成功即消费输入。 */
    @JvmOverloads fun input(owner: Entity, tag: String, context: ActivationContext = ActivationContext.Empty): ActionInputRoutingResult? {
        // Keeps the candidates order: newest createdAt first, then key.
        val activatable = candidates(tag).filter { (key, asset) -> owner is LivingEntity && matchesModel(owner, asset.model) && SkillGrants.owns(owner, key) }
        // null means no granted skill claims this tag, which is distinct from a REJECTED result.
        if (activatable.isEmpty()) return null
        // A client that matched a skill is rejected here, because activate only runs on the
        // server.
        if (owner.level().isClientSide || owner !is LivingEntity) return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, "技能等待服务端")
        // Overwritten by each failed activation, so it ends up holding the last skill's reason.
        var failure = "没有匹配当前模型的技能"
        // Example: if the first candidate is cooling down and the second starts, the result is
        // WINDOW_CONSUMED and no message is sent.
        activatable.forEach { (key, asset) ->
            if (matchesModel(owner, asset.model)) { val result = activate(owner, key, context) ?: return ActionInputRoutingResult(ActionInputRoutingDecision.WINDOW_CONSUMED, "技能已启动：${asset.name}"); failure = result }
        }
        // The player sees the reason only for non-event activations, and never for the
        // already-running case.
        if (context !is EventActivationContext && failure != "技能正在执行") owner.sendSystemMessage(Component.literal(failure))
        return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, failure)
    }

    /** 校验并启动技能；成功返回 null，失败返回原因。 */
    @JvmOverloads fun activate(owner: LivingEntity, key: String, context: ActivationContext = ActivationContext.Empty) = runCatching {
        // The pack id is the key's text before the first '/'. The asset and its references are
        // revalidated on every activation.
        check(!owner.level().isClientSide); val asset = assets[key] ?: throw IllegalArgumentException("技能不存在"); asset.validateInPack(key.substringBefore('/')); SkillAssetStorage(key.substringBefore('/')).validateReferences(asset)
        // The cooldown check comes before any grant check.
        if (remaining(owner, key) != 0L) throw IllegalArgumentException("技能冷却中")
        // A missing grant and a missing spec both report the same not-granted reason.
        val asc = owner.abilitySystemComponent; if (!SkillGrants.owns(owner, key)) throw IllegalArgumentException("技能尚未授予")
        // pay = true makes preflight check costs as well.
        val spec = asc.findSpecFromLocation(typeId(key)) ?: throw IllegalArgumentException("技能尚未授予"); if (spec.isActive) throw IllegalArgumentException("技能正在执行"); preflight(owner, asset, true)
        if (!asc.tryActivateAbility(spec.handle, context)) throw IllegalArgumentException("技能启动失败")
        // null signals success to input. runCatching turns every exception thrown above into its
        // message.
        logger.info("[Skill] start owner={} skill={} cooldown={}", owner.uuid, key, asset.cooldownSeconds); null
    }.getOrElse { it.message }
    /**
     * Gathers running instances across all specs and keeps only skill abilities.
     */
    internal fun active(owner: LivingEntity) = owner.abilitySystemComponent.getActiveAbilitySpecs().values.flatMap { it.activeAbilities }.filterIsInstance<ConfiguredSkillAbility>()
    /**
     * Rebuilds the index text "[type]id" from the resolved model; an entity with no model never
     * matches.
     */
    internal fun matchesModel(owner: Entity, binding: ActionModelBinding) = model(owner)?.let { actionModelMatchesController(binding, ModelIndex.parse("[${it.modelType}]${it.modelId}")) } ?: false
    /**
     * Throws IllegalArgumentException on the first failing check. Callers such as activate turn
     * that into a reason.
     */
    internal fun preflight(owner: LivingEntity, asset: SkillAsset, pay: Boolean, self: ConfiguredSkillAbility? = null) {
        // Death or a disabled skill is checked before the model match.
        if (!owner.isAlive || !asset.enabled) throw IllegalArgumentException("角色死亡或技能未启用"); if (!matchesModel(owner, asset.model)) throw IllegalArgumentException("技能与角色模型不匹配")
        // Costs are only compared here, not deducted. Example: current 5 against amount 8 throws
        // the insufficient-resource error naming that attribute.
        if (pay) asset.costs.forEach { if (!(AttributeRuntime.current(owner,it.attribute)>=it.amount)) throw IllegalArgumentException("资源不足：${it.attribute}") }
        // Any effect whose validation throws blocks the whole skill.
        asset.effects.forEach { SkillEffects.validate(owner, asset, it) }
    }
}
