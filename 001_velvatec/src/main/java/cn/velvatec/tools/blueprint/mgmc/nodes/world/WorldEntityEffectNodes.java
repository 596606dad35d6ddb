/*
 * Defines seven blueprint graph nodes for the world: one value node that finds entities around a
 * center entity, and six exec nodes that freeze or unfreeze targets, add or remove an outline
 * effect, spawn particles and play a sound. register() sets each node up with the NodeHelper
 * builder, and a flag makes sure this happens only once. The effect handlers read their inputs
 * through MgmcNodeSupport and gather targets with targetsInput, which merges a target list, an
 * entity-id list and a single entity into one ordered list without duplicates. Each handler then
 * calls a service or sends packets, and finish stores the count and result in the node's runtime
 * state before firing the exec output; getValue later returns those stored values. The query node
 * keeps no state and runs a fresh search each time it is asked for a value.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.world;

import cn.velvatec.action.runtime.blueprint.ActionNotifyGraphBlueprintExecutor;
import cn.velvatec.effect.particle.api.ParticleEffects;
import cn.velvatec.effect.particle.api.ParticleGlowOverride;
import cn.velvatec.effect.sound.payload.ImmediateSoundPayload;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.tools.blueprint.mgmc.runtime.EntityFreezeService;
import cn.velvatec.tools.blueprint.mgmc.runtime.EntityOutlineEffectService;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

public final class WorldEntityEffectNodes {
    /**
     * compareAndSet only succeeds for the first caller, so the registration body runs once even if
     * register() is called again or from several threads.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private static final String CATEGORY_QUERY = "node_category.world.entity";
    private static final String CATEGORY_EFFECT = "node_category.world.effect";

    /**
     * Port ids are shared between the node definitions and the handlers that read them, so
     * renaming one here changes both the declared pin and the key looked up at run time.
     */
    private static final String CENTER_ENTITY = "center_entity";
    private static final String RADIUS = "radius";
    private static final String FOV_DEGREES = "fov_degrees";
    private static final String MAX_TARGETS = "max_targets";
    private static final String INCLUDE_OWNER = "include_owner";
    private static final String LIVING_ONLY = "living_only";
    private static final String RELATION_FILTER = "relation_filter";

    /**
     * TARGETS and ENTITY_IDS are outputs of the query node and inputs of every target-based effect
     * node, so a query result can be wired straight into them; COUNT is also the runtime key used
     * by CountNodeHandler.
     */
    private static final String TARGETS = "targets";
    private static final String ENTITY_IDS = "entity_ids";
    private static final String COUNT = "count";

    private static final String OWNER = "owner";
    private static final String DURATION_TICKS = "duration_ticks";
    private static final String LOCK_POSITION = "lock_position";
    private static final String DISABLE_AI = "disable_ai";
    private static final String DISABLE_GRAVITY = "disable_gravity";
    private static final String COLOR = "color";
    private static final String EFFECT_TYPE = "effect_type";
    private static final String FORCE_CLEAR = "force_clear";

    private static final String PARTICLE_ID = "particle_id";
    private static final String PARTICLE_SOURCE = "particle_source";
    private static final String EMISSIVE = "emissive";
    private static final String SPREAD = "spread";
    private static final String SPEED = "speed";

    private static final String SOUND_ID = "sound_id";
    private static final String SOURCE = "source";
    private static final String VOLUME = "volume";
    private static final String PITCH = "pitch";

    private static final String XYZ = "xyz";

    /**
     * Holds only static registration code and is never instantiated.
     */
    private WorldEntityEffectNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerQueryLivingEntitiesInArea();
        registerApplyEntityFreeze();
        registerClearEntityFreeze();
        registerAddEntityOutlineEffect();
        registerRemoveEntityOutlineEffect();
        registerSpawnEntityParticles();
        registerPlaySoundAtEntity();
    }

    private static void registerQueryLivingEntitiesInArea() {
        // Defaults: radius 4, fov 360 (no cone limit), at most 16 targets, the center itself
        // excluded, only living entities, and relation "any".
        NodeHelper.setup("dbe_npc", "query_living_entities_in_area", "node.world.query_living_entities_in_area.name")
                .category(CATEGORY_QUERY)
                .color(DbeNodeColors.WORLD_ENTITY)
                .input(CENTER_ENTITY, "node.world.port.center_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(RADIUS, "node.world.port.radius", NodeDefinition.PortType.FLOAT, -11141291, 4d)
                .input(FOV_DEGREES, "node.world.port.fov_degrees", NodeDefinition.PortType.FLOAT, -11141291, 360d)
                .input(MAX_TARGETS, "node.world.port.max_targets", NodeDefinition.PortType.INT, -13391309, 16)
                .input(INCLUDE_OWNER, "node.world.port.include_owner", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .input(LIVING_ONLY, "node.world.port.living_only", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .input(RELATION_FILTER, "node.world.port.relation_filter", NodeDefinition.PortType.STRING, -13312, "any")
                .output(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, -16711681)
                .output(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, -16711681)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, -13391309)
                .registerValue((node, portId, ctx) -> {
                    // The full search runs on every call to this lambda and nothing is cached, so
                    // reading targets and count from the same node triggers two separate searches
                    // over the current world.
                    QueryResult result = query(node, ctx);
                    return switch (portId) {
                        case TARGETS -> result.targets();
                        case ENTITY_IDS -> result.entityIds();
                        // Count is the size of the filtered target list; a port this node does not
                        // declare yields null.
                        case COUNT -> result.targets().size();
                        default -> null;
                    };
                });
    }

    private static void registerApplyEntityFreeze() {
        NodeHelper.setup("dbe_npc", "apply_entity_freeze", "node.world.apply_entity_freeze.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, -16711681)
                .input(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, -16711681)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, -11141121)
                .input(DURATION_TICKS, "node.world.port.duration_ticks", NodeDefinition.PortType.INT, -13391309, 40)
                .input(LOCK_POSITION, "node.world.port.lock_position", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .input(DISABLE_AI, "node.world.port.disable_ai", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .input(DISABLE_GRAVITY, "node.world.port.disable_gravity", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, -13391309)
                .execOut()
                .register(new CountNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The trigger entity is passed as the fallback when no owner is supplied;
                        // the service receives it together with the merged target list.
                        Entity owner = MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity);
                        // The service returns how many entities it affected; finish turns a count
                        // above zero into a true result.
                        int count = EntityFreezeService.apply(
                                targetsInput(node, ctx),
                                owner,
                                MgmcNodeSupport.intInput(node, ctx, DURATION_TICKS),
                                MgmcNodeSupport.booleanInput(node, ctx, LOCK_POSITION),
                                MgmcNodeSupport.booleanInput(node, ctx, DISABLE_AI),
                                MgmcNodeSupport.booleanInput(node, ctx, DISABLE_GRAVITY)
                        );
                        finish(node, ctx, count);
                    }
                });
    }

    private static void registerClearEntityFreeze() {
        NodeHelper.setup("dbe_npc", "clear_entity_freeze", "node.world.clear_entity_freeze.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, -16711681)
                .input(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, -16711681)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, -11141121)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, -13391309)
                .execOut()
                .register(new CountNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        List<Entity> targets = targetsInput(node, ctx);
                        // With no targets given, the node switches to clearing by owner instead,
                        // handing the owner (or the trigger entity) to clearByOwner rather than
                        // doing nothing.
                        int count = targets.isEmpty()
                                ? EntityFreezeService.clearByOwner(MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity))
                                : EntityFreezeService.clear(targets);
                        finish(node, ctx, count);
                    }
                });
    }

    private static void registerAddEntityOutlineEffect() {
        NodeHelper.setup("dbe_npc", "add_entity_outline_effect", "node.world.add_entity_outline_effect.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, -16711681)
                .input(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, -16711681)
                .input(COLOR, "node.world.port.color", NodeDefinition.PortType.STRING, -13312, "#FFD65A")
                .input(DURATION_TICKS, "node.world.port.duration_ticks", NodeDefinition.PortType.INT, -13391309, 40)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, -11141121)
                .input(EFFECT_TYPE, "node.world.port.effect_type", NodeDefinition.PortType.STRING, -13312, "glowing")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, -13391309)
                .execOut()
                .register(new CountNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The colour string is converted to an int by parseColor before the call,
                        // so malformed text falls back to the default colour rather than failing
                        // the node.
                        int count = EntityOutlineEffectService.add(
                                targetsInput(node, ctx),
                                MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity),
                                parseColor(MgmcNodeSupport.stringInput(node, ctx, COLOR)),
                                MgmcNodeSupport.intInput(node, ctx, DURATION_TICKS),
                                MgmcNodeSupport.stringInput(node, ctx, EFFECT_TYPE)
                        );
                        finish(node, ctx, count);
                    }
                });
    }

    private static void registerRemoveEntityOutlineEffect() {
        NodeHelper.setup("dbe_npc", "remove_entity_outline_effect", "node.world.remove_entity_outline_effect.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, -16711681)
                .input(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, -16711681)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, -11141121)
                .input(FORCE_CLEAR, "node.world.port.force_clear", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, -13391309)
                .execOut()
                .register(new CountNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        List<Entity> targets = targetsInput(node, ctx);
                        boolean forceClear = MgmcNodeSupport.booleanInput(node, ctx, FORCE_CLEAR);
                        // force_clear is passed to both branches; as with freezing, an empty
                        // target list switches to clearing by owner.
                        int count = targets.isEmpty()
                                ? EntityOutlineEffectService.clearByOwner(MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity), forceClear)
                                : EntityOutlineEffectService.remove(targets, forceClear);
                        finish(node, ctx, count);
                    }
                });
    }

    private static void registerSpawnEntityParticles() {
        // Position comes from positionInput rather than only the entity, so the xyz pin or a
        // collision or hit point from the context can move the burst away from the entity.
        NodeHelper.setup("dbe_npc", "spawn_entity_particles", "node.world.spawn_entity_particles.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(XYZ, "node.world.port.xyz", NodeDefinition.PortType.XYZ, -11141172)
                .input(PARTICLE_SOURCE, "node.world.port.particle_source", NodeDefinition.PortType.STRING, -13312, "vanilla")
                .input(PARTICLE_ID, "node.world.port.particle_id", NodeDefinition.PortType.STRING, -13312, "minecraft:cloud")
                .input(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, -13391309, 12)
                .input(SPREAD, "node.world.port.spread", NodeDefinition.PortType.FLOAT, -11141291, 0.25d)
                .input(SPEED, "node.world.port.speed", NodeDefinition.PortType.FLOAT, -11141291, 0.05d)
                .input(EMISSIVE, "node.world.port.emissive", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Only a true/false outcome is reported here; the count pin is an input
                        // for this node, not an output.
                        boolean result = spawnParticles(node, ctx);
                        finish(node, ctx, result);
                    }
                });
    }

    private static void registerPlaySoundAtEntity() {
        NodeHelper.setup("dbe_npc", "play_sound_at_entity", "node.world.play_sound_at_entity.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(SOUND_ID, "node.world.port.sound_id", NodeDefinition.PortType.STRING, -13312, "minecraft:block.anvil.place")
                .input(SOURCE, "node.world.port.source", NodeDefinition.PortType.STRING, -13312, "players")
                .input(VOLUME, "node.world.port.volume", NodeDefinition.PortType.FLOAT, -11141291, 1.0d)
                .input(PITCH, "node.world.port.pitch", NodeDefinition.PortType.FLOAT, -11141291, 1.0d)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        boolean result = playSound(node, ctx);
                        finish(node, ctx, result);
                    }
                });
    }

    /**
     * entityIds lists the network ids of targets in the same order, so index i of both lists
     * refers to the same entity.
     */
    private record QueryResult(List<Entity> targets, List<Integer> entityIds) {
        /**
         * Shared immutable result for every early exit, so callers get empty lists rather than
         * null.
         */
        static final QueryResult EMPTY = new QueryResult(List.of(), List.of());

        static QueryResult from(List<Entity> targets) {
            // Stream.toList gives an unmodifiable list of ids, one per target.
            List<Integer> ids = targets.stream().map(Entity::getId).toList();
            return new QueryResult(targets, ids);
        }
    }

    private static QueryResult query(JsonObject node, NodeContext ctx) {
        Entity center = MgmcNodeSupport.entityInput(node, ctx, CENTER_ENTITY, ctx.triggerEntity);
        if (center == null) {
            return QueryResult.EMPTY;
        }
        // Negative radius or maxTargets are clamped to zero and then rejected below; for example a
        // radius of -3 becomes 0 and the query returns EMPTY without touching the level.
        double radius = Math.max(0d, MgmcNodeSupport.doubleInput(node, ctx, RADIUS));
        int maxTargets = Math.max(0, MgmcNodeSupport.intInput(node, ctx, MAX_TARGETS));
        if (radius <= 0d || maxTargets <= 0) {
            return QueryResult.EMPTY;
        }

        boolean includeOwner = MgmcNodeSupport.booleanInput(node, ctx, INCLUDE_OWNER);
        boolean livingOnly = MgmcNodeSupport.booleanInput(node, ctx, LIVING_ONLY);
        double fovDegrees = MgmcNodeSupport.doubleInput(node, ctx, FOV_DEGREES);
        String relationFilter = MgmcNodeSupport.stringInput(node, ctx, RELATION_FILTER);
        // The box is the center's own bounding box grown by radius on every side, so it is only a
        // coarse prefilter; the exact distance check below trims candidates in its corners.
        AABB box = center.getBoundingBox().inflate(radius);
        List<Entity> found = new ArrayList<>();
        // The predicate drops entities already marked removed before any of the filters run.
        for (Entity candidate : center.level().getEntitiesOfClass(Entity.class, box, entity ->
                entity != null && !entity.isRemoved())) {
            // The owner here is the center entity itself, compared by id; note that relation
            // "self" with include_owner false can therefore never match anything.
            if (!includeOwner && candidate.getId() == center.getId()) {
                continue;
            }
            if (livingOnly && !(candidate instanceof LivingEntity)) {
                continue;
            }
            // distanceTo measures between the entities' positions, so with radius 4 an entity 4.5
            // blocks away that still lies inside the inflated box is skipped here.
            if (candidate.distanceTo(center) > radius) {
                continue;
            }
            if (!inFov(center, candidate, fovDegrees)) {
                continue;
            }
            if (!relationAllowed(center, candidate, relationFilter)) {
                continue;
            }
            found.add(candidate);
            // There is no sorting by distance: the first maxTargets entities that pass, in the
            // order the level returns them, are kept and the search stops.
            if (found.size() >= maxTargets) {
                break;
            }
        }
        return QueryResult.from(found);
    }

    private static List<Entity> targetsInput(JsonObject node, NodeContext ctx) {
        // Ids are resolved in the trigger entity's level; with no trigger entity, id values cannot
        // be resolved and are dropped, while entity objects still pass through.
        Entity base = ctx.triggerEntity;
        net.minecraft.world.level.Level level = base == null ? null : base.level();
        // The LinkedHashSet removes repeats and keeps first-seen order: targets first, then ids,
        // then the single entity. For example targets [A], ids [id of A, id of B] and entity C
        // give [A, B, C].
        Set<Entity> result = new LinkedHashSet<>();
        appendEntities(result, level, NodeLogicRegistry.evaluateInput(node, TARGETS, ctx));
        appendEntities(result, level, NodeLogicRegistry.evaluateInput(node, ENTITY_IDS, ctx));
        Entity single = MgmcNodeSupport.entityInput(node, ctx, "entity", null);
        if (single != null) {
            result.add(single);
        }
        return new ArrayList<>(result);
    }

    /**
     * Recursive flattening: entities are added directly, any Iterable is walked element by element
     * (nested lists included), and every other value is treated as an entity id.
     */
    private static void appendEntities(Set<Entity> target, net.minecraft.world.level.Level level, Object raw) {
        if (raw == null) {
            return;
        }
        if (raw instanceof Entity entity) {
            target.add(entity);
            return;
        }
        if (raw instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                appendEntities(target, level, value);
            }
            return;
        }
        Entity byId = entityById(level, raw);
        if (byId != null) {
            target.add(byId);
        }
    }

    private static Entity entityById(net.minecraft.world.level.Level level, Object raw) {
        if (level == null || raw == null) {
            return null;
        }
        // Numbers are cut to int, so 2.0 and 2.9 both look up entity 2.
        if (raw instanceof Number number) {
            return level.getEntity(number.intValue());
        }
        // Other values are read through toString and parsed as a decimal int; " 12 " finds entity
        // 12, while "abc" or an empty string resolves to nothing.
        String text = raw.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return level.getEntity(Integer.parseInt(text));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Tests whether the candidate lies inside a horizontal cone centred on where the center entity
     * is looking; vertical angles are ignored.
     */
    private static boolean inFov(Entity center, Entity candidate, double fovDegrees) {
        // Zero, negative or 360-and-above angles disable the cone, so every candidate passes.
        if (fovDegrees <= 0d || fovDegrees >= 360d) {
            return true;
        }
        Vec3 forward = center.getLookAngle();
        Vec3 facing = new Vec3(forward.x, 0d, forward.z);
        // When the center looks almost straight up or down, no horizontal facing is left to
        // compare against, so the candidate is accepted.
        if (facing.horizontalDistanceSqr() <= 1.0E-6) {
            return true;
        }
        Vec3 toTarget = candidate.position().subtract(center.position());
        Vec3 planar = new Vec3(toTarget.x, 0d, toTarget.z);
        // A candidate almost directly above or below the center has no horizontal direction and is
        // accepted too.
        if (planar.horizontalDistanceSqr() <= 1.0E-6) {
            return true;
        }
        double dot = facing.normalize().dot(planar.normalize());
        // Compares against the cosine of half the angle: with fov 90 the threshold is cos 45° ≈
        // 0.707, so a candidate 60° off the facing direction (dot 0.5) is rejected and one 30° off
        // (dot ≈ 0.87) is kept.
        double threshold = Math.cos(Math.toRadians(fovDegrees * 0.5d));
        return dot >= threshold;
    }

    private static boolean relationAllowed(Entity center, Entity candidate, String rawFilter) {
        // Null, blank and "any" filters are equivalent; matching is case-insensitive after
        // trimming.
        String filter = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
        if (filter.isBlank() || filter.equals("any")) {
            return true;
        }
		// Any filter text not listed here, such as "hostile", falls through to true and lets every
		// candidate pass.
		return switch (filter) {
			case "player", "players" -> candidate instanceof Player;
			case "non_player" -> !(candidate instanceof Player);
			case "self" -> candidate.getId() == center.getId();
			case "other", "non_self" -> candidate.getId() != center.getId();
			default -> true;
		};
    }

    private static boolean spawnParticles(JsonObject node, NodeContext ctx) {
        // The level comes from the entity input or trigger entity, and from the context's level
        // when neither exists; both branches below need it to be a ServerLevel.
        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        net.minecraft.world.level.Level level = entity == null ? ctx.level : entity.level();
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        Vec3 pos = positionInput(node, ctx, entity);
        if (pos == null) {
            return false;
        }
        // tryParse returns null for text that is not a valid resource location, which ends the
        // node with a false result.
        ResourceLocation id = ResourceLocation.tryParse(MgmcNodeSupport.stringInput(node, ctx, PARTICLE_ID));
        if (id == null) {
            return false;
        }
        String source = MgmcNodeSupport.stringInput(node, ctx, PARTICLE_SOURCE);
        // "custom" (trimmed, any case) routes to ParticleEffects.burst with the id as given; any
        // other source value uses the vanilla registry path below.
        if ("custom".equalsIgnoreCase(source == null ? "" : source.trim())) {
            double spread = Math.max(0d, MgmcNodeSupport.doubleInput(node, ctx, SPREAD));
            // Count is raised to at least 1 and spread to at least 0, so a zero or negative count
            // still emits one particle.
            int count = Math.max(1, MgmcNodeSupport.intInput(node, ctx, COUNT));
            ParticleGlowOverride glow = MgmcNodeSupport.booleanInput(node, ctx, EMISSIVE)
                    ? new ParticleGlowOverride(1, true, ParticleGlowOverride.Emissive.DEFAULT,
                    ParticleGlowOverride.Bloom.DEFAULT, ParticleGlowOverride.ScreenLight.DEFAULT)
                    : ParticleGlowOverride.NONE;
            ParticleEffects.burst(level, id, pos, new Quaternionf(), new Vec3(spread, spread, spread),
                    false, count, false, glow, 0f);
            return true;
        }
        // Only SimpleParticleType entries are accepted, because types that need extra options,
        // such as dust or block particles, are not of that class and cannot be sent without them;
        // those ids give false.
        Object particleType = BuiltInRegistries.PARTICLE_TYPE.get(id);
        if (!(particleType instanceof SimpleParticleType options)) {
            return false;
        }
        double spread = Math.max(0d, MgmcNodeSupport.doubleInput(node, ctx, SPREAD));
        // The spread is used as the offset on all three axes and the speed as the particle speed
        // argument; count, spread and speed get the same clamping as the custom path.
        serverLevel.sendParticles(
                options,
                pos.x,
                pos.y,
                pos.z,
                Math.max(1, MgmcNodeSupport.intInput(node, ctx, COUNT)),
                spread,
                spread,
                spread,
                Math.max(0d, MgmcNodeSupport.doubleInput(node, ctx, SPEED))
        );
        return true;
    }

    private static boolean playSound(JsonObject node, NodeContext ctx) {
        // Unlike the particle node, there is no fallback to a bare level: without an entity input
        // or trigger entity the node returns false.
        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        if (entity == null) {
            return false;
        }
        ResourceLocation id = ResourceLocation.tryParse(MgmcNodeSupport.stringInput(node, ctx, SOUND_ID));
        if (id == null) {
            return false;
        }
        SoundSource source = soundSource(MgmcNodeSupport.stringInput(node, ctx, SOURCE));
        // Volume is floored at 0 and pitch at 0.01, so a pitch of -1 becomes 0.01 instead of
        // reaching the sound system as a negative value.
        float volume = Math.max(0f, MgmcNodeSupport.floatInput(node, ctx, VOLUME));
        float pitch = Math.max(0.01f, MgmcNodeSupport.floatInput(node, ctx, PITCH));
        // On the server a payload is sent to every player tracking the entity, plus the entity
        // itself when it is a player; on a client level the sound is played locally at the entity
        // instead.
        if (entity.level() instanceof ServerLevel) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new ImmediateSoundPayload(
                    id,
                    source,
                    entity.position(),
                    pitch,
                    volume
            ));
        } else {
            // A variable-range event is built straight from the id without a registry lookup, so
            // any id that parses reaches playLocalSound.
            net.minecraft.sounds.SoundEvent sound = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id);
            entity.level().playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                    sound, source, volume, pitch, false);
        }
        return true;
    }

    /**
     * Picks the position in priority order: an explicitly set xyz pin, the collision_position
     * context property, the executor's hit position, then the entity's own position, and null when
     * none of these exist.
     */
    private static Vec3 positionInput(JsonObject node, NodeContext ctx, Entity entity) {
        if (hasExplicitInput(node, XYZ)) {
            XYZ xyz = MgmcNodeSupport.xyzInput(node, ctx, XYZ);
            if (xyz != null) {
                return new Vec3(xyz.x(), xyz.y(), xyz.z());
            }
        }
        Object collisionPosition = ctx.properties.get("collision_position");
        if (collisionPosition instanceof Vec3 position) {
            return position;
        }
        Vec3 hitPosition = ActionNotifyGraphBlueprintExecutor.hitPosition(ctx);
        if (hitPosition != null) {
            return hitPosition;
        }
        return entity == null ? null : entity.position();
    }

    /**
     * Reports whether a pin was actually set in the node JSON. A link counts as set; for a literal
     * value, a missing or JSON null value and a blank string count as unset, while a number, a
     * boolean, an object or a non-blank string count as set. For example {"value":""} gives false
     * and {"value":0} gives true.
     */
    static boolean hasExplicitInput(JsonObject node, String pinId) {
        if (!node.has("inputs") || !node.get("inputs").isJsonObject()) {
            return false;
        }
        JsonObject inputs = node.getAsJsonObject("inputs");
        if (!inputs.has(pinId) || !inputs.get(pinId).isJsonObject()) {
            return false;
        }
        JsonObject input = inputs.getAsJsonObject(pinId);
        if (input.has("type") && "link".equals(input.get("type").getAsString())) {
            return true;
        }
        var value = input.get("value");
        if (value == null || value.isJsonNull()) {
            return false;
        }
        return !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || !value.getAsString().isBlank();
    }

    /**
     * Matches the enum name after trimming and upper-casing, so "hostile" gives HOSTILE; null,
     * blank or unknown names fall back to PLAYERS.
     */
    private static SoundSource soundSource(String raw) {
        if (raw == null || raw.isBlank()) {
            return SoundSource.PLAYERS;
        }
        try {
            return SoundSource.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return SoundSource.PLAYERS;
        }
    }

    /**
     * Accepts hex text with an optional '#' and then an optional 0x prefix, so "#FFD65A",
     * "0xffd65a" and "FFD65A" all give 0xFFD65A. parseUnsignedInt lets eight digits such as
     * "80FF0000" fill the whole int, while more digits or non-hex text fall back to the same
     * default as the color pin.
     */
    private static int parseColor(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0xFFD65A;
        }
        String text = raw.trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        if (text.startsWith("0x") || text.startsWith("0X")) {
            text = text.substring(2);
        }
        try {
            return Integer.parseUnsignedInt(text, 16);
        } catch (NumberFormatException ignored) {
            return 0xFFD65A;
        }
    }

    /**
     * Handler for target-based effect nodes. It stores the affected count under COUNT, sets the
     * result to whether that count was above zero, and then fires the exec output, so nodes
     * reached from that output read this run's values.
     */
    private abstract static class CountNodeHandler extends ResultNodeHandler {
        protected void finish(JsonObject node, NodeContext ctx, int count) {
            MgmcNodeSupport.setRuntime(node, ctx, COUNT, count);
            MgmcNodeSupport.setResult(node, ctx, count > 0);
            MgmcNodeSupport.trigger(node, ctx);
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            if (COUNT.equals(portId)) {
                // Before the node has run, the count pin reads 0; every other port, including
                // result, returns the stored result.
                return MgmcNodeSupport.getRuntime(node, ctx, COUNT, 0);
            }
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }

    /**
     * Base handler for nodes whose only output value is a boolean result. The result is stored
     * before trigger runs the exec output, and getValue returns it for any port id.
     */
    private abstract static class ResultNodeHandler extends NodeHelper.NodeHandlerAdapter {
        protected void finish(JsonObject node, NodeContext ctx, boolean result) {
            MgmcNodeSupport.setResult(node, ctx, result);
            MgmcNodeSupport.trigger(node, ctx);
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
