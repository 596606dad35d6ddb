/*
 * Registers exec nodes that act on the player that triggered the blueprint: a jump command and two
 * switches that suppress vanilla jumping and vanilla left clicks. The jump node sends a payload to
 * that player's client, and the switch nodes pass the player and the flag to the jump and
 * left-click control classes. Each execute stores a boolean, then continues the exec chain, and
 * ResultHandler returns that stored boolean when the result port is read. register runs the three
 * registrations only on its first call.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.player;

import cn.velvatec.npc.network.state_tree.S2CPerformCurrentPlayerJumpPayload;
import cn.velvatec.npc.player.PlayerVanillaJumpControl;
import cn.velvatec.npc.player.PlayerVanillaLeftClickControl;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/** 控制触发蓝图的玩家: 命令跳跃, 屏蔽原版跳跃与原版左键。 */
public final class PlayerControlNodes {
    /**
     * Flipped by the first register call and never reset, so registration happens at most once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.player.action";
    private static final String INTENT_HOLD_TICKS = "intent_hold_ticks";
    private static final String ONLY_ON_GROUND = "only_on_ground";
    private static final String DISABLED = "disabled";

    private PlayerControlNodes() {
    }

    public static void register() {
        // compareAndSet admits exactly one caller; repeated or concurrent calls return without
        // registering again.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerCurrentPlayerJump();
        registerDisableVanillaJump();
        registerDisableVanillaLeftClick();
    }

    private static void registerCurrentPlayerJump() {
        // Inputs default to a hold of 1 tick and a jump only when on the ground.
        NodeHelper.setup("dbe_npc", "current_player_jump", "node.player.current_player_jump.name")
                .category(CATEGORY)
                .color(DbeNodeColors.PLAYER_ACTION)
                .execIn()
                .input(INTENT_HOLD_TICKS, "node.player.port.intent_hold_ticks", NodeDefinition.PortType.INT,
                        -13391309, 1)
                .input(ONLY_ON_GROUND, "node.player.port.only_on_ground", NodeDefinition.PortType.BOOLEAN,
                        -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The jump is made on the player's client, which also records the hold
                        // ticks for the animation graph; only a server player can be told.
                        boolean sent = false;
                        // Only a ServerPlayer can be sent a packet, so a client-side trigger or a
                        // non-player trigger leaves the result false, yet execution still
                        // continues below.
                        if (ctx.triggerEntity instanceof ServerPlayer player) {
                            // A null blueprint name is sent as "" so the payload never carries
                            // null.
                            PacketDistributor.sendToPlayer(player, new S2CPerformCurrentPlayerJumpPayload(
                                    ctx.blueprintName == null ? "" : ctx.blueprintName,
                                    MgmcNodeSupport.intInput(node, ctx, INTENT_HOLD_TICKS),
                                    MgmcNodeSupport.booleanInput(node, ctx, ONLY_ON_GROUND)));
                            // True means the payload was handed to the distributor, not that the
                            // jump happened on the client.
                            sent = true;
                        }
                        // The result is stored before triggering so that downstream nodes read
                        // this run's value.
                        MgmcNodeSupport.setResult(node, ctx, sent);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static void registerDisableVanillaJump() {
        // The disabled port defaults to true, so an unwired node suppresses vanilla jumping;
        // wiring false lifts the suppression again.
        NodeHelper.setup("dbe_npc", "disable_vanilla_player_jump", "node.player.disable_vanilla_player_jump.name")
                .category(CATEGORY)
                .color(DbeNodeColors.PLAYER_ACTION)
                .execIn()
                .input(DISABLED, "node.player.port.disabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The flag is set on this side and mirrored to the player's client, whose
                        // input mixins consult it.
                        boolean result = PlayerVanillaJumpControl.setSuppressed(player(ctx),
                                MgmcNodeSupport.booleanInput(node, ctx, DISABLED));
                        // Whatever setSuppressed reports is stored as is, including its answer for
                        // a null player when the trigger was not a player.
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static void registerDisableVanillaLeftClick() {
        // Same shape as the jump switch, but the flag goes to the left-click control.
        NodeHelper.setup("dbe_npc", "disable_vanilla_player_left_click", "node.player.disable_vanilla_player_left_click.name")
                .category(CATEGORY)
                .color(DbeNodeColors.PLAYER_ACTION)
                .execIn()
                .input(DISABLED, "node.player.port.disabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // player(ctx) can be null here; the control class decides what that
                        // returns.
                        boolean result = PlayerVanillaLeftClickControl.setSuppressed(player(ctx),
                                MgmcNodeSupport.booleanInput(node, ctx, DISABLED));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /** The player that triggered the run; null when it was not a player. */
    private static Player player(NodeContext ctx) {
        // A pattern match on Player covers both server and client players, unlike the jump node,
        // which needs a ServerPlayer.
        return ctx.triggerEntity instanceof Player player ? player : null;
    }

    /** The result port reports what the last execute stored. */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            // portId is ignored because result is the only output these nodes declare.
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
