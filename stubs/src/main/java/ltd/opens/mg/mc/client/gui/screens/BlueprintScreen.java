// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the blueprint editor screen over a parent screen, holding the editor state; drawing does nothing here.
package ltd.opens.mg.mc.client.gui.screens;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BlueprintScreen extends Screen {
    private final String blueprintName;
    private final Screen parent;
    private final BlueprintState state = new BlueprintState();

    public BlueprintScreen(Screen parent, String blueprintName) {
        super(Component.literal(blueprintName));
        this.parent = parent;
        this.blueprintName = blueprintName;
    }

    public String getBlueprintName() {
        return blueprintName;
    }

    public BlueprintState getState() {
        return state;
    }

    /** One button of the top bar; drawing does nothing here. */
    protected void renderCustomButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int width, int height,
            Component label, String action) {
    }

    protected void saveBlueprint() {
        state.isDirty = false;
    }

    public void loadFromNetwork(String json, long version) {
        state.version = version;
    }

    @Override
    public void tick() {
        state.tick(width, height, 0, 0, state.isMouseDown);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
