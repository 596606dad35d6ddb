/*
 * Keeps, for each living entity, the set of sources that grant each skill key, and makes the
 * entity's ability system component match it. The state is cached weakly per entity and loaded
 * once from the entity's persistent data as JSON. Public mutators change the state and then call
 * synchronize. refresh runs on every entity tick and on respawn: it prunes stale sources,
 * re-evaluates each enabled skill's grant layers against the entity's gameplay tags, and then
 * synchronizes. synchronize gives or removes abilities and writes the sources map back to
 * persistent data.
 */
package cn.velvatec.gas.runtime

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.AbilityType
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.SkillGrantTrigger
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.runtime.ManagedTagRuntime
import com.google.gson.Gson
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import java.util.WeakHashMap

object SkillGrants {
    private const val DATA = "dbe_skill_grants"
    /**
     * Weak keys let an entry be dropped once nothing else references the entity; stopped also
     * empties the map.
     */
    private val owners = WeakHashMap<LivingEntity, SkillGrantState>()
    private val gson = Gson()

    private fun state(owner: LivingEntity) = owners.getOrPut(owner) {
        SkillGrantState().also { state ->
            val raw = owner.persistentData.getString(DATA)
            // An unreadable payload, such as bad JSON, a non-array value or a non-string entry,
            // clears whatever was already granted, so the state starts empty rather than
            // half-loaded. For example, {"p/a":["cmd"]} grants key p/a from source cmd.
            if (raw.isNotEmpty()) {
                runCatching {
                    val root = JsonParser.parseString(raw).asJsonObject
                    for ((key, value) in root.entrySet()) {
                        value.asJsonArray.forEach { state.grant(key, it.asString) }
                    }
                }.onFailure { state.sources.clear() }
            }
        }
    }

    /** 查询是否拥有技能，不触发同步。 */
    fun owns(owner: LivingEntity, key: String): Boolean =
        if (owner.level().isClientSide) owner.abilitySystemComponent.findSpecFromLocation(SkillRuntime.typeId(key)) != null
        else state(owner).owns(key)

    /** 将明确技能 key 或分组展开为存在的技能 key。`/` 结尾表示分组。 */
    fun targets(pack: String, id: String): List<String> {
        // For pack p and id fire/, group is p/fire and the match includes p/fire and every
        // p/fire/... key; id fire matches only p/fire. An empty result throws
        // IllegalArgumentException.
        val group = "$pack/${id.removeSuffix("/")}"
        return SkillRuntime.assets.keys.filter { it == group || (id.endsWith('/') && it.startsWith("$group/")) }
            .also { require(it.isNotEmpty()) { "技能或分组不存在：$id" } }
    }

    /** 授予或移除 source 对一组 key 的拥有关系，并同步一次。 */
    fun change(owner: LivingEntity, keys: List<String>, source: String, grant: Boolean) {
        // Mutation is server-only; the client side answers owns from ability specs instead.
        check(!owner.level().isClientSide)
        require(source.isNotBlank())
        // Every key is validated before any grant is applied, so one disabled key leaves the state
        // unchanged; removal skips this check so stale keys can still be removed.
        if (grant) keys.forEach { key ->
            require(SkillRuntime.assets[key]?.enabled == true) { "技能未启用：$key" }
        }
        state(owner).let { state ->
            keys.forEach { if (grant) state.grant(it, source) else state.remove(it, source) }
            synchronize(owner, state)
        }
    }

    fun removeSource(owner: LivingEntity, source: String) {
        state(owner).let { it.removeSource(source); synchronize(owner, it) }
    }

    /** 清除本框架保存的所有技能拥有关系。 */
    fun clear(owner: LivingEntity) {
        // With sources emptied, the desired set in synchronize is empty, so its first pass cancels
        // and clears every dbe_npc skill spec.
        state(owner).let { state ->
            state.sources.clear()
            state.retainSkills(emptySet())
            state.resetBaseline()
            synchronize(owner, state)
        }
    }

    fun snapshot(owner: LivingEntity): SkillGrantState = state(owner).copy()

    fun restore(owner: LivingEntity, snapshot: SkillGrantState) {
        val copy = snapshot.copy()
        owners[owner] = copy
        synchronize(owner, copy)
    }

    /**
     * Reads assets and ability types inside one withRegistry call; refresh passes the pair on so
     * synchronize does not read it a second time.
     */
    private fun registrySnapshot(): Pair<Map<String, SkillAsset>, Map<ResourceLocation, AbilityType<*>>> =
        AbilityTypeManager.withRegistry { SkillRuntime.assets to AbilityTypeManager.getAllAbilityTypes() }

