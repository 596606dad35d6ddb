/*
 * Mixed into Entity, so every entity and every subclass of it implements AbilityHost. Each entity
 * stores one AbilitySystemComponent and turns each of the component's sync hooks into an entity
 * payload. Each payload carries the entity's network id from getId(). It is sent to every player
 * tracking the entity, and also to the entity itself when it is a player.
 */
package cn.velvatec.npc.mixin;

import cn.velvatec.gas.ability.AbilityHandle;
import cn.velvatec.gas.ability.AbilityHost;
import cn.velvatec.gas.ability.AbilitySpec;
import cn.velvatec.gas.ability.AbilitySystemComponent;
import cn.velvatec.gas.ability.ActivationContext;
import cn.velvatec.gas.sync.CancelAbilityEntityPayload;
import cn.velvatec.gas.sync.ClearAbilityEntityPayload;
import cn.velvatec.gas.sync.EndAbilityEntityPayload;
import cn.velvatec.gas.sync.EndAllAbilitiesEntityPayload;
import cn.velvatec.gas.sync.GiveAbilityEntityPayload;
import cn.velvatec.gas.sync.TryActivateAbilityEntityPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 为 {@link Entity} 混入 {@link AbilityHost}：持有技能系统组件（加入世界时设置），
 * and mirrors what the server's component does to the clients that see the entity (and to the
 * player itself), through the entity payloads their client handlers apply.
 */
@Mixin(Entity.class)
public abstract class EntityAbilityHostMixin implements AbilityHost {

	/** 实体的技能系统组件，由 AbilitySystemComponentApplier 在实体加入世界时创建。 */
	private AbilitySystemComponent dbe$abilitySystemComponent;

	@Override
	public AbilitySystemComponent getAbilitySystemComponent() {
		// Null until setAbilitySystemComponent has been called, because the field has no
		// initializer; callers have to cope with an entity that has no component yet.
		return this.dbe$abilitySystemComponent;
	}

	@Override
	public void setAbilitySystemComponent(AbilitySystemComponent component) {
		// Replaces any earlier component outright; this host keeps no reference to the previous
		// one.
		this.dbe$abilitySystemComponent = component;
	}

	@Override
	public void syncGiveAbility(AbilitySpec<?> spec) {
		// Each sync hook builds its payload only from the entity id and the hook's own arguments
		// and sends it at once; none of them reads or changes the stored component.
		dbe$send(new GiveAbilityEntityPayload(dbe$entity().getId(), spec));
	}

	@Override
	public void syncClearAbility(AbilityHandle handle) {
		dbe$send(new ClearAbilityEntityPayload(dbe$entity().getId(), handle));
	}

	@Override
	public void syncTryActivateAbility(AbilityHandle handle, ActivationContext context) {
		dbe$send(new TryActivateAbilityEntityPayload(dbe$entity().getId(), handle, context));
	}

	@Override
	public void syncCancelAbility(AbilityHandle handle) {
		dbe$send(new CancelAbilityEntityPayload(dbe$entity().getId(), handle));
	}

	@Override
	public void syncEndAbility(AbilityHandle handle) {
		dbe$send(new EndAbilityEntityPayload(dbe$entity().getId(), handle));
	}

	@Override
	public void syncEndAllAbilities() {
		dbe$send(new EndAllAbilitiesEntityPayload(dbe$entity().getId()));
	}

	private Entity dbe$entity() {
		// To the compiler the mixin class is not a subtype of Entity, so the cast goes through
		// Object; at runtime this code lives inside Entity and the cast always succeeds.
		return (Entity) (Object) this;
	}

	/** The component calls the hooks on the server only. */
	private void dbe$send(CustomPacketPayload payload) {
		// NeoForge delivers the payload to the players tracking the entity and, when the entity is
		// a server player, to that player too; a non-player entity reaches only its trackers.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(dbe$entity(), payload);
	}
}
