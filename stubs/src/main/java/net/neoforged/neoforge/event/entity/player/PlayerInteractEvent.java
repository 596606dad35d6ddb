// Stand-in for NeoForge (the host, not served here): a player interacts (with a hand).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Unlike NeoForge, this stub has no getFace, getSide or getItemStack; the held stack is
 * getEntity().getItemInHand(getHand()).
 */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() { return hand; }
    public BlockPos getPos() { return pos; }
    public Level getLevel() { return getEntity().level(); }

    public static class LeftClickEmpty extends PlayerInteractEvent {
        public LeftClickEmpty(Player player) {
            super(player, InteractionHand.MAIN_HAND, player.blockPosition());
        }
    }

    /** A player uses a hand on an entity. */
    public static class EntityInteract extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.world.entity.Entity target;

        public EntityInteract(Player player, InteractionHand hand, net.minecraft.world.entity.Entity target) {
            super(player, hand, target.blockPosition());
            this.target = target;
        }

        public net.minecraft.world.entity.Entity getTarget() { return target; }
    }

    /** A player uses a hand on a point of an entity. */
    public static class EntityInteractSpecific extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.world.entity.Entity target;
        private final net.minecraft.world.phys.Vec3 localPos;

        public EntityInteractSpecific(Player player, InteractionHand hand, net.minecraft.world.entity.Entity target, net.minecraft.world.phys.Vec3 localPos) {
            super(player, hand, target.blockPosition());
            this.target = target;
            this.localPos = localPos;
        }

        public net.minecraft.world.entity.Entity getTarget() { return target; }
        public net.minecraft.world.phys.Vec3 getLocalPos() { return localPos; }
    }
}
