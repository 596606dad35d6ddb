// Stand-in for Minecraft (the host, not served here): a player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity implements cn.velvatec.animation.AnimationEntityAnimatable<Player> {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1F)
            .add(Attributes.ATTACK_SPEED).add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, true, this);
    /** The menu open now; the player's own inventory menu when no container is open. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;

    /** Closes the open container and falls back to the inventory menu. */
    public void closeContainer() { containerMenu = inventoryMenu; }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(getScoreboardName(), hasPermissions(4) ? 4 : hasPermissions(2) ? 2 : 0, System.out).withEntity(this);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public abstract boolean isSpectator();
    public abstract boolean isCreative();
    public boolean isLocalPlayer() { return false; }
    public void displayClientMessage(Component message, boolean actionBar) {}
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    /**
     * Always false here, unlike a server player in the game, so createCommandSourceStack always
     * gives permission level 0.
     */
    public boolean hasPermissions(int level) { return false; }
    public boolean isCreativeOrSpectator() { return isCreative() || isSpectator(); }

    // The interface the real build injects at compile time (AnimationEntityAnimatable), named here so
    // the mod compiles as it does against the game. Its members are the mod's PlayerMixin's, which
    // the stand-in loader merges over these placeholders when the class loads.
    @Override public Player getAnimatable() { throw new AbstractMethodError(); }
    @Override public cn.velvatec.animation.playback.controller.AnimationPlaybackController getAnimController() { throw new AbstractMethodError(); }
    @Override public cn.velvatec.model.ModelController getModelController() { throw new AbstractMethodError(); }
    @Override public java.util.Map<String, au.edu.federation.caliko.FabrikChain3D> getIkChains() { throw new AbstractMethodError(); }
    @Override public cn.velvatec.animation.ik.runtime.IkManager getIkManager() { throw new AbstractMethodError(); }
    @Override public cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot getIkEnvironmentSnapshot() { throw new AbstractMethodError(); }
}
