/*
 * Registers blueprint nodes that read and write an NPC's basic and attack settings: name, health,
 * max health, movement speed, vision angle and range, attack damage, melee range and attack
 * interval. Most settings get a pure getter from registerGetter and an exec setter from
 * registerSetter. Both resolve a Mob from the entity port or the trigger and hand it to a
 * MobReader or MobWriter lambda. Attribute settings go through baseValue and setBaseValue on the
 * attribute's base value, while vision and melee settings go to the NpcSearchConfig and
 * NpcCombatConfig objects that NpcAiAccess returns for the mob. Two extra pure nodes are also
 * registered: one outputs all basic values at once, and one reads the modified attack damage of
 * any living entity.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.npc;

import cn.velvatec.npc.ai.access.NpcAiAccess;
import cn.velvatec.npc.entity.data.config.NpcCombatConfig;
import cn.velvatec.npc.entity.data.config.NpcSearchConfig;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** NPC 基础与攻击属性的读写节点：名称、生命、移速、视野与攻击设置。 */
public final class NpcDataNodes {
    /**
     * Flipped by the first register() call.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    /**
     * Category keys that split the nodes into basic and attack groups in the node menu.
     */
    private static final String CATEGORY_BASIC = "node_category.npc.attribute.basic";
    private static final String CATEGORY_ATTACK = "node_category.npc.attribute.attack";

    /**
     * Port ids used in port declarations, input reads and the switch in registerBasicData; a
     * renamed constant changes all of these together, but a literal typed elsewhere would drift.
     */
    private static final String ENTITY = "entity";
    private static final String NAME = "name";
    private static final String CURRENT_HEALTH = "current_health";
    private static final String MAX_HEALTH = "max_health";
    private static final String MOVEMENT_SPEED = "movement_speed";
    private static final String VISION_FOV = "vision_fov";
    private static final String VISION_RANGE = "vision_range";
    private static final String ATTACK_DAMAGE = "attack_damage";
    private static final String ATTACK_RANGE = "attack_range";
    private static final String ATTACK_INTERVAL = "attack_interval";

    /**
     * Port colours, one per port type, reused by every node here.
     */
    private static final int ENTITY_COLOR = -11141121;
    private static final int STRING_COLOR = -13312;
    private static final int FLOAT_COLOR = -11141291;
    private static final int INT_COLOR = -13391309;
    private static final int BOOLEAN_COLOR = -7208703;

    private NpcDataNodes() {
    }

