// Stand-in for Minecraft (the host, not served here): a yes/no question; answering calls back
// (with a Consumer<Boolean> where Minecraft takes fastutil's BooleanConsumer).
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Component message;
    protected final Consumer<Boolean> callback;
    protected Component yesButton;
    protected Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        this(callback, title, message, Component.translatable("gui.yes"), Component.translatable("gui.no"));
    }

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    public Component getMessage() { return message; }
}
