// Stand-in for Minecraft (the host, not served here): the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * This stub adds no buttons, unlike Minecraft's title screen.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }
}
