/*
 * Registers blueprint nodes that add, remove and check gameplay tags on the player that triggered
 * the blueprint, all through PlayerGameplayTagService. Add and remove are exec nodes: they call
 * the service with the trimmed tag and source, store its boolean through setResult, continue the
 * exec chain, and report that value through ResultHandler. The has node has no exec pins and asks
 * the service on every read of its result port. Registration happens once, guarded by REGISTERED.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.player;

import cn.velvatec.npc.player.PlayerGameplayTagService;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.player.Player;

/** 玩家 Gameplay-Tag 的添加、移除与查询节点, 作用于触发蓝图的玩家。 */
public final class PlayerGameplayTagNodes {
    /**
     * Flipped on the first register call and never reset, so the three nodes are registered once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.player.data";
    private static final String TAG = "gameplay_tag";
    private static final String SOURCE = "source";
    private static final String EXACT = "exact";

    private PlayerGameplayTagNodes() {
    }

    public static void register() {
        // Repeated or concurrent calls after the first return here without registering anything.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerAdd();
        registerRemove();
        registerHas();
    }

    private static void registerAdd() {
        // The tag defaults to "" and the source to "default"; text() trims both before they reach
        // the service.
        NodeHelper.setup("dbe_npc", "add_player_gameplay_tag", "node.player.add_player_gameplay_tag.name")
                .category(CATEGORY)
                .color(DbeNodeColors.PLAYER_DATA)
                .execIn()
                .input(TAG, "node.state_tree.port.gameplay_tag", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(SOURCE, "node.state_tree.port.tag_source", NodeDefinition.PortType.STRING,
                        -13312, "default")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The service prefixes the source with "state_tree:" and refuses anything
                        // but a server player, giving false.
                        boolean result = PlayerGameplayTagService.add(player(ctx),
                                text(node, ctx, TAG), text(node, ctx, SOURCE));
                        // Stored before triggering so that nodes further along the exec chain see
                        // this run's outcome.
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static void registerRemove() {
        NodeHelper.setup("dbe_npc", "remove_player_gameplay_tag", "node.player.remove_player_gameplay_tag.name")
                .category(CATEGORY)
                .color(DbeNodeColors.PLAYER_DATA)
                .execIn()
                .input(TAG, "node.state_tree.port.gameplay_tag", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(SOURCE, "node.state_tree.port.tag_source", NodeDefinition.PortType.STRING,
                        -13312, "default")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The same trimmed tag and source are passed as in add, so a tag added
                        // under a source can be removed with identical inputs.
                        boolean result = PlayerGameplayTagService.remove(player(ctx),
                                text(node, ctx, TAG), text(node, ctx, SOURCE));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /** A pure data node: the check runs each time its result port is read. */
    private static void registerHas() {
        // Without execIn or execOut this node never runs in the exec chain; its value is computed
        // only when read.
        NodeHelper.setup("dbe_npc", "has_player_gameplay_tag", "node.player.has_player_gameplay_tag.name")
                .category(CATEGORY)
                .color(DbeNodeColors.PLAYER_DATA)
                .input(TAG, "node.state_tree.port.gameplay_tag", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(EXACT, "node.state_tree.port.exact", NodeDefinition.PortType.BOOLEAN,
                        -7208703, false)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .registerValue((node, portId, ctx) -> PlayerGameplayTagService.has(player(ctx),
                        text(node, ctx, TAG), MgmcNodeSupport.booleanInput(node, ctx, EXACT)));
    }

    /** The player that triggered the run; null when it was not a player. */
    private static Player player(NodeContext ctx) {
        // A pattern match on Player, so a non-player trigger entity reaches the service as null.
        return ctx.triggerEntity instanceof Player player ? player : null;
    }

    private static String text(JsonObject node, NodeContext ctx, String port) {
        // A null port value becomes "" and surrounding whitespace is removed; for example, "
        // combat.stun " becomes "combat.stun".
        String value = MgmcNodeSupport.stringInput(node, ctx, port);
        return value == null ? "" : value.trim();
    }

    /** Add and remove report the result stored by their last execute. */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            // portId is ignored; add and remove both declare result as their only output.
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
