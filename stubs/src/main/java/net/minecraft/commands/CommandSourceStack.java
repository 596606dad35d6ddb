// Stand-in for Minecraft (the host, not served here): who runs a command. The console source that the
// launcher uses has every permission and prints what it is sent.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final String textName;
    private final int permissionLevel;
    private final PrintStream output;

    public CommandSourceStack(String textName, int permissionLevel, PrintStream output) {
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public String getTextName() { return textName; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.println(message.getString());
    }

    public void sendSystemMessage(Component message) {
        output.println(message.getString());
    }
}
