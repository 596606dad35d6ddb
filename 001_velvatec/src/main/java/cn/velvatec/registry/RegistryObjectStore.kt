/*
 * Collects one mod's registrations. Each vanilla or NeoForge registry kind gets a lazily created
 * DeferredRegister for modId, and typed helper methods pass that register to a builder lambda that
 * returns a DeferredHolder. register(bus) must run before any helper or lazy value is used,
 * because the first read of a register's value creates it and attaches it to the stored bus. Kinds
 * that are never used never get a DeferredRegister. New custom registries go through the second
 * registry overload, which hooks NewRegistryEvent on the same bus.
 */
package cn.velvatec.registry

import cn.velvatec.sync.SyncerType
import net.minecraft.core.Registry
import net.minecraft.core.component.DataComponentType
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.ParticleType
import net.minecraft.core.registries.Registries
import net.minecraft.network.syncher.EntityDataSerializer
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraft.world.damagesource.DamageType
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.Item
import net.minecraft.world.item.crafting.Recipe
import net.minecraft.world.item.crafting.RecipeSerializer
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.level.block.Block
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.attachment.AttachmentType
import net.neoforged.neoforge.capabilities.ItemCapability
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister
import net.neoforged.neoforge.registries.NeoForgeRegistries
import net.neoforged.neoforge.registries.NewRegistryEvent

class RegistryObjectStore(val modId: String) {
    /**
     * Set only by register; reading it earlier, from a lazy register or the custom registry
     * overload, throws UninitializedPropertyAccessException.
     */
    lateinit var bus: IEventBus

    /**
     * Each of these is a Lazy, so declaring it creates nothing; the DeferredRegister and its bus
     * subscription appear only when a helper below reads value.
     */
    val item = registry { Registries.ITEM }
    val block = registry { Registries.BLOCK }
    val entityType = registry { Registries.ENTITY_TYPE }
    val dataComponentType = registry { Registries.DATA_COMPONENT_TYPE }
    val mobEffect = registry { Registries.MOB_EFFECT }
    val particleType = registry { Registries.PARTICLE_TYPE }
    val recipeType = registry { Registries.RECIPE_TYPE }
    val recipeSerializer = registry { Registries.RECIPE_SERIALIZER }
    val creativeModeTab = registry { Registries.CREATIVE_MODE_TAB }
    val soundEvent = registry { Registries.SOUND_EVENT }
    val attachment = registry { NeoForgeRegistries.ATTACHMENT_TYPES.key() }
    val entityDataSerializer = registry { NeoForgeRegistries.ENTITY_DATA_SERIALIZERS.key() }
    /**
     * Registry key from this mod's own registries, used by syncerType.
     */
    val syncerType = registry { DbeRegistries.SYNCER_TYPE.key() }

    /**
     * Only stores the bus; the registers attach themselves later, on first use.
     */
    fun register(bus: IEventBus) {
        this.bus = bus
    }

    // The deferred register is created and attached to the bus on first access.
    protected fun <T> registry(key: () -> ResourceKey<out Registry<T>>): Lazy<DeferredRegister<T>> = lazy {
        DeferredRegister.create(key(), modId).apply { register(bus) }
    }

