/*
 * Registers blueprint nodes that drive and inspect entity skills: one command node for each of
 * activate, cancel, grant and remove, plus a query node. Each command node resolves its entity
 * input to a server-thread living entity and checks that the pack id equals the entity's current
 * pack. It expands the skill id into keys through SkillGrants.targets, then calls SkillRuntime or
 * SkillGrants for the operation. Any failure becomes a failure_reason string, result is true only
 * when that string is empty, and the exec output fires either way.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.skill;

import cn.velvatec.gas.runtime.SkillGrants;
import cn.velvatec.gas.runtime.SkillRuntime;
import cn.velvatec.pack.EntityAssetPack;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.LivingEntity;

public final class BlueprintSkillNodes {
    /**
     * Guards register so the node types are added once; compareAndSet lets only the first caller
     * through, even when calls race.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static final String CATEGORY = "node_category.state_tree.skill";

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        // Each operation becomes its own node type, e.g. "grant" registers "grant_skill" with
        // label key "node.skill.grant.name".
        for (String operation : List.of("activate", "cancel", "grant", "remove")) registerCommand(operation);
        registerQuery();
    }

    private static void registerCommand(String operation) {
        NodeHelper builder = NodeHelper.setup("dbe_npc", operation + "_skill", "node.skill." + operation + ".name").category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE).execIn().execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input("pack_id", "node.action.port.pack_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "default")
                .input("skill_id", "node.skill.port.skill_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .output("result", "node.action.port.accepted", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output("failure_reason", "node.action.port.failure_reason", NodeDefinition.PortType.STRING, 0xFFFFCC00);
        // Only grant and remove get a source port, because only the default branch below reads it.
        if (operation.equals("grant") || operation.equals("remove")) builder.input("source", "node.skill.port.source", NodeDefinition.PortType.STRING, 0xFFFFCC00, "blueprint");
        builder.register(new NodeHelper.NodeHandlerAdapter() {
            @Override public void execute(JsonObject node, NodeContext ctx) {
                // Stays empty on success, which setResult below turns into result = true.
                String failure = "";
                try {
                    var owner = owner(node, ctx);
                    String pack = MgmcNodeSupport.stringInput(node, ctx, "pack_id");
                    String id = MgmcNodeSupport.stringInput(node, ctx, "skill_id");
                    // Resolved before the switch, so an invalid entity, a wrong thread or a pack
                    // mismatch fails every operation before anything changes.
                    List<String> keys = targets(owner, pack, id);
                    switch (operation) {
                        case "activate" -> {
                            // An id ending in "/" names a whole group, and activation needs a
                            // single skill because only the first key is used.
                            if (id.endsWith("/")) throw new IllegalArgumentException("释放时请选择单个技能");
                            String reason = SkillRuntime.INSTANCE.activate(owner, keys.get(0));
                            // A non-null return from activate is a refusal reason; null means the
                            // skill was activated.
                            if (reason != null) failure = reason;
                        }
                        // Cancel accepts either a single skill or a group and cancels every
                        // resolved key.
                        case "cancel" -> keys.forEach(key -> SkillRuntime.INSTANCE.cancel(owner, key));
                        default -> {
                            // Grant and remove work only on whole groups, so the id must end in
                            // "/".
                            if (!id.endsWith("/")) throw new IllegalArgumentException("授予与移除必须选择整个技能组");
                            String source = MgmcNodeSupport.stringInput(node, ctx, "source").trim();
                            if (source.isEmpty()) throw new IllegalArgumentException("授予来源不能为空");
                            // The source is namespaced, e.g. "quest" becomes "blueprint:quest";
                            // the boolean is true for grant and false for remove.
                            SkillGrants.INSTANCE.change(owner, keys, "blueprint:" + source, operation.equals("grant"));
                        }
                    }
                } catch (Exception error) { failure = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage(); }
                // The outcome is stored in the node's runtime state before trigger fires, so
                // downstream nodes read this run's values.
                MgmcNodeSupport.setResult(node, ctx, failure.isEmpty()); MgmcNodeSupport.setRuntime(node, ctx, "failure_reason", failure); MgmcNodeSupport.trigger(node, ctx);
            }
            // Outputs return what the last execute stored; failure_reason reads as "" before any
            // run.
            @Override public Object getValue(JsonObject node, String port, NodeContext ctx) { return port.equals("result") ? MgmcNodeSupport.getResult(node, ctx) : MgmcNodeSupport.getRuntime(node, ctx, "failure_reason", ""); }
        });
    }

    /**
     * The query node has no exec pins; every output read re-resolves the owner and keys, so values
     * reflect the current state.
     */
    private static void registerQuery() {
        NodeHelper.setup("dbe_npc", "query_skill", "node.skill.query.name").category(CATEGORY).color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input("pack_id", "node.action.port.pack_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "default")
                .input("skill_id", "node.skill.port.skill_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .output("found", "node.skill.port.found", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output("granted", "node.skill.port.granted", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output("active", "node.skill.port.active", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output("inactive", "node.skill.port.inactive", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output("cooldown_ticks", "node.skill.port.cooldown", NodeDefinition.PortType.INT, 0xFF33AA33)
                .registerValue((node, port, ctx) -> {
                    try {
                        var owner = owner(node, ctx); List<String> keys = targets(owner, MgmcNodeSupport.stringInput(node, ctx, "pack_id"), MgmcNodeSupport.stringInput(node, ctx, "skill_id"));
                        return switch (port) {
                            // found is true whenever owner and pack resolution succeed; resolution
                            // failures go to the catch below.
                            case "found" -> true;
                            // granted needs every key in the group to be owned, while active needs
                            // any one key to be running.
                            case "granted" -> keys.stream().allMatch(key -> SkillGrants.INSTANCE.owns(owner, key));
                            case "active" -> keys.stream().anyMatch(key -> SkillRuntime.INSTANCE.isActive(owner, key));
                            case "inactive" -> keys.stream().noneMatch(key -> SkillRuntime.INSTANCE.isActive(owner, key));
                            // For a group this reports the longest remaining cooldown, and 0 when
                            // no keys resolve.
                            case "cooldown_ticks" -> keys.stream().mapToLong(key -> SkillRuntime.INSTANCE.remaining(owner, key)).max().orElse(0L);
                            default -> null;
                        };
                    } catch (IllegalArgumentException error) { return port.equals("cooldown_ticks") ? 0L : port.equals("inactive"); }
                });
    }

    /**
     * Rejects values that are not living entities, and any entity on the client side, without a
     * server, or reached off the server's own thread.
     */
    private static LivingEntity owner(JsonObject node, NodeContext ctx) {
        Object value = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        if (!(value instanceof net.minecraft.world.entity.LivingEntity entity)) throw new IllegalArgumentException("请选择有效的生物实体");
        if (entity.level().isClientSide || entity.getServer() == null || !entity.getServer().isSameThread()) throw new IllegalArgumentException("技能节点必须在服务端主线程执行");
        return entity;
    }

    /**
     * A skill is accepted only from the pack currently mounted on the owner, e.g. pack "default"
     * fails if the owner has a different pack.
     */
    private static List<String> targets(net.minecraft.world.entity.LivingEntity owner, String pack, String id) {
        if (!pack.equals(EntityAssetPack.INSTANCE.current(owner))) throw new IllegalArgumentException("技能必须属于角色已挂载的包");
        return SkillGrants.INSTANCE.targets(pack, id);
    }
}
