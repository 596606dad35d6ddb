/*
 * Registers eight blueprint nodes for NPC facing. Two exec nodes turn an entity once, to a fixed
 * yaw or toward another entity, through writeYaw and the shared body-yaw writer. Three exec nodes
 * start a continuous stare at an entity, a point or a block through the staring holder, and one
 * ends it. Two pure nodes ask the rotation API whether a target is in view and on which side it
 * lies. The exec nodes report a boolean through ResultHandler, which stores it and then fires the
 * exec output.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.npc;

import cn.velvatec.animation.rotation.RotationBodyYawWriter;
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi;
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter;
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationStaring;
import cn.velvatec.npc.entity.BlankNpcEntity;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** NPC 朝向节点: 转向角度/目标、持续注视, 以及视野与方位查询。 */
public final class NpcRotationNodes {
    /**
     * Guards all eight registrations; it is set before the first one, so a failure partway is not
     * retried by a later call.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.npc.ai.rotation";
    /** The source string the staring holder and the rotation runtime log for these nodes. */
    private static final String SOURCE = "blueprint";

    /**
     * Port ids shared across the nodes; target, for instance, is an entity port in every node that
     * declares it.
     */
    private static final String ENTITY = "entity";
    private static final String TARGET = "target";
    private static final String YAW = "yaw";
    private static final String XYZ_PORT = "xyz";
    private static final String RANGE_DEGREES = "range_degrees";
    private static final String ROTATE_Y = "rotate_y";
    private static final String SIDE = "side";
    private static final String RESULT = "result";

