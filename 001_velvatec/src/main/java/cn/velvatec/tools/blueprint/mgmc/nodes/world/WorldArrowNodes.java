/*
 * Spawns vanilla arrows in a fan spread symmetrically around a central aim, from a blueprint node
 * or from two public helpers. The node reads its ports, spawnArrows uses the shooter's own view,
 * and spawnArrowsAimed takes an explicit origin and direction. Each path only proceeds for a
 * LivingEntity in a ServerLevel and turns its inputs into a VolleyRequest: the count is clamped to
 * 1..64, non-finite numbers fall back to the port defaults, and speed, inaccuracy and damage are
 * floored at zero. dispatchVolley then runs spawnVolley immediately on the server thread or queues
 * it there, and spawnVolley offsets each arrow's pitch and yaw using centeredAngleOffset.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.world;

import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** 按给定角步距扇形散射生成箭矢的节点。 */
public final class WorldArrowNodes {
    /**
     * Guards register() so the spawn_arrows node is defined only once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.world.entity";
    private static final String ARROW_COUNT = "arrow_count";
    private static final String HORIZONTAL_ANGLE_STEP = "horizontal_angle_step";
    private static final String VERTICAL_ANGLE_STEP = "vertical_angle_step";
    private static final String SPEED = "speed";
    private static final String INACCURACY = "inaccuracy";
    private static final String DAMAGE = "damage";
    private static final String FORWARD_OFFSET = "forward_offset";
    private static final String VERTICAL_OFFSET = "vertical_offset";

    private WorldArrowNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // Port defaults (1 arrow, no spread, speed 3, damage 2, 0.5 forward, -0.15 vertical) match
        // the fallbacks that the helpers use for non-finite input.
        NodeHelper.setup("dbe_npc", "spawn_arrows", "node.world.spawn_arrows.name")
                .category(CATEGORY)
                .color(DbeNodeColors.WORLD_ENTITY)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY,
                        -11141121)
                .input(ARROW_COUNT, "node.world.port.arrow_count", NodeDefinition.PortType.INT,
                        -13391309, 1)
                .input(HORIZONTAL_ANGLE_STEP, "node.world.port.horizontal_angle_step",
                        NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(VERTICAL_ANGLE_STEP, "node.world.port.vertical_angle_step",
                        NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(SPEED, "node.world.port.arrow_speed", NodeDefinition.PortType.FLOAT,
                        -11141291, 3.0f)
                .input(INACCURACY, "node.world.port.arrow_inaccuracy", NodeDefinition.PortType.FLOAT,
                        -11141291, 0.0f)
                .input(DAMAGE, "node.world.port.arrow_damage", NodeDefinition.PortType.FLOAT,
                        -11141291, 2.0f)
                .input(FORWARD_OFFSET, "node.world.port.forward_offset", NodeDefinition.PortType.FLOAT,
                        -11141291, 0.5f)
                .input(VERTICAL_OFFSET, "node.world.port.vertical_offset", NodeDefinition.PortType.FLOAT,
                        -11141291, -0.15f)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // A non-living entity, or one that is not in a server level, spawns
                        // nothing, but the flow below still continues.
                        if (entity instanceof LivingEntity shooter
                                && shooter.level() instanceof ServerLevel level) {
                            VolleyRequest request = readRequest(node, ctx, shooter);
                            dispatchVolley(level, shooter, request);
                        }
                        // Fires the exec output in every case, whether or not arrows were spawned
                        // or only queued.
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }
                });
    }

    public static boolean spawnArrows(Entity entity, int count, float horizontalStep,
                                      float verticalStep, float speed, float inaccuracy,
                                      double damage, double forwardOffset, double verticalOffset) {
        if (!(entity instanceof LivingEntity shooter)
                || !(shooter.level() instanceof ServerLevel level)) {
            return false;
        }
        // Non-finite offsets would make the origin NaN, so they are replaced by the node's default
        // offsets.
        double safeForwardOffset = Double.isFinite(forwardOffset) ? forwardOffset : 0.5;
        double safeVerticalOffset = Double.isFinite(verticalOffset) ? verticalOffset : -0.15;
        // The forward offset moves along the full view vector, while the vertical offset is
        // applied on world Y; looking level along +z from eye y=65.62, the defaults give an origin
        // 0.5 ahead at y=65.47.
        Vec3 origin = shooter.getEyePosition()
                .add(shooter.getViewVector(1.0f).scale(safeForwardOffset))
                .add(0.0, safeVerticalOffset, 0.0);
        VolleyRequest request = new VolleyRequest(
                clampArrowCount(count),
                finiteOrDefault(horizontalStep, 0.0f),
                finiteOrDefault(verticalStep, 0.0f),
                Math.max(0.0f, finiteOrDefault(speed, 3.0f)),
                Math.max(0.0f, finiteOrDefault(inaccuracy, 0.0f)),
                Math.max(0.0, Double.isFinite(damage) ? damage : 2.0),
                origin,
                shooter.getXRot(),
                shooter.getYRot()
        );
        dispatchVolley(level, shooter, request);
        return true;
    }

    /**
     * 以调用方给定的原点/方向作为中心, 按水平、 垂直角步距围绕该中心轴扇形散射。
     * 与 {@link #spawnArrows} 的区别: 俯仰角/偏航角由传入方向反算, 散射的中心轴
     * 即给定方向; 方向缺失时使用射手视线, 原点缺失时使用射手眼睛位置。
     *
     * @return 是否受理了本次齐射
     */
    public static boolean spawnArrowsAimed(Entity entity, int count, float horizontalStep,
                                           float verticalStep, float speed, float inaccuracy,
                                           double damage, Vec3 origin, Vec3 direction) {
        if (!(entity instanceof LivingEntity shooter)
                || !(shooter.level() instanceof ServerLevel level)) {
            return false;
        }
        // A null, zero or near-zero vector (squared length up to 1e-8) cannot be normalized
        // reliably, so the shooter's view direction is used instead.
        Vec3 safeDirection = direction != null && direction.lengthSqr() > 1.0e-8
                ? direction.normalize()
                : shooter.getViewVector(1.0f).normalize();
        VolleyRequest request = new VolleyRequest(
                clampArrowCount(count),
                finiteOrDefault(horizontalStep, 0.0f),
                finiteOrDefault(verticalStep, 0.0f),
                Math.max(0.0f, finiteOrDefault(speed, 3.0f)),
                Math.max(0.0f, finiteOrDefault(inaccuracy, 0.0f)),
                Math.max(0.0, Double.isFinite(damage) ? damage : 2.0),
                origin == null ? shooter.getEyePosition() : origin,
                pitchFromDirection(safeDirection),
                yawFromDirection(safeDirection)
        );
        dispatchVolley(level, shooter, request);
        return true;
    }