    /**
     * Creates a new registry keyed modId:id, so modId "velvatec" and id "machines" give
     * velvatec:machines. The configurator runs on the NeoForge RegistryBuilder and must return the
     * built Registry. The registry is returned at once but is added only when NewRegistryEvent
     * fires, so this must be called after register(bus) and before that event.
     */
    fun <R> registry(
        id: String,
        builderConfigurator: net.neoforged.neoforge.registries.RegistryBuilder<R>.() -> Registry<R>,
    ): Registry<R> {
        val registry = net.neoforged.neoforge.registries.RegistryBuilder<R>(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(modId, id))
        ).builderConfigurator()
        // Subscribing instead of registering directly defers the addition to the event's
        // registration window.
        bus.addListener<NewRegistryEvent> {
            it.register(registry)
        }
        return registry
    }

    /**
     * Items use their own builder, which also receives the bus.
     */
    fun <I : Item> item(
        builder: ItemBuilder<I>.() -> Unit,
    ): DeferredHolder<Item, I> = ItemBuilder<I>(item.value, bus).apply(builder).build()

    fun <B : Block> block(
        builder: CommonRegistryBuilder<Block, B>.() -> Unit,
    ): DeferredHolder<Block, B> = commonBuilder(block.value, builder)

    fun <E : Entity> entityType(
        builder: CommonRegistryBuilder<EntityType<*>, EntityType<E>>.() -> Unit,
    ): DeferredHolder<EntityType<*>, EntityType<E>> = commonBuilder(entityType.value, builder)

    fun <D> dataComponentType(
        builder: CommonRegistryBuilder<DataComponentType<*>, DataComponentType<D>>.() -> Unit,
    ): DeferredHolder<DataComponentType<*>, DataComponentType<D>> = commonBuilder(dataComponentType.value, builder)

    fun <E : MobEffect> mobEffect(
        builder: CommonRegistryBuilder<MobEffect, E>.() -> Unit,
    ): DeferredHolder<MobEffect, E> = commonBuilder(mobEffect.value, builder)

    fun <O : ParticleOptions> particleType(
        builder: CommonRegistryBuilder<ParticleType<*>, ParticleType<O>>.() -> Unit,
    ): DeferredHolder<ParticleType<*>, ParticleType<O>> = commonBuilder(particleType.value, builder)

    fun <R : Recipe<*>> recipeType(
        builder: CommonRegistryBuilder<RecipeType<*>, RecipeType<R>>.() -> Unit,
    ): DeferredHolder<RecipeType<*>, RecipeType<R>> = commonBuilder(recipeType.value, builder)

    fun <R : Recipe<*>> recipeSerializer(
        builder: CommonRegistryBuilder<RecipeSerializer<*>, RecipeSerializer<R>>.() -> Unit,
    ): DeferredHolder<RecipeSerializer<*>, RecipeSerializer<R>> = commonBuilder(recipeSerializer.value, builder)

    fun creativeModeTab(
        builder: CommonRegistryBuilder<CreativeModeTab, CreativeModeTab>.() -> Unit,
    ): DeferredHolder<CreativeModeTab, CreativeModeTab> = commonBuilder(creativeModeTab.value, builder)

    /**
     * Sound events go through SoundEventBuilder, which derives the sound's location from the entry
     * id.
     */
    fun soundEvent(
        builder: SoundEventBuilder.() -> Unit,
    ): DeferredHolder<SoundEvent, SoundEvent> = SoundEventBuilder(soundEvent.value).apply(builder).build()

    /**
     * Only builds the key modId:id in the damage type registry; nothing is registered here.
     */
    fun damageType(id: String) = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        ResourceLocation.fromNamespaceAndPath(modId, id)
    )

    fun <A> attachment(
        builder: AttachmentBuilder<A>.() -> Unit,
    ): DeferredHolder<AttachmentType<*>, AttachmentType<A>> = AttachmentBuilder<A>(attachment.value).apply(builder).build()

    fun <D> entityDataSerializer(
        builder: CommonRegistryBuilder<EntityDataSerializer<*>, EntityDataSerializer<D>>.() -> Unit,
    ): DeferredHolder<EntityDataSerializer<*>, EntityDataSerializer<D>> =
        commonBuilder(entityDataSerializer.value, builder)

    /**
     * Inline and reified so the capability's type and context classes come from the type
     * arguments; the capability is created immediately, without the bus.
     */
    inline fun <reified T : Any, reified O : Any> itemCapability(id: String) =
        ItemCapability.create(ResourceLocation.fromNamespaceAndPath(modId, id), T::class.java, O::class.java)

    fun <S> syncerType(
        builder: CommonRegistryBuilder<SyncerType<*>, SyncerType<S>>.() -> Unit,
    ): DeferredHolder<SyncerType<*>, SyncerType<S>> = commonBuilder(syncerType.value, builder)

    /**
     * Shared path for most kinds. deferredRegister arrives as an already-read value, so the
     * register exists and is attached to the bus before the lambda configures the builder; build
     * then registers the entry.
     */
    protected fun <M, N : M> commonBuilder(
        deferredRegister: DeferredRegister<M>,
        builder: CommonRegistryBuilder<M, N>.() -> Unit,
    ): DeferredHolder<M, N> = deferredRegister.toCommonBuilder<M, N>().apply(builder).build()
}