    public static void register() {
        // compareAndSet lets only the first caller register, so each node id is set up once.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerBasicData();

        // With no mob resolved, the name getter outputs "".
        registerGetter(CATEGORY_BASIC, "get_npc_name", NAME, "node.mgmc.port.name",
                NodeDefinition.PortType.STRING, STRING_COLOR, "", NpcDataNodes::name);
        registerSetter(CATEGORY_BASIC, "set_npc_name", NAME, "node.mgmc.port.name",
                NodeDefinition.PortType.STRING, STRING_COLOR, "",
                (mob, node, ctx) -> {
                    // The name is always replaced, as the NPC editor does when it saves a name.
                    mob.setCustomName(Component.literal(MgmcNodeSupport.stringInput(node, ctx, NAME)));
                    return true;
                });

        // The getter's fallback is 0; the setter's value input defaults to 20 when unwired.
        registerGetter(CATEGORY_BASIC, "get_npc_current_health", CURRENT_HEALTH, "node.npc.port.current_health",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 0f, LivingEntity::getHealth);
        registerSetter(CATEGORY_BASIC, "set_npc_current_health", CURRENT_HEALTH, "node.npc.port.current_health",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 20d,
                (mob, node, ctx) -> {
                    // setHealth keeps the value within 0 and the current max health.
                    mob.setHealth(MgmcNodeSupport.floatInput(node, ctx, CURRENT_HEALTH));
                    return true;
                });

        registerGetter(CATEGORY_BASIC, "get_npc_max_health", MAX_HEALTH, "node.npc.port.max_health",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 0f,
                mob -> baseValue(mob, Attributes.MAX_HEALTH));
        registerSetter(CATEGORY_BASIC, "set_npc_max_health", MAX_HEALTH, "node.npc.port.max_health",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 20d,
                (mob, node, ctx) -> {
                    // Example: health 30 with a new max of 20 ends with base 20 and health 20;
                    // health 10 with a new max of 40 keeps health 10.
                    float maxHealth = MgmcNodeSupport.floatInput(node, ctx, MAX_HEALTH);
                    // Without a max health attribute the node returns false and health is not
                    // touched; the base is written before the clamp so setHealth measures against
                    // the new maximum.
                    if (!setBaseValue(mob, Attributes.MAX_HEALTH, maxHealth)) {
                        return false;
                    }
                    // As in the NPC editor, current health is only lowered to fit a smaller
                    // maximum; raising the maximum leaves it unchanged.
                    mob.setHealth(Math.min(mob.getHealth(), maxHealth));
                    return true;
                });

        registerGetter(CATEGORY_BASIC, "get_npc_movement_speed", MOVEMENT_SPEED, "node.npc.port.movement_speed",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 0f,
                mob -> baseValue(mob, Attributes.MOVEMENT_SPEED));
        // The speed is read as a double to match the attribute; the input defaults to 0.35.
        registerSetter(CATEGORY_BASIC, "set_npc_movement_speed", MOVEMENT_SPEED, "node.npc.port.movement_speed",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 0.35d,
                (mob, node, ctx) -> setBaseValue(mob, Attributes.MOVEMENT_SPEED,
                        MgmcNodeSupport.doubleInput(node, ctx, MOVEMENT_SPEED)));

        registerGetter(CATEGORY_BASIC, "get_npc_vision_fov", VISION_FOV, "node.npc.port.vision_fov",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 0f,
                mob -> search(mob).getVisionFov());
        registerSetter(CATEGORY_BASIC, "set_npc_vision_fov", VISION_FOV, "node.npc.port.vision_fov",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 130d,
                (mob, node, ctx) -> {
                    // The float input is handed to the search config unchanged; any limits are up
                    // to NpcSearchConfig.
                    search(mob).setVisionFov(MgmcNodeSupport.floatInput(node, ctx, VISION_FOV));
                    return true;
                });

        registerGetter(CATEGORY_BASIC, "get_npc_vision_range", VISION_RANGE, "node.npc.port.vision_range",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 0f,
                mob -> search(mob).getVisionRange());
        registerSetter(CATEGORY_BASIC, "set_npc_vision_range", VISION_RANGE, "node.npc.port.vision_range",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 16d,
                (mob, node, ctx) -> {
                    search(mob).setVisionRange(MgmcNodeSupport.floatInput(node, ctx, VISION_RANGE));
                    return true;
                });

        // Registered between the basic and attack pairs; unlike them, it reads the modified value
        // rather than the base value.
        registerEntityAttackDamage();

        // Reads the base value only, so equipment or effect modifiers do not show here.
        registerGetter(CATEGORY_ATTACK, "get_npc_attack_damage", ATTACK_DAMAGE, "node.npc.port.attack_damage",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 0f,
                mob -> baseValue(mob, Attributes.ATTACK_DAMAGE));
        registerSetter(CATEGORY_ATTACK, "set_npc_attack_damage", ATTACK_DAMAGE, "node.npc.port.attack_damage",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 2d,
                (mob, node, ctx) -> setBaseValue(mob, Attributes.ATTACK_DAMAGE,
                        MgmcNodeSupport.doubleInput(node, ctx, ATTACK_DAMAGE)));

        // The melee range is a double in the combat config and is narrowed to float for the FLOAT
        // port.
        registerGetter(CATEGORY_ATTACK, "get_npc_attack_range", ATTACK_RANGE, "node.npc.port.attack_range",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 0f,
                mob -> (float) combat(mob).getMeleeRange());
        registerSetter(CATEGORY_ATTACK, "set_npc_attack_range", ATTACK_RANGE, "node.npc.port.attack_range",
                NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 2d,
                (mob, node, ctx) -> {
                    combat(mob).setMeleeRange(MgmcNodeSupport.doubleInput(node, ctx, ATTACK_RANGE));
                    return true;
                });

        // An int port whose fallback is the integer 0, matching the INT type.
        registerGetter(CATEGORY_ATTACK, "get_npc_attack_interval", ATTACK_INTERVAL, "node.npc.port.attack_interval",
                NodeDefinition.PortType.INT, INT_COLOR, 0, mob -> combat(mob).getBaseMeleeInterval());
        registerSetter(CATEGORY_ATTACK, "set_npc_attack_interval", ATTACK_INTERVAL, "node.npc.port.attack_interval",
                NodeDefinition.PortType.INT, INT_COLOR, NpcCombatConfig.DEFAULT_BASE_MELEE_INTERVAL_TICKS,
                (mob, node, ctx) -> {
                    // The combat config's setter normalizes the ticks (non-positive gives the
                    // default, small values are raised to the minimum).
                    combat(mob).setBaseMeleeInterval(MgmcNodeSupport.intInput(node, ctx, ATTACK_INTERVAL));
                    return true;
                });
    }

