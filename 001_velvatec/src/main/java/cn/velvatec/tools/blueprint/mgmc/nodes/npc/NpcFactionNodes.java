/*
 * Registers five blueprint nodes over the NPC faction service. Two are pure: one reads an entity's
 * faction and one queries the relation between two faction ids. Three are exec nodes that set an
 * NPC's faction, write a hostile or neutral relation, and create a faction. The exec nodes share
 * ResultHandler: execute computes a boolean, then finish stores it and fires the exec output, and
 * later reads of the result port return the stored value. factionOf is shared by the read node and
 * by the set node's check.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.npc;

import cn.velvatec.npc.ai.access.NpcAiAccess;
import cn.velvatec.npc.ai.faction.core.NpcFactionService;
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation;
import cn.velvatec.npc.entity.BlankNpcEntity;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** NPC 阵营节点：读取与设置实体阵营、查询阵营关系、设置敌对与定义阵营。 */
public final class NpcFactionNodes {
    /**
     * One flag covers all five nodes; it is set before any of them is registered, so a failure
     * partway leaves the rest unregistered for the life of the class.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.npc.attribute.faction";

    private static final String ENTITY = "entity";
    private static final String FACTION_ID = "faction_id";
    private static final String SOURCE_FACTION = "source_faction";
    private static final String TARGET_FACTION = "target_faction";
    private static final String RELATION = "relation";
    private static final String IS_HOSTILE = "is_hostile";
    private static final String IS_FRIENDLY = "is_friendly";
    private static final String IS_NEUTRAL = "is_neutral";
    private static final String HOSTILE = "hostile";
    private static final String DISPLAY_NAME = "display_name";
    private static final String PLAYER_RELATION = "player_relation";
    private static final String RESULT = "result";

    /**
     * Pin colours reused by every node here so that ports of one type look alike across them.
     */
    private static final int ENTITY_COLOR = -11141121;
    private static final int STRING_COLOR = -13312;
    private static final int BOOLEAN_COLOR = -7208703;

    private NpcFactionNodes() {
    }

    public static void register() {
        // Only the first caller registers, so each node id is set up once.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // If any of these calls throws, the flag is already set, so a later register call will not
        // attempt the remaining nodes.
        registerGetEntityFaction();
        registerSetEntityFaction();
        registerFactionRelation();
        registerSetFactionHostile();
        registerDefineFaction();
    }

