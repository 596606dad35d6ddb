/*
 * Registers one exec node, apply_direct_damage, that lets a blueprint hurt an entity with a chosen
 * damage type. Its execute method reads the attacker (falling back to the trigger entity), the
 * target, the amount and the type id. It calls applyDirectDamage, stores the boolean outcome and
 * fires exec. applyDirectDamage rejects unusable input and gets a DamageSource from
 * damageSource(), which tries the damage type registry first and otherwise falls back by attacker
 * kind. With an attacker, the hurt call runs through HitboxDamageFieldContext so the type id
 * travels with the hit.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.combat;

import cn.velvatec.combat.hitbox.HitboxDamageFieldContext;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** 战斗反应节点：由蓝图直接对实体造成指定类型的伤害。 */
public final class CombatReactionNodes {
    /**
     * Flipped by the first register() call.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.npc.action";
    /**
     * These ids name the node ports; DAMAGE_TYPE is also the key of the field map handed to
     * HitboxDamageFieldContext.
     */
    private static final String ENTITY = "entity";
    private static final String TARGET = "target";
    private static final String DAMAGE = "damage";
    private static final String DAMAGE_TYPE = "damage_type";

    private CombatReactionNodes() {
    }

    public static void register() {
        // Registration runs at most once, even when called repeatedly or from several threads.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerApplyDirectDamage();
    }

    private static void registerApplyDirectDamage() {
        // Damage defaults to 1.0 and the type to "mob_attack" when those ports are left unwired.
        NodeHelper.setup("dbe_npc", "apply_direct_damage", "node.npc.apply_direct_damage.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(TARGET, "node.npc.port.target", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(DAMAGE, "node.npc.port.damage", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 1.0f)
                .input(DAMAGE_TYPE, "node.npc.port.damage_type", NodeDefinition.PortType.STRING, 0xFFFFCC00, "mob_attack")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The attacker defaults to the trigger entity; the result is stored and
                        // exec fires whether or not the damage was taken.
                        boolean result = applyDirectDamage(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY),
                                MgmcNodeSupport.entityInput(node, ctx, TARGET, null),
                                MgmcNodeSupport.floatInput(node, ctx, DAMAGE),
                                MgmcNodeSupport.stringInput(node, ctx, DAMAGE_TYPE)
                        );
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Returns the stored result whatever port is asked for; result is the
                        // node's only value output.
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * Hurts the target on the server side. The damage type id is carried as the hit's
     * damage_type field, so damage listeners and event routes see the authored type; the result
     * is what hurt returned.
     */
    static boolean applyDirectDamage(Entity attacker, Entity target, float damage, String damageType) {
        // Null target, client-side level, NaN or infinite damage, and damage of 0 or less all give
        // false before any hurt call; e.g. damage -2 returns false and the target is untouched.
        if (target == null || target.level().isClientSide || !Float.isFinite(damage) || damage <= 0f) {
            return false;
        }
        // A null type becomes "", and whitespace is trimmed, so " mob_attack " resolves the same
        // as "mob_attack".
        String type = damageType == null ? "" : damageType.trim();
        DamageSource source = damageSource(attacker, target, type);
        // Without an attacker the hit skips HitboxDamageFieldContext; damageSource then gives
        // either the registered type with no causing entity or generic.
        if (attacker == null) {
            return target.hurt(source, damage);
        }
        // The hurt call is passed as a supplier so HitboxDamageFieldContext can run it inside its
        // attacker and field context; the field map holds the trimmed type, even when that is "".
        return HitboxDamageFieldContext.hurt(attacker, target, null, Map.of(DAMAGE_TYPE, type),
                () -> target.hurt(source, damage));
    }

    /**
     * A type id of the level's damage type registry ("mob_attack" for vanilla ones, written by
     * path alone) gives that type; any other id falls back to the attacker's plain attack source.
     */
    public static DamageSource damageSource(Entity attacker, Entity target, String type) {
        // An empty type skips the lookup, and tryParse yields null for text that is not a valid
        // resource id, so both go straight to the fallbacks.
        ResourceLocation id = type.isEmpty() ? null : ResourceLocation.tryParse(type);
        if (id != null) {
            // An absent registry or unknown key leaves the Optional empty, giving null; a found
            // holder becomes a source whose causing entity is the attacker, which may be null.
            DamageSource registered = target.level().registryAccess()
                    .registry(Registries.DAMAGE_TYPE)
                    .flatMap(registry -> registry.getHolder(ResourceKey.create(Registries.DAMAGE_TYPE, id)))
                    .map(holder -> new DamageSource(holder, attacker))
                    .orElse(null);
            if (registered != null) {
                return registered;
            }
        }
        // Player is tested before LivingEntity because a Player is also a LivingEntity; reversing
        // the checks would give players a mob attack source.
        if (attacker instanceof Player player) {
            return target.damageSources().playerAttack(player);
        }
        if (attacker instanceof LivingEntity living) {
            return target.damageSources().mobAttack(living);
        }
        // Reached when the attacker is null or is not a living entity.
        return target.damageSources().generic();
    }
}
