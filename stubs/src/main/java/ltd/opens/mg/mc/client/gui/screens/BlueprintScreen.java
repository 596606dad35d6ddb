// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the blueprint editor screen, holding the editor state; drawing does nothing here.
package ltd.opens.mg.mc.client.gui.screens;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import net.minecraft.client.gui.screens.Screen;

public class BlueprintScreen extends Screen {
    public final BlueprintState state = new BlueprintState();
    public String blueprintName = "";

    public BlueprintScreen() {
    }

    public BlueprintScreen(String blueprintName) {
        this.blueprintName = blueprintName;
    }

    protected void saveBlueprint() {
    }

    protected void loadFromNetwork(String json, long version) {
    }
}
