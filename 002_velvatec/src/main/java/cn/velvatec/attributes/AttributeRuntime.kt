/*
 * Loads attribute profiles from every local pack, registers the "dbe_npc" attributes they declare,
 * and binds living entities to one profile through a compound in their persistent data. Binding
 * and reconciliation give each profile attribute one fixed-id ADD_VALUE modifier, so its value
 * becomes the profile's target, and they keep per-resource current values and tick counters in
 * that same compound. A revision counter that rises on each successful reload lets the tick
 * handler find stale entity data and reconcile it lazily. Clients receive changes through
 * AttributeSnapshotPayload on bind, restore, set, ticks and player lifecycle events. bind, restore
 * and set refuse to run on the client.
 */
package cn.velvatec.attributes

import cn.velvatec.tools.storage.attribute.AttributeProfileStorage
import cn.velvatec.tools.storage.pack.LocalPackIndex
import com.mojang.logging.LogUtils
import java.util.function.Supplier
import kotlin.math.abs
import net.minecraft.core.Holder
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.ai.attributes.RangedAttribute
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.registries.RegisterEvent

object AttributeRuntime {
    private val logger = LogUtils.getLogger()
    /**
     * Persistent-data key of the compound holding "profile", "revision", "applied" and "values".
     */
    const val DATA_KEY = "dbe_attribute_profile"
    /**
     * One id shared by every modifier this object adds, so removeModifiers can strip them by id
     * whatever their amount.
     */
    private val modifierId: ResourceLocation =
        ResourceLocation.fromNamespaceAndPath("dbe_npc", "attribute_profile")
    val STAMINA: AttributeDefinition = AttributeDefinition("dbe_npc:stamina", "体力值")

    /**
     * The map is replaced whole on reload and never mutated; volatile makes the new reference
     * visible to readers on other threads.
     */
    @Volatile
    private var profiles: Map<String, AttributeProfile> = emptyMap()
    /**
     * Filled by registerAttributes; attachAttributes adds exactly these ids to entity types, so
     * registration has to run first.
     */
    private val registered = linkedSetOf<String>()
    /**
     * Bumped on each successful reload; entities storing another number are reconciled on their
     * next tick.
     */
    private var revision = 0

    fun available(): Map<String, AttributeProfile> = profiles
    /**
     * For example pack "base" and profile "guard" give the map key "base/guard".
     */
    fun key(pack: String, profile: String): String = "$pack/$profile"

    /**
     * The whole map is built before assignment, so any failure, including a null read rejected by
     * requireNotNull, keeps the previous profiles and revision.
     */
    fun reload(): Result<Unit> = runCatching {
        val loaded = buildMap {
            LocalPackIndex.listPackIds().forEach { pack ->
                val storage = AttributeProfileStorage(pack)
                storage.ids(false).forEach { put(key(pack, it), requireNotNull(storage.read(it))) }
            }
        }
        profiles = loaded; revision++
        logger.info("[Attributes] event=reload profiles={} revision={}", loaded.size, revision)
    }.onFailure { logger.error("[Attributes] event=reload_rejected previous_profiles_retained", it) }

    fun register(bus: IEventBus) {
        bus.addListener(::registerAttributes)
        bus.addListener(::attachAttributes)
    }

    private fun registerAttributes(event: RegisterEvent) {
        // Only the attribute registry pass reloads; a failed reload throws here and aborts
        // registration.
        if (event.registryKey != Registries.ATTRIBUTE) return; reload().getOrThrow()
        (listOf(STAMINA) + profiles.values.flatMap { it.attributes }).groupBy { it.id }.forEach { (id, variants) ->
            val location = ResourceLocation.parse(id)
            // Only ids in the "dbe_npc" namespace are registered here; others must already exist
            // when holder resolves them.
            if (location.namespace == "dbe_npc") {
                // All profiles declaring one id must agree on kind, minimum and, for ATTRIBUTE,
                // maximum; RESOURCE maxima are not compared because resources get an unbounded
                // ceiling. Stamina with minimum 0 in one profile and 5 in another fails
                // registration.
                require(variants.map { Triple(it.kind, it.minimum, if (it.kind == AttributeKind.ATTRIBUTE) it.maximum else 0.0) }.distinct().size == 1) { "自定义属性注册范围冲突：$id" }
                // The default value comes from the first variant, which is STAMINA when the ids
                // match, and is not compared across variants.
                val definition = variants.first()
                // RESOURCE attributes use Double.MAX_VALUE as ceiling so the modifier that sets
                // their maximum is not clamped by the range.
                event.register(Registries.ATTRIBUTE, location, Supplier {
                    RangedAttribute("attribute.name.$id", definition.defaultValue, definition.minimum, if (definition.kind == AttributeKind.RESOURCE) Double.MAX_VALUE else definition.maximum).setSyncable(true)
                })
                registered += id
            }
        }
    }