    private NpcRotationNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerLookAtAngle();
        registerLookAtTarget();
        registerStartContinuousLookTarget();
        registerStartContinuousLookPosition();
        registerStartContinuousLookBlock();
        registerStopContinuousLook();
        registerEntityCanSee();
        registerEntityTargetSide();
    }

    private static void registerLookAtAngle() {
        // An unconnected yaw is 0.0, which in the yawTo convention means facing +z.
        NodeHelper.setup("dbe_npc", "look_at_angle", "node.npc.look_at_angle.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_AI)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(YAW, "node.npc.port.yaw", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // A null entity fails the instanceof test inside writeYaw, so the node
                        // still finishes, with false.
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                        // The single-turn nodes tag their writes with a per-node source string,
                        // whereas the stare nodes all use SOURCE.
                        finish(node, ctx, writeYaw(entity, "blueprint.look_at_angle",
                                MgmcNodeSupport.floatInput(node, ctx, YAW)));
                    }
                });
    }

    private static void registerLookAtTarget() {
        NodeHelper.setup("dbe_npc", "look_at_target", "node.npc.look_at_target.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_AI)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGET, "node.npc.port.target", NodeDefinition.PortType.ENTITY, -11141121)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                        Entity target = MgmcNodeSupport.entityInput(node, ctx, TARGET, null);
                        // The null checks come first so position() is never called on null;
                        // writeYaw then rejects a non-living entity or a non-finite yaw.
                        boolean result = entity != null && target != null
                                && writeYaw(entity, "blueprint.look_at_target",
                                yawTo(entity.position(), target.position()));
                        finish(node, ctx, result);
                    }
                });
    }

    private static void registerStartContinuousLookTarget() {
        NodeHelper.setup("dbe_npc", "start_continuous_look_target", "node.npc.start_continuous_look_target.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_AI)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGET, "node.npc.port.target", NodeDefinition.PortType.ENTITY, -11141121)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Only living targets can be stared at; anything else is handed on as null
                        // and rejected by the staring holder.
                        Entity target = MgmcNodeSupport.entityInput(node, ctx, TARGET, null);
                        // npc may be null when the entity is not a blank NPC; it is passed on
                        // unchecked, and the result is whatever lookAtEntity returns.
                        boolean result = NpcRotationStaring.INSTANCE.lookAtEntity(npc(node, ctx),
                                target instanceof LivingEntity living ? living : null, SOURCE);
                        finish(node, ctx, result);
                    }
                });
    }

    private static void registerStartContinuousLookPosition() {
        NodeHelper.setup("dbe_npc", "start_continuous_look_position", "node.npc.start_continuous_look_position.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_AI)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(XYZ_PORT, "node.world.port.xyz", NodeDefinition.PortType.XYZ, -11141172)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        XYZ xyz = MgmcNodeSupport.xyzInput(node, ctx, XYZ_PORT);
                        // The point is kept exact, unlike the block node, which snaps to a block;
                        // a missing xyz is passed on as null.
                        Vec3 position = xyz == null ? null : new Vec3(xyz.x(), xyz.y(), xyz.z());
                        // As in the entity stare, npc may be null, and the holder's return value
                        // becomes the result.
                        finish(node, ctx, NpcRotationStaring.INSTANCE.lookAtPosition(npc(node, ctx), position, SOURCE));
                    }
                });
    }

    private static void registerStartContinuousLookBlock() {
        NodeHelper.setup("dbe_npc", "start_continuous_look_block", "node.npc.start_continuous_look_block.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_AI)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(XYZ_PORT, "node.world.port.xyz", NodeDefinition.PortType.XYZ, -11141172)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The block is the one containing the given point; the stare resolves to
                        // its centre.
                        XYZ xyz = MgmcNodeSupport.xyzInput(node, ctx, XYZ_PORT);
                        // BlockPos.containing floors each coordinate: (1.7, 64.2, -3.5) becomes
                        // block (1, 64, -4), not (1, 64, -3).
                        BlockPos block = xyz == null ? null : BlockPos.containing(xyz.x(), xyz.y(), xyz.z());
                        finish(node, ctx, NpcRotationStaring.INSTANCE.lookAtBlock(npc(node, ctx), block, SOURCE));
                    }
                });
    }

    private static void registerStopContinuousLook() {
        NodeHelper.setup("dbe_npc", "stop_continuous_look", "node.npc.stop_continuous_look.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_AI)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Both calls below receive this npc even when it is null.
                        BlankNpcEntity npc = npc(node, ctx);
                        // The stare target is dropped and the head request it keeps alive is
                        // cancelled too, so the head stops at once rather than when the request
                        // lapses. The result reports whether a stare target was removed.
                        boolean result = NpcRotationStaring.INSTANCE.stop(npc, SOURCE);
                        // Runs whether or not stop found a target, and its outcome does not change
                        // the result.
                        NpcRotationCenter.stopContinuousLook(npc, SOURCE);
                        finish(node, ctx, result);
                    }
                });
    }

    private static void registerEntityCanSee() {
        // Pure node: range_degrees defaults to 90 and rotate_y to 0. The range is read as a double
        // and rotate_y as a float, as the call below passes them.
        NodeHelper.setup("dbe_npc", "entity_can_see", "node.npc.entity_can_see.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_AI)
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGET, "node.npc.port.target", NodeDefinition.PortType.ENTITY, -11141121)
                .input(RANGE_DEGREES, "node.npc.port.range_degrees", NodeDefinition.PortType.FLOAT, -11141291, 90.0f)
                .input(ROTATE_Y, "node.npc.port.rotate_y", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> {
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                    Entity target = MgmcNodeSupport.entityInput(node, ctx, TARGET, null);
                    // The target's position() is passed rather than the entity itself; a null
                    // target is passed through to canSee as a null point.
                    return NpcRotationApi.canSee(entity, target == null ? null : target.position(),
                            MgmcNodeSupport.doubleInput(node, ctx, RANGE_DEGREES),
                            MgmcNodeSupport.floatInput(node, ctx, ROTATE_Y));
                });
    }

    private static void registerEntityTargetSide() {
        NodeHelper.setup("dbe_npc", "entity_target_side", "node.npc.entity_target_side.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_AI)
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGET, "node.npc.port.target", NodeDefinition.PortType.ENTITY, -11141121)
                .output(SIDE, "node.npc.port.side", NodeDefinition.PortType.STRING, -13312)
                .registerValue((node, portId, ctx) -> {
                    // Like entity_can_see, this reads both entities again on every pull of side.
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                    Entity target = MgmcNodeSupport.entityInput(node, ctx, TARGET, null);
                    // FRONT, LEFT, BACK or RIGHT; a missing entity or target reports FRONT.
                    return NpcRotationApi.targetSide(entity, target == null ? null : target.position()).name();
                });
    }

    /** The NPC on the entity port, or the trigger entity; null when it is not a blank NPC. */
    private static BlankNpcEntity npc(JsonObject node, NodeContext ctx) {
        // entityOrTrigger resolves the port first, then the instanceof narrows it; a non-NPC
        // entity becomes null here.
        return MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY) instanceof BlankNpcEntity npc ? npc : null;
    }

    /**
     * Turns body, view and head to the yaw through the shared writer; blank NPCs hand it to their
     * rotation runtime as a look-at-angle request. Only living entities turn.
     */
    private static boolean writeYaw(Entity entity, String source, float yawDegrees) {
        // A NaN or infinite yaw, from input or from yawTo, returns false before anything is
        // written; a null entity fails the instanceof and also gives false.
        if (!(entity instanceof LivingEntity living) || !Float.isFinite(yawDegrees)) {
            return false;
        }
        // A true result means the write was issued, not that the entity ended up facing that way.
        RotationBodyYawWriter.INSTANCE.writeBodyViewAndHeadYaw(living, source, yawDegrees);
        return true;
    }

    /** The game's yaw (0 facing +z) looking from one point toward another over the horizontal plane. */
    private static float yawTo(Vec3 from, Vec3 to) {
        // atan2(dz, dx) measures from +x, and subtracting 90 shifts zero to +z. From (0,0,0) to
        // (0,0,1), atan2(1,0) is 90 degrees, and minus 90 gives 0. Toward (1,0,0) it gives -90,
        // and toward (-1,0,0) it gives 180 minus 90, so 90.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * (180.0 / Math.PI)) - 90.0f;
    }

    /**
     * finish is the last call on every execute path here, so each run sets the result once and
     * fires the exec output once.
     */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        protected void finish(JsonObject node, NodeContext ctx, boolean result) {
            // Storing before trigger matters: trigger runs the downstream nodes, and any that read
            // result must see this run's value.
            MgmcNodeSupport.setResult(node, ctx, result);
            MgmcNodeSupport.trigger(node, ctx);
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            // Returns the stored result for any port id; each node using this handler has the
            // result port as its only data output.
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