    /**
     * One pure node with every basic setting of the NPC; an entity that is not a Mob reads as an
     * empty name and zeros.
     */
    private static void registerBasicData() {
        // Pure node: it has no exec ports and computes each output when that output is read.
        NodeHelper.setup("dbe_npc", "get_npc_basic_data", "node.npc.get_npc_basic_data.name")
                .category(CATEGORY_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, ENTITY_COLOR)
                .output(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, STRING_COLOR)
                .output(CURRENT_HEALTH, "node.npc.port.current_health", NodeDefinition.PortType.FLOAT, FLOAT_COLOR)
                .output(MAX_HEALTH, "node.npc.port.max_health", NodeDefinition.PortType.FLOAT, FLOAT_COLOR)
                .output(MOVEMENT_SPEED, "node.npc.port.movement_speed", NodeDefinition.PortType.FLOAT, FLOAT_COLOR)
                .output(VISION_FOV, "node.npc.port.vision_fov", NodeDefinition.PortType.FLOAT, FLOAT_COLOR)
                .output(VISION_RANGE, "node.npc.port.vision_range", NodeDefinition.PortType.FLOAT, FLOAT_COLOR)
                .registerValue((node, portId, ctx) -> {
                    // The mob is resolved again on each port read, so reading all six outputs
                    // resolves it six times.
                    Mob mob = MgmcNodeSupport.mobOrTrigger(node, ctx, ENTITY);
                    if (mob == null) {
                        // Without a mob, the name port gives "" and each numeric port gives 0f, so
                        // each port keeps its declared type.
                        return NAME.equals(portId) ? "" : 0f;
                    }
                    return switch (portId) {
                        case NAME -> name(mob);
                        case CURRENT_HEALTH -> mob.getHealth();
                        case MAX_HEALTH -> baseValue(mob, Attributes.MAX_HEALTH);
                        case MOVEMENT_SPEED -> baseValue(mob, Attributes.MOVEMENT_SPEED);
                        case VISION_FOV -> search(mob).getVisionFov();
                        case VISION_RANGE -> search(mob).getVisionRange();
                        // Unreachable for the declared outputs; any other port id reads null.
                        default -> null;
                    };
                });
    }