    /** Only NPCs carry a faction; any other entity, or none, reads as an empty id. */
    private static void registerGetEntityFaction() {
        // No exec pins: the engine pulls faction_id on demand, so the entity is resolved and its
        // faction read again on every pull.
        NodeHelper.setup("dbe_npc", "get_entity_faction", "node.npc.get_entity_faction.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_FACTION_ATTRIBUTE)
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, ENTITY_COLOR)
                .output(FACTION_ID, "node.npc.port.faction_id", NodeDefinition.PortType.STRING, STRING_COLOR)
                .registerValue((node, portId, ctx) -> factionOf(MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY)));
    }

    /**
     * Exec node that writes through the NPC AI access layer rather than the faction service, then
     * checks the outcome against the service.
     */
    private static void registerSetEntityFaction() {
        NodeHelper.setup("dbe_npc", "set_entity_faction", "node.npc.set_entity_faction.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_FACTION_ATTRIBUTE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, ENTITY_COLOR)
                .input(FACTION_ID, "node.npc.port.faction_id", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // A null mob skips the write and leaves result false, but finish still
                        // runs, so the exec chain continues either way.
                        Mob mob = MgmcNodeSupport.mobOrTrigger(node, ctx, ENTITY);
                        String factionId = MgmcNodeSupport.stringInput(node, ctx, FACTION_ID);
                        boolean result = false;
                        if (mob != null) {
                            // The faction service replaces a missing faction with an existing
                            // one, so the result tells whether the NPC now has the faction asked
                            // for.
                            NpcAiAccess.INSTANCE.setFactionId(mob, factionId);
                            // A Mob that is not a BlankNpcEntity gives false even after
                            // setFactionId runs, since factionOf reads it as an empty id. For an
                            // NPC, the result is true only when factionOf now returns exactly what
                            // normalizeFactionId makes of the requested id.
                            result = mob instanceof BlankNpcEntity
                                    && Objects.equals(factionOf(mob), NpcFactionService.INSTANCE.normalizeFactionId(factionId));
                        }
                        finish(node, ctx, result);
                    }
                });
    }

    /**
     * A pure node; the relation is the stored one in either direction, friendly within one
     * faction and neutral otherwise or when a faction is unknown.
     */
    private static void registerFactionRelation() {
        NodeHelper.setup("dbe_npc", "faction_relation", "node.npc.faction_relation.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_FACTION_ATTRIBUTE)
                .input(SOURCE_FACTION, "node.npc.port.source_faction", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(TARGET_FACTION, "node.npc.port.target_faction", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .output(RELATION, "node.npc.port.relation", NodeDefinition.PortType.STRING, STRING_COLOR)
                .output(IS_HOSTILE, "node.npc.port.is_hostile", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .output(IS_FRIENDLY, "node.npc.port.is_friendly", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .output(IS_NEUTRAL, "node.npc.port.is_neutral", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .registerValue((node, portId, ctx) -> {
                    // Both ids are read again for each port pull, and each output makes its own
                    // service call, so reading all four outputs queries the service four times.
                    String source = MgmcNodeSupport.stringInput(node, ctx, SOURCE_FACTION);
                    String target = MgmcNodeSupport.stringInput(node, ctx, TARGET_FACTION);
                    NpcFactionService service = NpcFactionService.INSTANCE;
                    return switch (portId) {
                        // The relation is given by its name, as the faction editor writes it.
                        case RELATION -> service.getRelation(source, target).name();
                        // Each boolean comes from its own service query, not from the getRelation
                        // result used for the RELATION port.
                        case IS_HOSTILE -> service.isAggressive(source, target);
                        case IS_FRIENDLY -> service.isFriendly(source, target);
                        case IS_NEUTRAL -> service.isNeutral(source, target);
                        // An unrecognised port id returns null rather than a boolean.
                        default -> null;
                    };
                });
    }

    /**
     * Writes the relation from the source faction to the target: hostile, or neutral when hostile
     * is false. Result is true when both factions exist, which is when the relation is stored.
     */
    private static void registerSetFactionHostile() {
        NodeHelper.setup("dbe_npc", "set_faction_hostile", "node.npc.set_faction_hostile.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_FACTION_ATTRIBUTE)
                .execIn()
                .input(SOURCE_FACTION, "node.npc.port.source_faction", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(TARGET_FACTION, "node.npc.port.target_faction", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(HOSTILE, "node.npc.port.hostile", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR, true)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        NpcFactionService service = NpcFactionService.INSTANCE;
                        String source = MgmcNodeSupport.stringInput(node, ctx, SOURCE_FACTION);
                        String target = MgmcNodeSupport.stringInput(node, ctx, TARGET_FACTION);
                        // HOSTILE defaults to true when unconnected. A false input writes NEUTRAL,
                        // so this node can never set FRIENDLY; for example, hostile=false between
                        // two existing factions stores NEUTRAL and reports true.
                        NpcFactionRelation relation = MgmcNodeSupport.booleanInput(node, ctx, HOSTILE)
                                ? NpcFactionRelation.HOSTILE
                                : NpcFactionRelation.NEUTRAL;
                        service.setRelation(source, target, relation);
                        // The result comes from two getFaction lookups made after the write, so it
                        // is false when either id is unknown to the service.
                        finish(node, ctx, service.getFaction(source) != null && service.getFaction(target) != null);
                    }
                });
    }

    /**
     * Creates a faction; an existing id is left as it is and gives false. A blank display name
     * takes the id, and the player relation is a relation name (unknown names read as neutral).
     */
    private static void registerDefineFaction() {
        NodeHelper.setup("dbe_npc", "define_faction", "node.npc.define_faction.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_FACTION_ATTRIBUTE)
                .execIn()
                .input(FACTION_ID, "node.npc.port.faction_id", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(DISPLAY_NAME, "node.npc.port.display_name", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(PLAYER_RELATION, "node.npc.port.player_relation", NodeDefinition.PortType.STRING, STRING_COLOR,
                        NpcFactionRelation.NEUTRAL.name())
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        String factionId = MgmcNodeSupport.stringInput(node, ctx, FACTION_ID);
                        String displayName = MgmcNodeSupport.stringInput(node, ctx, DISPLAY_NAME);
                        // The player relation goes through relation(), so a misspelt name still
                        // creates the faction, with a NEUTRAL player relation, instead of failing.
                        // A null faction id turns a blank display name into an empty string rather
                        // than null. createFaction's boolean is reported as is.
                        boolean created = NpcFactionService.INSTANCE.createFaction(
                                factionId,
                                displayName == null || displayName.isBlank() ? Objects.toString(factionId, "") : displayName,
                                relation(MgmcNodeSupport.stringInput(node, ctx, PLAYER_RELATION))
                        );
                        finish(node, ctx, created);
                    }
                });
    }

    /** The NPC's faction id, resolved to an existing faction; "" for anything that is not an NPC. */
    private static String factionOf(Entity entity) {
        // The pattern match also rejects null, so a missing entity lands here and returns an empty
        // id without touching the service.
        if (!(entity instanceof BlankNpcEntity npc)) {
            return "";
        }
        // A null id from the service also becomes an empty string, so callers of factionOf never
        // receive null; set_entity_faction compares this string directly.
        return Objects.toString(NpcFactionService.INSTANCE.getNpcFactionId(npc), "");
    }

    /**
     * Parses a relation name leniently: null, blank or unknown input gives NEUTRAL, and matching
     * ignores case and surrounding spaces.
     */
    private static NpcFactionRelation relation(String raw) {
        if (raw == null || raw.isBlank()) {
            return NpcFactionRelation.NEUTRAL;
        }
        try {
            return NpcFactionRelation.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // Any name matching no constant falls back to NEUTRAL rather than failing the node.
            return NpcFactionRelation.NEUTRAL;
        }
    }

    /** Stores the result before the exec output fires, so nodes run downstream can read it. */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        /**
         * Each execute above ends with exactly one finish call on every path, so each run sets the
         * result once and fires the output once.
         */
        protected void finish(JsonObject node, NodeContext ctx, boolean result) {
            MgmcNodeSupport.setResult(node, ctx, result);
            MgmcNodeSupport.trigger(node, ctx);
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            // Every port id on these handlers reads the same stored result; the three exec nodes
            // declare only the result output.
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
