/*
 * Registers the player camera blueprint nodes, each an exec node that acts on the player who
 * triggered the run. Each execute method resolves that player with player(ctx), reads its inputs
 * through MgmcNodeSupport and calls CameraControlService or PlayerTargetLockControl. It then
 * passes the boolean outcome to finish(), which stores it and fires the exec output. The shared
 * ResultHandler serves that stored value back when the result port is read. register() runs the
 * seven registrations only once, guarded by the REGISTERED flag, and action() builds the header
 * that every node shares.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.camera;

import cn.velvatec.npc.camera.CameraControlService;
import cn.velvatec.npc.camera.PlayerTargetLockControl;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.player.Player;

/**
 * 玩家镜头节点: 经 CameraControlService 设置触发蓝图的玩家的镜头(方向锁定、肩部视角、视野、偏移、重置),
 * 经 PlayerTargetLockControl 锁定或解除目标; 状态同步到该玩家的客户端。
 */
public final class PlayerCameraNodes {
    /**
     * Set by the first register() call; later calls see true and return early.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    /**
     * Category key that action() gives every node in this class.
     */
    private static final String CATEGORY = "node_category.player.camera";
    /**
     * Port ids are used both to declare the inputs and to read them in execute; the two uses must
     * match, or the read targets a port that was never declared.
     */
    private static final String YAW = "yaw";
    private static final String PITCH = "pitch";
    private static final String FOV = "fov";
    private static final String ENABLED = "enabled";
    private static final String OFFSET_X = "offset_x";
    private static final String OFFSET_Y = "offset_y";
    private static final String OFFSET_Z = "offset_z";
    private static final String RADIUS = "radius";

    private PlayerCameraNodes() {
    }

    /**
     * compareAndSet lets exactly one caller through, so concurrent or repeated calls cannot
     * register a node id twice.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerReset();
        registerLockDirection();
        registerShoulderView();
        registerFov();
        registerOffset();
        registerLockTarget();
        registerUnlockTarget();
    }

    private static void registerReset() {
        // Has no inputs: only the exec input from action(), the result output and the exec output.
        action("reset_player_camera")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // player(ctx) can be null when a non-player triggered the run; it is
                        // passed on as is, so the result for that case is whatever
                        // CameraControlService.reset returns.
                        finish(node, ctx, CameraControlService.reset(player(ctx)));
                    }
                });
    }

    private static void registerLockDirection() {
        // Yaw, pitch and fov all default to 0 when the ports are left unwired.
        action("lock_player_camera_direction")
                .input(YAW, "node.player.port.yaw", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(PITCH, "node.player.port.pitch", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                // 0 keeps the player's own field of view.
                .input(FOV, "node.player.port.fov", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The inputs are read when the node runs, so each run gets the current
                        // wired values or the port defaults.
                        finish(node, ctx, CameraControlService.lockDirection(player(ctx),
                                MgmcNodeSupport.floatInput(node, ctx, YAW),
                                MgmcNodeSupport.floatInput(node, ctx, PITCH),
                                MgmcNodeSupport.floatInput(node, ctx, FOV)));
                    }
                });
    }

    private static void registerShoulderView() {
        // enabled defaults to true, so an unwired node switches shoulder view on.
        action("set_player_shoulder_view")
                .input(ENABLED, "node.player.port.enabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        finish(node, ctx, CameraControlService.setShoulderView(player(ctx),
                                MgmcNodeSupport.booleanInput(node, ctx, ENABLED)));
                    }
                });
    }

    private static void registerFov() {
        action("set_player_camera_fov")
                // 0 gives the player's own field of view back; the service keeps it in 0..170.
                .input(FOV, "node.player.port.fov", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        finish(node, ctx, CameraControlService.setFov(player(ctx),
                                MgmcNodeSupport.floatInput(node, ctx, FOV)));
                    }
                });
    }

    private static void registerOffset() {
        // All three offsets default to 0.
        action("set_player_camera_offset")
                .input(OFFSET_X, "node.player.port.offset_x", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(OFFSET_Y, "node.player.port.offset_y", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(OFFSET_Z, "node.player.port.offset_z", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        finish(node, ctx, CameraControlService.setOffset(player(ctx),
                                MgmcNodeSupport.floatInput(node, ctx, OFFSET_X),
                                MgmcNodeSupport.floatInput(node, ctx, OFFSET_Y),
                                MgmcNodeSupport.floatInput(node, ctx, OFFSET_Z)));
                    }
                });
    }

    private static void registerLockTarget() {
        // With no radius wired, the search uses 16.
        action("lock_player_camera_target")
                .input(RADIUS, "node.world.port.radius", NodeDefinition.PortType.FLOAT, -11141291, 16.0f)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The nearest living entity within the radius is locked; false when none.
                        Player player = player(ctx);
                        // The && short-circuits, so a null player gives false without calling
                        // lockNearest; the radius is read as a double for that call.
                        finish(node, ctx, player != null && PlayerTargetLockControl.lockNearest(player,
                                MgmcNodeSupport.doubleInput(node, ctx, RADIUS)));
                    }
                });
    }

    private static void registerUnlockTarget() {
        action("unlock_player_camera_target")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Player player = player(ctx);
                        // Same null guard as the lock node: without a player, unlock is not called
                        // and the result is false.
                        finish(node, ctx, player != null && PlayerTargetLockControl.unlock(player));
                    }
                });
    }

    /**
     * Every node uses the "dbe_npc" namespace and the name key "node.player.<id>.name", e.g.
     * reset_player_camera gives node.player.reset_player_camera.name; execIn is added here, before
     * each caller's own ports.
     */
    private static NodeHelper action(String id) {
        return NodeHelper.setup("dbe_npc", id, "node.player." + id + ".name")
                .category(CATEGORY)
                .color(DbeNodeColors.PLAYER_ACTION)
                .execIn();
    }

    /** The player that triggered the run; null when it was not a player. */
    private static Player player(NodeContext ctx) {
        // Any non-Player trigger entity, or none at all, maps to null.
        return ctx.triggerEntity instanceof Player player ? player : null;
    }

    /** Stores the result, then fires exec whatever it is. */
    private static void finish(JsonObject node, NodeContext ctx, boolean result) {
        // The result is stored before trigger so that downstream nodes reading the result port
        // during this run see the new value.
        MgmcNodeSupport.setResult(node, ctx, result);
        MgmcNodeSupport.trigger(node, ctx);
    }

    /**
     * The single getValue ignores portId and returns the stored result, which is correct only
     * because result is the sole value output of these nodes.
     */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