    private static VolleyRequest readRequest(JsonObject node, NodeContext ctx,
                                             LivingEntity shooter) {
        int count = clampArrowCount(MgmcNodeSupport.intInput(node, ctx, ARROW_COUNT));
        float horizontalStep = finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, HORIZONTAL_ANGLE_STEP), 0.0f);
        float verticalStep = finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, VERTICAL_ANGLE_STEP), 0.0f);
        float arrowSpeed = Math.max(0.0f, finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, SPEED), 3.0f));
        float inaccuracy = Math.max(0.0f, finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, INACCURACY), 0.0f));
        // Damage comes from a float port and is widened to double only after the finite check and
        // the zero floor.
        double damage = Math.max(0.0, finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, DAMAGE), 2.0f));
        double forwardOffset = finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, FORWARD_OFFSET), 0.5f);
        double verticalOffset = finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, VERTICAL_OFFSET), -0.15f);
        // Computed from the shooter's position at read time, so every arrow in the volley starts
        // at the same point even if the spawn is deferred.
        Vec3 origin = shooter.getEyePosition()
                .add(shooter.getViewVector(1.0f).scale(forwardOffset))
                .add(0.0, verticalOffset, 0.0);
        return new VolleyRequest(count, horizontalStep, verticalStep, arrowSpeed,
                inaccuracy, damage, origin, shooter.getXRot(), shooter.getYRot());
    }

    private static void spawnVolley(ServerLevel level, LivingEntity shooter, VolleyRequest request) {
        for (int index = 0; index < request.count(); index++) {
            // The same index drives both offsets, so with both steps set the arrows form a
            // diagonal line, not a grid.
            float yawOffset = centeredAngleOffset(index, request.count(), request.horizontalStep());
            float pitchOffset = centeredAngleOffset(index, request.count(), request.verticalStep());
            Arrow arrow = new Arrow(level, shooter, new ItemStack(Items.ARROW), null);
            // Every arrow starts at the shared origin; only its launch rotation differs.
            arrow.setPos(request.origin().x, request.origin().y, request.origin().z);
            arrow.setBaseDamage(request.damage());
            // The third rotation argument is zero, so the pitch is exactly the center pitch plus
            // this arrow's offset.
            arrow.shootFromRotation(shooter,
                    request.pitch() + pitchOffset,
                    request.yaw() + yawOffset,
                    0.0f,
                    request.speed(),
                    request.inaccuracy());
            level.addFreshEntity(arrow);
        }
    }

    /** 不在服务器线程时转交服务器线程执行, 届时射手须仍在同一世界中。 */
    private static void dispatchVolley(ServerLevel level, LivingEntity shooter,
                                       VolleyRequest request) {
        // When already on the server thread the arrows spawn synchronously, before the caller's
        // next step.
        if (level.getServer().isSameThread()) {
            spawnVolley(level, shooter, request);
            return;
        }
        // The queued task runs later, so it first checks that the shooter has not been removed or
        // moved to another level; otherwise the volley is dropped without notice.
        level.getServer().execute(() -> {
            if (!shooter.isRemoved() && shooter.level() == level) {
                spawnVolley(level, shooter, request);
            }
        });
    }

    static int clampArrowCount(int count) {
        // Examples: 0 or -5 become 1, and 100 becomes 64.
        return Math.max(1, Math.min(64, count));
    }

    /** 以齐射中心为零点, 按序号计算对称分布的角度偏移。 */
    static float centeredAngleOffset(int index, int count, float stepDegrees) {
        // A single arrow flies along the center axis whatever the step.
        if (count <= 1) {
            return 0.0f;
        }
        // With count 3 and step 10 the offsets are -10, 0, 10; with count 4 they are -15, -5, 5,
        // 15, so an even count leaves no arrow exactly on the center.
        return (index - ((count - 1) * 0.5f)) * stepDegrees;
    }

    static float finiteOrDefault(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }

    /** 由世界空间方向反算原版箭支瞄准所需的俯仰角(度, 含义同 {@code Entity#getXRot})。 */
    static float pitchFromDirection(Vec3 direction) {
        // Minecraft pitch is positive when looking down, hence the negation; (0,1,0) gives -90
        // (straight up), and re-normalizing accepts non-unit input.
        return (float) -Math.toDegrees(Math.asin(direction.normalize().y));
    }

    /** 由世界空间方向反算原版箭支瞄准所需的偏航角(度, 含义同 {@code Entity#getYRot})。 */
    static float yawFromDirection(Vec3 direction) {
        Vec3 normalized = direction.normalize();
        // Direction +z gives 0 and +x gives atan2(-1, 0) = -90 degrees, matching Minecraft's yaw
        // convention.
        return (float) Math.toDegrees(Math.atan2(-normalized.x, normalized.z));
    }

    /**
     * Immutable snapshot of the sanitized inputs, safe to hand to the deferred task; pitch and yaw
     * are in degrees using the entity rotation convention.
     */
    private record VolleyRequest(int count, float horizontalStep, float verticalStep,
                                 float speed, float inaccuracy, double damage,
                                 Vec3 origin, float pitch, float yaw) {
    }
}
