// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the help screen of the blueprint editor, over a parent screen.
package ltd.opens.mg.mc.client.gui.screens;

import net.minecraft.client.gui.screens.Screen;

public class BlueprintHelpScreen extends Screen {
    private final Screen parent;

    public BlueprintHelpScreen(Screen parent) {
        this.parent = parent;
    }
}
