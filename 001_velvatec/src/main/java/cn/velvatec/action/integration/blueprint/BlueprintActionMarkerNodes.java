package cn.velvatec.action.integration.blueprint;

import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

/** Action 标记子图的入口节点：播放经过标记时由标记子图执行器触发。 */
public final class BlueprintActionMarkerNodes {
    /**
     * Set once by the first register call.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.action.notify";

    private BlueprintActionMarkerNodes() {
    }

    /**
     * Registers the marker entry node.
     */
    public static void register() {
        // Registration runs at most once, even when called repeatedly or from several threads.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerEntry();
    }

    /**
     * A marker is passed at one instant, so unlike the window entry there is a single exec output
     * and no update or exit phase.
     */
    private static void registerEntry() {
        // There are no inputs; the marker graph executor starts the node when playback passes a
        // marker.
        NodeHelper.setup("dbe_npc", "on_action_marker", "node.npc.on_action_marker.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output("exec", "node.npc.action_marker.port.enter", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Fires the single exec output at once; the node keeps no state between
                        // passes.
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // The entity output is the context's trigger entity; every other port
                        // reads null.
                        return "entity".equals(portId) ? ctx.triggerEntity : null;
                    }
                });
    }
}
