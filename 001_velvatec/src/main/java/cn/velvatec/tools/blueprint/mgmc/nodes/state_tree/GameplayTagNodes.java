/*
 * Registers four blueprint nodes that add, remove, test and list gameplay tags on the context's
 * trigger entity through GameplayTagRuntimeService. Add and remove are execution nodes: during
 * execute they compute a boolean, store it with MgmcNodeSupport.setResult and then continue the
 * flow, and ResultHandler.getValue later returns that stored value when the result port is read.
 * Has and read are pure data nodes whose value is recomputed on every getValue call. Tag and
 * source strings all pass through text(), so a null input becomes an empty string and surrounding
 * whitespace is removed. A static atomic flag makes registration happen once, however often
 * register() is called.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.state_tree;

import cn.velvatec.tags.runtime.GameplayTagRuntimeService;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

/** 状态树触发载荷的通用游戏标签节点。 */
public final class GameplayTagNodes {
    /**
     * Starts false; the first register() call flips it to true, and every later call, including a
     * concurrent one, finds it already set.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.state_tree.data";
    private static final String TAG = "gameplay_tag";
    private static final String SOURCE = "source";
    private static final String EXACT = "exact";

    private GameplayTagNodes() {
    }

    /** 注册标签的添加、移除、查询与读取节点。 */
    public static void register() {
        // compareAndSet lets exactly one caller through, so the four node definitions are never
        // registered twice.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerAdd();
        registerRemove();
        registerHas();
        registerRead();
    }

    private static void registerAdd() {
        // The tag port defaults to an empty string and the source port to "state_tree"; an
        // unconnected source therefore records the tag under "state_tree".
        NodeHelper.setup("dbe_npc", "add_gameplay_tag", "node.state_tree.add_gameplay_tag.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .execIn()
                .input(TAG, "node.state_tree.port.gameplay_tag", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(SOURCE, "node.state_tree.port.tag_source", NodeDefinition.PortType.STRING,
                        -13312, "state_tree")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Both strings are trimmed before reaching the service, so " stunned " and
                        // "stunned" name the same tag.
                        boolean result = GameplayTagRuntimeService.add(ctx.triggerEntity,
                                text(node, ctx, TAG), text(node, ctx, SOURCE));
                        // The result is stored before the flow continues, so nodes reached from
                        // this exec output read this run's value from the result port.
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static void registerRemove() {
        NodeHelper.setup("dbe_npc", "remove_gameplay_tag", "node.state_tree.remove_gameplay_tag.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .execIn()
                .input(TAG, "node.state_tree.port.gameplay_tag", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(SOURCE, "node.state_tree.port.tag_source", NodeDefinition.PortType.STRING,
                        -13312, "state_tree")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Mirrors the add handler, including the default "state_tree" source and
                        // storing the result before continuing the flow.
                        boolean result = GameplayTagRuntimeService.remove(ctx.triggerEntity,
                                text(node, ctx, TAG), text(node, ctx, SOURCE));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static void registerHas() {
        // Has no exec ports, so it is evaluated lazily whenever a connected node asks for its
        // result.
        NodeHelper.setup("dbe_npc", "has_gameplay_tag", "node.state_tree.has_gameplay_tag.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .input(TAG, "node.state_tree.port.gameplay_tag", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(EXACT, "node.state_tree.port.exact", NodeDefinition.PortType.BOOLEAN,
                        -7208703, false)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // The exact flag defaults to false and, like the tag, is read on each
                        // evaluation, so a changed input takes effect on the next query.
                        return GameplayTagRuntimeService.has(ctx.triggerEntity,
                                text(node, ctx, TAG), MgmcNodeSupport.booleanInput(node, ctx, EXACT));
                    }
                });
    }

    private static void registerRead() {
        NodeHelper.setup("dbe_npc", "read_gameplay_tags", "node.state_tree.read_gameplay_tags.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .output("list", "node.state_tree.port.gameplay_tags", NodeDefinition.PortType.LIST,
                        -16711681)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // The node has only one output, so portId is ignored and the service's
                        // value is returned for any port.
                        return GameplayTagRuntimeService.read(ctx.triggerEntity);
                    }
                });
    }

    private static String text(JsonObject node, NodeContext ctx, String port) {
        // Example: "  combat.stunned " yields "combat.stunned", and an absent value yields "".
        String value = MgmcNodeSupport.stringInput(node, ctx, port);
        return value == null ? "" : value.trim();
    }

    /**
     * Subclasses supply only execute; any port read returns the result that execute stored,
     * whatever the portId.
     */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