    /**
     * Works on any living entity, players included, and reads the attack damage with every active
     * modifier applied; the NPC attack damage nodes read and write the base value instead.
     */
    private static void registerEntityAttackDamage() {
        NodeHelper.setup("dbe_npc", "get_entity_attack_damage", "node.npc.get_entity_attack_damage.name")
                .category(CATEGORY_ATTACK)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, ENTITY_COLOR)
                .output(ATTACK_DAMAGE, "node.npc.port.attack_damage", NodeDefinition.PortType.FLOAT, FLOAT_COLOR)
                .registerValue((node, portId, ctx) -> {
                    // Uses entityOrTrigger rather than mobOrTrigger, so players and living
                    // entities that are not Mobs are accepted.
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                    if (!(entity instanceof LivingEntity living)) {
                        return 0f;
                    }
                    AttributeInstance attribute = living.getAttribute(Attributes.ATTACK_DAMAGE);
                    // getValue applies the active modifiers, e.g. a base of 2 with an added
                    // modifier of 3 reads 5; an entity without the attribute reads 0.
                    return attribute == null ? 0f : (float) attribute.getValue();
                });
    }

    /** A pure node with one output; the entity port falls back to the trigger entity. */
    private static void registerGetter(String category, String id, String portId, String portName,
                                       NodeDefinition.PortType type, int color, Object fallback,
                                       MobReader reader) {
        // The name key follows "node.npc.<id>.name", e.g. get_npc_name gives
        // node.npc.get_npc_name.name.
        NodeHelper.setup("dbe_npc", id, "node.npc." + id + ".name")
                .category(category)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, ENTITY_COLOR)
                .output(portId, portName, type, color)
                .registerValue((node, port, ctx) -> {
                    // The port argument is not consulted because the node has a single output.
                    Mob mob = MgmcNodeSupport.mobOrTrigger(node, ctx, ENTITY);
                    // The fallback must match the port type: "" for name, 0f for floats, 0 for the
                    // interval.
                    return mob == null ? fallback : reader.read(mob);
                });
    }

    /**
     * An exec node that writes one value; result is false when the entity is not a Mob or lacks
     * the attribute. The exec output fires either way.
     */
    private static void registerSetter(String category, String id, String portId, String portName,
                                       NodeDefinition.PortType type, int color, Object defaultValue,
                                       MobWriter writer) {
        // defaultValue becomes the default of the value input, used when that port is unwired.
        NodeHelper.setup("dbe_npc", id, "node.npc." + id + ".name")
                .category(category)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, ENTITY_COLOR)
                .input(portId, portName, type, color, defaultValue)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Mob mob = MgmcNodeSupport.mobOrTrigger(node, ctx, ENTITY);
                        // The && short-circuits, so the writer is not called when no Mob is
                        // resolved.
                        boolean result = mob != null && writer.write(mob, node, ctx);
                        // The result is stored before trigger so that nodes downstream of exec
                        // read this run's outcome.
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String port, NodeContext ctx) {
                        // Returns the stored result for any port asked; result is the only value
                        // output.
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /** The custom name when one is set, otherwise the entity type's name, as the NPC editor shows it. */
    private static String name(Mob mob) {
        Component custom = mob.getCustomName();
        // getString flattens the Component to its plain text.
        return custom != null ? custom.getString() : mob.getName().getString();
    }

    /** The base value the NPC editor shows and writes; 0 when the entity lacks the attribute. */
    private static float baseValue(Mob mob, Holder<Attribute> attribute) {
        AttributeInstance instance = mob.getAttribute(attribute);
        // The base excludes modifiers and is narrowed from double to float for the FLOAT ports.
        return instance == null ? 0f : (float) instance.getBaseValue();
    }

    /**
     * Returns false only when the mob lacks the attribute; otherwise it writes the value and
     * returns true.
     */
    private static boolean setBaseValue(Mob mob, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null) {
            return false;
        }
        instance.setBaseValue(value);
        return true;
    }

    private static NpcSearchConfig search(Mob mob) {
        // Getters and setters for vision both go through this lookup, so they act on whatever
        // config object NpcAiAccess returns for this mob.
        return NpcAiAccess.INSTANCE.getNpcSearchConfig(mob);
    }

    private static NpcCombatConfig combat(Mob mob) {
        // Melee range and interval nodes read and write through this lookup.
        return NpcAiAccess.INSTANCE.getNpcCombatConfig(mob);
    }

    @FunctionalInterface
    private interface MobReader {
        /**
         * The returned object must match the getter's output port type.
         */
        Object read(Mob mob);
    }

    @FunctionalInterface
    private interface MobWriter {
        /**
         * The returned boolean becomes the setter's result output.
         */
        boolean write(Mob mob, JsonObject node, NodeContext ctx);
    }
}
