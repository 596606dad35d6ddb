/*
 * Applies combat spacing to server-side player movement packets. At the head of handleMovePlayer,
 * for packets that carry a position, it stores the player's starting X/Z, a resolved target and a
 * required distance. At the tail it measures the horizontal movement the packet caused and passes
 * start, end and target to correctNetworkPosition. It then moves the player by the difference and
 * teleports the connection to the resulting position. The unique fields are the only state shared
 * between the two hooks, and the target is cleared at both ends, so nothing carries over between
 * packets.
 */
package cn.velvatec.npc.mixin;

import cn.velvatec.npc.control.action.ActionCombatSpacingSnapshot;
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingMovementLimiter;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingPosition;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class CombatSpacingPlayerPacketMixin {
    /**
     * Below this on both axes, the packet counts as causing no horizontal movement.
     */
    @Unique
    private static final double dbe_npc$PACKET_MOVEMENT_EPSILON = 1.0E-7;
    /**
     * Ten thousand times the movement threshold, so tiny corrections do not trigger a teleport
     * back to the client.
     */
    @Unique
    private static final double dbe_npc$PACKET_CORRECTION_EPSILON = 1.0E-4;

    @Shadow
    public ServerPlayer player;
    @Unique
    private LivingEntity dbe_npc$packetSpacingTarget;
    @Unique
    private double dbe_npc$packetStartX;
    @Unique
    private double dbe_npc$packetStartZ;
    @Unique
    private double dbe_npc$packetRequiredDistance;

    @Inject(method = "handleMovePlayer(Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;)V", at = @At("HEAD"))
    private void dbe_npc$capturePacketSpacing(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Cleared before the position check, so a packet with no position never reuses an older
        // target.
        dbe_npc$packetSpacingTarget = null;
        if (!packet.hasPosition()) {
            return;
        }
        ActionCombatSpacingSnapshot actionSpacing = ActionWindowGameplayEffectState.INSTANCE.currentCombatSpacing(this.player.getUUID());
        LivingEntity target = CombatSpacingTargetResolver.INSTANCE.resolveTarget(
                this.player,
                actionSpacing == null ? null : actionSpacing.getTargetEntityId());
        if (target == null) {
            return;
        }
        // Same rule as for travel: the snapshot's distance is used only when its target id matches
        // the resolved target, otherwise the distance is evaluated fresh.
        Double required = actionSpacing != null && actionSpacing.getTargetEntityId() == target.getId()
                ? actionSpacing.getRequiredDistance()
                : CombatSpacingService.INSTANCE.evaluate(this.player, target).getRequiredDistance();
        // Invalid distances leave the target null, so the tail hook returns at once.
        if (required == null || !Double.isFinite(required) || required <= 0.0) {
            return;
        }
        dbe_npc$packetSpacingTarget = target;
        dbe_npc$packetStartX = this.player.getX();
        dbe_npc$packetStartZ = this.player.getZ();
        dbe_npc$packetRequiredDistance = required;
    }

    @Inject(method = "handleMovePlayer(Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;)V", at = @At("TAIL"))
    private void dbe_npc$reconcilePacketSpacing(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        LivingEntity target = dbe_npc$packetSpacingTarget;
        dbe_npc$packetSpacingTarget = null;
        // Also skipped when the target is no longer in the player's level after the packet was
        // handled.
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != this.player.level()) {
            return;
        }
        // Movement is measured from the position stored before the packet's handling ran.
        double packetMovementX = this.player.getX() - dbe_npc$packetStartX;
        double packetMovementZ = this.player.getZ() - dbe_npc$packetStartZ;
        if (Math.abs(packetMovementX) <= dbe_npc$PACKET_MOVEMENT_EPSILON
                && Math.abs(packetMovementZ) <= dbe_npc$PACKET_MOVEMENT_EPSILON) {
            return;
        }
        // Correction uses the network-specific limiter instead of the travel approach correction.
        CombatSpacingPosition corrected = CombatSpacingMovementLimiter.INSTANCE.correctNetworkPosition(
                dbe_npc$packetStartX,
                dbe_npc$packetStartZ,
                this.player.getX(),
                this.player.getZ(),
                target.getX(),
                target.getZ(),
                dbe_npc$packetRequiredDistance);
        double correctionX = corrected.getX() - this.player.getX();
        double correctionZ = corrected.getZ() - this.player.getZ();
        // For example, a corrected X of 5.00005 against a current X of 5.0 is within the threshold
        // and is ignored.
        if (Math.abs(correctionX) <= dbe_npc$PACKET_CORRECTION_EPSILON
                && Math.abs(correctionZ) <= dbe_npc$PACKET_CORRECTION_EPSILON) {
            return;
        }
        // Move first, then teleport to wherever the move left the player, keeping current
        // rotation, so the client is sent the server's corrected position.
        this.player.move(MoverType.SELF, new Vec3(correctionX, 0.0, correctionZ));
        this.player.connection.teleport(
                this.player.getX(),
                this.player.getY(),
                this.player.getZ(),
                this.player.getYRot(),
                this.player.getXRot());
    }
}
