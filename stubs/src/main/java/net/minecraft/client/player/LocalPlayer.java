// Stand-in for Minecraft (the host, not served here): the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer implements cn.velvatec.entity.player.LocalPlayerInputPatch {
    protected final Minecraft minecraft;
    public Input input = new Input();
    /** The client's game connection, which handles what the server sends. */
    public final net.minecraft.client.multiplayer.ClientPacketListener connection;
    private int autoJumpTime;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        // Made here from the client alone; Minecraft passes the live connection into the
        // constructor.
        this.connection = new net.minecraft.client.multiplayer.ClientPacketListener(minecraft);
    }

    @Override public boolean isLocalPlayer() { return true; }

    /** Shows the message in the chat (the action bar's too): the stand-in's chat is the console. */
    @Override public void sendSystemMessage(net.minecraft.network.chat.Component message) { System.out.println(message.getString()); }
    @Override public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) { sendSystemMessage(message); }

    // The member the mod's LocalPlayerMixin adds for the injected LocalPlayerInputPatch.
    private Input savedInput = new Input();

    @Override
    public Input getSavedInput() {
        return savedInput;
    }

    @Override
    public void setSavedInput(Input input) {
        this.savedInput = input;
    }
}