    private fun attachAttributes(event: EntityAttributeModificationEvent) {
        // Adds each registered attribute to every entity type that does not have it yet.
        registered.forEach { id ->
            val holder = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(id)).orElseThrow()
            event.types.forEach { type -> if (!event.has(type, holder)) event.add(type, holder) }
        }
    }

    /**
     * True when the id is absent from the registry, or when a "dbe_npc" ATTRIBUTE's registered
     * range differs from the profile; health is exempt since holder maps it to MAX_HEALTH.
     */
    fun requiresRestart(definition: AttributeDefinition): Boolean {
        if (definition.id == "minecraft:health") return false
        val attribute = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(definition.id)).orElse(null)?.value()
            ?: return true
        return definition.id.startsWith("dbe_npc:") && definition.kind == AttributeKind.ATTRIBUTE &&
            attribute is RangedAttribute && (attribute.minValue != definition.minimum || attribute.maxValue != definition.maximum)
    }

    /**
     * Returns an empty string when the entity is unbound, since a missing compound or string reads
     * as empty.
     */
    fun binding(entity: LivingEntity): String = entity.persistentData.getCompound(DATA_KEY).getString("profile")

    fun validateBinding(entity: LivingEntity, profileKey: String) {
        // A blank key means unbinding, which needs no checks.
        if (profileKey.isBlank()) return
        val profile = profiles[profileKey] ?: throw IllegalArgumentException("属性方案不存在：$profileKey")
        profile.attributes.forEach { definition ->
            require(!requiresRestart(definition)) {
                "绑定未生效：属性“${definition.name}”为新增类型或注册范围已改变，请保存属性表并重启游戏后重新绑定。"
            }
            // Health is not looked up here because holder always maps it to MAX_HEALTH.
            require(definition.id == "minecraft:health" || entity.getAttribute(holder(definition.id)) != null) { "该实体不支持属性：${definition.id}" }
        }
    }

    fun bind(entity: LivingEntity, profileKey: String) {
        check(!entity.level().isClientSide)
        validateBinding(entity, profileKey)
        // Rebinding the same key does nothing and keeps stored resource values.
        if (binding(entity) == profileKey) return
        removeModifiers(entity)
        // Modifiers are removed while the old "applied" list still exists; health is then clamped
        // because the maximum may have dropped.
        entity.persistentData.remove(DATA_KEY); if (entity.health > entity.maxHealth) entity.health = entity.maxHealth
        if (profileKey.isNotBlank()) {
            // Revision -1 marks the data as not yet reconciled; reconcile runs at once instead of
            // waiting for a tick.
            val data = CompoundTag().apply { putString("profile", profileKey); putInt("revision", -1) }
            entity.persistentData.put(DATA_KEY, data); reconcile(entity, data)
        }
        logger.info("[Attributes] event=bind entity={} profile={}", entity.uuid, profileKey)
        AttributeSnapshotPayload.send(entity)
    }

    /**
     * Replaces any binding with a saved copy of the compound, reapplies it, then sets health.
     */
    fun restore(entity: LivingEntity, snapshot: CompoundTag, health: Float) {
        check(!entity.level().isClientSide)
        removeModifiers(entity); entity.persistentData.remove(DATA_KEY)
        // The snapshot is copied, so later changes to the entity's data leave the caller's tag
        // untouched.
        if (!snapshot.isEmpty) entity.persistentData.put(DATA_KEY, snapshot.copy()).also { reconcile(entity, entity.persistentData.getCompound(DATA_KEY)) }
        // Runs after reconcile, so the clamp uses the reconciled maximum health.
        entity.health = health.coerceIn(0f, entity.maxHealth)
        AttributeSnapshotPayload.send(entity)
    }

    /**
     * "minecraft:health" resolves to MAX_HEALTH, so a profile value for health moves the health
     * ceiling.
     */
    private fun holder(id: String): Holder<Attribute> = if (id == "minecraft:health") Attributes.MAX_HEALTH else
        BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(id)).orElseThrow { IllegalArgumentException("属性未注册：$id") }

    private fun removeModifiers(entity: LivingEntity) {
        // Failures per id, such as an unregistered attribute, are swallowed so the remaining
        // modifiers are still removed.
        entity.persistentData.getCompound(DATA_KEY).getCompound("applied").allKeys.forEach { id ->
            runCatching { entity.getAttribute(holder(id))?.removeModifier(modifierId) }
        }
    }

    // Reapplies the bound profile's modifiers and trims stored resource values to the profile's resources.
    private fun reconcile(entity: LivingEntity, data: CompoundTag) {
        // Old modifiers go first, so adding the same modifier id again cannot collide.
        val profile = profiles[data.getString("profile")]; removeModifiers(entity)
        // With the profile gone, applied is cleared and the revision stamped, so this is not
        // retried every tick while stored values stay.
        if (profile == null) { data.put("applied", CompoundTag()); data.putInt("revision", revision); logger.warn("[Attributes] event=profile_missing entity={} profile={} current_values_retained=true", entity.uuid, data.getString("profile")); return }
        val applied = CompoundTag(); val values = data.getCompound("values")
        profile.attributes.forEach { definition ->
            if (requiresRestart(definition)) return@forEach
            val attribute = entity.getAttribute(holder(definition.id)) ?: return@forEach
            val value = if (definition.kind == AttributeKind.RESOURCE) definition.maximum else definition.defaultValue
            // The amount is target minus base: base 20 and resource maximum 40 add +20, giving 40
            // if no other modifiers apply.
            attribute.addPermanentModifier(AttributeModifier(modifierId, value - attribute.baseValue, AttributeModifier.Operation.ADD_VALUE))
            applied.putBoolean(definition.id, true)
            if (definition.kind == AttributeKind.RESOURCE) {
                // A resource without stored state starts at its default value.
                val firstLoad = !values.contains(definition.id)
                val state = if (firstLoad) CompoundTag() else values.getCompound(definition.id)
                val current = if (firstLoad) definition.defaultValue else state.getDouble("current")
                // Non-health currents are clamped to [0, attribute value]; health's current lives
                // in entity.health instead.
                if (definition.id != "minecraft:health") state.putDouble("current", current.coerceIn(0.0, attribute.value)) else state.remove("current")
                values.put(definition.id, state)
                // On first load health takes the default; otherwise existing health is clamped to
                // the new maximum.
                if (definition.id == "minecraft:health") entity.health = (if (firstLoad) current else entity.health.toDouble()).coerceIn(0.0, entity.maxHealth.toDouble()).toFloat()
            }
        }
        val resources = profile.attributes.filter { it.kind == AttributeKind.RESOURCE }.map { it.id }
        // Drops state for resources no longer in the profile; toList copies the keys before
        // removing.
        values.allKeys.toList().filterNot { it in resources }.forEach(values::remove)
        data.put("applied", applied); data.put("values", values); data.putInt("revision", revision)
    }

    /**
     * definition throws unless the bound profile declares the id as a RESOURCE.
     */
    fun current(entity: LivingEntity, id: String): Double { definition(entity, id); return if (id == "minecraft:health") entity.health.toDouble() else entity.persistentData.getCompound(DATA_KEY).getCompound("values").getCompound(id).getDouble("current") }
    fun maximum(entity: LivingEntity, id: String): Double = entity.getAttributeValue(holder(id))
    private fun definition(entity: LivingEntity, id: String): AttributeDefinition = profiles[binding(entity)]?.attributes?.firstOrNull { it.id == id && it.kind == AttributeKind.RESOURCE } ?: throw IllegalArgumentException("实体未加载此资源：$id")

    /**
     * Returns the value read back after the change; health goes through heal or hurt, so the
     * game's own handling can make it differ from the clamped request.
     */
    fun set(entity: LivingEntity, id: String, value: Double): Double {
        check(!entity.level().isClientSide); definition(entity, id)
        // Rejects NaN and infinities, since abs(NaN) <= MAX_VALUE is false.
        require(abs(value) <= Double.MAX_VALUE)
        val clamped = value.coerceIn(0.0, maximum(entity, id))
        if (id == "minecraft:health") { val delta = clamped.toFloat() - entity.health
            if (delta > 0) entity.heal(delta) else if (delta < 0) entity.hurt(entity.damageSources().generic(), -delta)
        } else entity.persistentData.getCompound(DATA_KEY).getCompound("values").getCompound(id).putDouble("current", clamped)
        logger.info("[Attributes] event=set entity={} resource={} requested={} current={} max={}", entity.uuid, id, value, current(entity, id), maximum(entity, id))
        AttributeSnapshotPayload.send(entity); return current(entity, id)
    }

    @SubscribeEvent
    fun tick(event: EntityTickEvent.Post) {
        val entity = event.entity as? LivingEntity ?: return
        if (entity.level().isClientSide || !entity.isAlive || !entity.persistentData.contains(DATA_KEY)) return
        // A revision mismatch reconciles and also forces a snapshot send below.
        val data = entity.persistentData.getCompound(DATA_KEY); var changed = data.getInt("revision") != revision
        if (changed) reconcile(entity, data)
        // With no profile, a snapshot is still sent if a reconcile just happened.
        val profile = profiles[data.getString("profile")] ?: return run { if (changed) AttributeSnapshotPayload.send(entity) }
        profile.attributes.filter { it.kind == AttributeKind.RESOURCE && !requiresRestart(it) && entity.getAttribute(holder(it.id)) != null }.forEach { definition ->
            val state = data.getCompound("values").getCompound(definition.id)
            // tick updates this ResourceValue in place; its current value and tick count are
            // written back, and its result marks a change.
            val resource = ResourceValue(current(entity, definition.id), state.getInt("ticks"))
            val recovered = resource.tick(definition, maximum(entity, definition.id))
            changed = changed || recovered
            state.putInt("ticks", resource.elapsedTicks)
            if (definition.id == "minecraft:health") {
                // Health rises only through heal; any excess over maximum is trimmed directly.
                if (resource.current > entity.health) entity.heal((resource.current - entity.health).toFloat()) else if (entity.health > entity.maxHealth) entity.health = entity.maxHealth
            } else state.putDouble("current", resource.current)
            if (recovered) logger.debug("[Attributes] event=recover entity={} resource={} current={} max={}", entity.uuid, definition.id, resource.current, maximum(entity, definition.id))
        }
        // Sent on change, otherwise every 10 ticks as a refresh.
        if (changed || entity.tickCount % 10 == 0) AttributeSnapshotPayload.send(entity)
    }

    /**
     * Reapplies modifiers for bound entities entering a server level.
     */
    @SubscribeEvent fun join(event: EntityJoinLevelEvent) { (event.entity as? LivingEntity)?.takeIf { !event.level.isClientSide && it.persistentData.contains(DATA_KEY) }?.let { reconcile(it, it.persistentData.getCompound(DATA_KEY)) } }
    /**
     * Copies the binding to the new player object and reconciles it there.
     */
    @SubscribeEvent fun clone(event: PlayerEvent.Clone) { if (event.original.persistentData.contains(DATA_KEY)) { event.entity.persistentData.put(DATA_KEY, event.original.persistentData.getCompound(DATA_KEY).copy()); reconcile(event.entity, event.entity.persistentData.getCompound(DATA_KEY)) } }
    /**
     * Sends the target's snapshot only to the player who starts tracking it.
     */
    @SubscribeEvent fun tracking(event: PlayerEvent.StartTracking) { val entity = event.target as? LivingEntity ?: return; val player = event.entity as? ServerPlayer ?: return; PacketDistributor.sendToPlayer(player, AttributeSnapshotPayload(entity.id, AttributeSnapshotPayload.snapshot(entity))) }
    @SubscribeEvent fun login(event: PlayerEvent.PlayerLoggedInEvent) = AttributeSnapshotPayload.send(event.entity)
    @SubscribeEvent fun respawn(event: PlayerEvent.PlayerRespawnEvent) = AttributeSnapshotPayload.send(event.entity)
    @SubscribeEvent fun dimension(event: PlayerEvent.PlayerChangedDimensionEvent) = AttributeSnapshotPayload.send(event.entity)
}
