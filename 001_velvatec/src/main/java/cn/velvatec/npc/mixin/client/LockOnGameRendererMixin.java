package cn.velvatec.npc.mixin.client;

import cn.velvatec.npc.camera.client.CameraController;

import kotlin.Pair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin interaction ray-casting system, only modify the raycast direction, not the camera direction.
 * Ensure all game interaction relying on Minecraft#hitResult uses the lock-on aimed point.
 *
 * <p><b>maxRange limit:</b> If the ray cast hit depth exceed the maximum interaction range, change the hit result to
 * MISS to shut down any interaction.
 * It calculate maxRange with max(blockInteractionRange, entityInteractionRange) and separately check block and entity
 * using different thresholds:</p>
 * <ul>
 *   <li>Blocks: use blockInteractionRange.</li>
 *   <li>Entities: use entityInteractionRange.</li>
 * </ul>
 */
@Mixin(value = GameRenderer.class, priority = 0)
public abstract class LockOnGameRendererMixin {
    @Shadow
    @Final
    Minecraft minecraft;

    /**
     * Targets pick(float) alone, the one overload this handler fits; at RETURN the vanilla
     * hitResult already exists and is overwritten below.
     */
    @Inject(method = "pick(F)V", at = @At("RETURN"))
    private void dbe_npc$forceLockOnPick(float partialTicks, CallbackInfo ci) {
        // Any failure leaves the vanilla pick result in place rather than breaking the frame.
        try {
            LocalPlayer player = minecraft.player;
            if (player == null || !CameraController.isTargetLocking(player)) {
                return;
            }

            Entity entity = minecraft.getCameraEntity();
            if (entity == null || minecraft.level == null) {
                return;
            }

            double blockRange = ((Player) (Object) player).blockInteractionRange();
            double entityRange = ((Player) (Object) player).entityInteractionRange();
            // The ray is cast to the longer range so both kinds of target can be found; each kind
            // is then checked against its own range. Example: block 4.5 and entity 3.0 give a ray
            // of 4.5.
            double maxRange = Math.max(blockRange, entityRange);

            Vec3 eyePos = entity.getEyePosition(partialTicks);

            // Only the aim direction changes; the ray still starts at the camera entity's eye
            // position.
            Pair<Float, Float> angles = CameraController.getLockOnAngles(player);
            if (angles == null) {
                return;
            }
            float lockYaw = angles.getFirst();
            float lockPitch = angles.getSecond();

            Vec3 lookVector = Vec3.directionFromRotation(lockPitch, lockYaw);
            Vec3 endPos = eyePos.add(
                    lookVector.x * maxRange,
                    lookVector.y * maxRange,
                    lookVector.z * maxRange);

            // COLLIDER with Fluid.NONE lets the ray pass through water and lava and stop only on
            // collision shapes.
            HitResult blockHit = minecraft.level.clip(new ClipContext(
                    eyePos, endPos,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    entity));

            // When nothing is hit, clip returns a miss at endPos, so this distance is the full ray
            // length squared.
            double blockDistSqr = blockHit.getLocation().distanceToSqr(eyePos);

            // Grows the box along the whole ray and pads it by 1 so entities near the path are
            // still tested.
            AABB searchBox = entity.getBoundingBox()
                    .expandTowards(lookVector.scale(maxRange))
                    .inflate(1.0, 1.0, 1.0);

            EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                    minecraft.level, entity, eyePos, endPos, searchBox,
                    candidate -> !candidate.isSpectator() && candidate.isPickable());
            // An entity only wins when it is strictly closer than the block hit; on a tie the
            // block is used.
            boolean useEntityHit = entityHit != null
                    && entityHit.getLocation().distanceToSqr(eyePos) < blockDistSqr;

            HitResult finalHit;
            if (useEntityHit) {
                finalHit = filterByRange(entityHit, eyePos, entityRange);
            } else {
                finalHit = filterByRange(blockHit, eyePos, blockRange);
            }

            // Setting both fields keeps every reader of hitResult and crosshairPickEntity in
            // agreement with the lock-on aim.
            minecraft.hitResult = finalHit;
            minecraft.crosshairPickEntity = finalHit instanceof EntityHitResult eh ? eh.getEntity() : null;
        } catch (Throwable ignored) {
        }
    }

    /**
     * If the result is not closer than {@code maxRange}, replace it with a MISS at the hit location to prevent the
     * game from seeing this interaction. A missing result becomes a MISS at {@code start}.
     */
    private static HitResult filterByRange(@Nullable HitResult hit, Vec3 start, double maxRange) {
        // No result becomes a MISS at the start point, so the game sees no interaction.
        if (hit == null) {
            return BlockHitResult.miss(start,
                    Direction.getNearest(0.0, 0.0, 0.0),
                    BlockPos.containing(start));
        }
        Vec3 loc = hit.getLocation();
        // closerThan is strict, so a hit exactly at maxRange is also turned into a MISS.
        if (!loc.closerThan(start, maxRange)) {
            // The miss keeps the hit location and the direction nearest the ray, so code reading
            // those values still gets sensible ones.
            Direction dir = Direction.getNearest(
                    loc.x - start.x, loc.y - start.y, loc.z - start.z);
            return BlockHitResult.miss(loc, dir, BlockPos.containing(loc));
        }
        return hit;
    }
}