    fun refresh(owner: LivingEntity, event: SkillGrantTrigger? = null) {
        if (owner.level().isClientSide || !owner.isAlive) return
        val snapshot = registrySnapshot()
        val (assets, _) = snapshot
        val state = state(owner)
        // The first refresh after the state is created evaluates with INITIALIZE when no trigger
        // is given.
        val firstInitialization = !state.initialized
        state.initialized = true
        // An explicit trigger resets the baseline and refreshes managed tags before any condition
        // is matched.
        if (event != null) {
            state.resetBaseline(); ManagedTagRuntime.refresh(owner)
        }
        // Iterates over a copy of the keys because entries are removed from sources inside the
        // loop.
        for (key in state.sources.keys.toList()) {
            val asset = assets[key]
            // Sources for missing or disabled assets are dropped. On kept keys, every rule: source
            // except rule:hierarchy is stripped, and updateHierarchy then evaluates the layers
            // again.
            if (asset == null || !asset.enabled) state.sources.remove(key)
            else state.sources[key]?.removeIf(SkillGrants::isRuleSource)
        }
        val tags = GameplayTagRuntimeRegistry.container(owner)
        val rules = assets.filterValues(SkillAsset::enabled)
        state.retainSkills(rules.keys)
        for ((skill, asset) in rules) {
            // A skill with no grantLayers is treated as a single layer made of its grants.
            val layers = asset.grantLayers.ifEmpty { listOf(asset.grants) }
            val activeEvent = event ?: if (firstInitialization) SkillGrantTrigger.INITIALIZE else null
            state.updateHierarchy(skill, layers, activeEvent) { it.condition.matches(tags) }
        }
        synchronize(owner, state, snapshot)
    }

    private fun synchronize(
        owner: LivingEntity,
        state: SkillGrantState,
        registrySnapshot: Pair<Map<String, SkillAsset>, Map<ResourceLocation, AbilityType<*>>> = registrySnapshot()
    ) {
        val (assets, registry) = registrySnapshot
        val asc = owner.abilitySystemComponent
        val desired = state.sources.keys.filter { state.owns(it) && assets[it]?.enabled == true }
            .mapTo(HashSet(), SkillRuntime::typeId)
        asc.getAllAbilitySpecs().values.filter { spec ->
            val id = AbilityTypeManager.getKey(spec.abilityType)
            // Only dbe_npc abilities under skill/ or skill_utf8/ are touched; other abilities are
            // never removed here.
            id != null && id.namespace == "dbe_npc" && (id.path.startsWith("skill/") || id.path.startsWith("skill_utf8/")) && id !in desired
        }.forEach { asc.cancelAbility(it.handle); asc.clearAbility(it.handle) }
        for ((key, asset) in assets) {
            val type = SkillRuntime.typeId(key)
            val spec = asc.findSpecFromLocation(type)
            if (state.owns(key) && asset.enabled) {
                // Throws if an owned, enabled key has no registered ability type.
                if (spec == null) asc.giveAbility(AbilitySpec(requireNotNull(registry[SkillRuntime.typeId(key)])))
            } else if (spec != null) {
                asc.cancelAbility(spec.handle)
                asc.clearAbility(spec.handle)
            }
        }
        val raw = gson.toJson(state.sources)
        // Writing only when the JSON differs avoids rewriting the data on every tick.
        if (owner.persistentData.getString(DATA) != raw) owner.persistentData.putString(DATA, raw)
    }

    /**
     * LOWEST priority lets other tick handlers run first; every living entity is refreshed on each
     * tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun tick(event: EntityTickEvent.Post) = (event.entity as? LivingEntity)?.let { refresh(it) } ?: Unit

    @SubscribeEvent
    fun death(event: LivingDeathEvent) {
        if (!event.entity.level().isClientSide) SkillRuntime.clearOwner(event.entity)
    }

    @SubscribeEvent fun clone(event: PlayerEvent.Clone) {
        // The clone has no cached state, so state() rebuilds it from this copied JSON.
        event.entity.persistentData.putString(DATA, event.original.persistentData.getString(DATA))
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun respawn(event: PlayerEvent.PlayerRespawnEvent) = (event.entity as? ServerPlayer)?.let { refresh(it, SkillGrantTrigger.RESPAWN) } ?: Unit

    @SubscribeEvent fun stopped(event: ServerStoppedEvent) = owners.clear()
    /**
     * rule:hierarchy survives the pruning in refresh; other rule: sources are removed.
     */
    private fun isRuleSource(it: String) = it.startsWith("rule:") && it != "rule:hierarchy"
}
