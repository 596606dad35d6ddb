// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): what a draw call gets: the graphics and the mouse. Drawing does nothing here, and post-rendering callbacks are queued for the caller.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;

public class GUIContext {
    public final GuiGraphics graphics;
    public final float mouseX;
    public final float mouseY;
    public final float partialTick;
    private final List<Consumer<GUIContext>> postRendering = new ArrayList<>();

    public GUIContext(GuiGraphics graphics, float mouseX, float mouseY, float partialTick) {
        this.graphics = graphics;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partialTick = partialTick;
    }

    public GuiGraphics getGraphics() {
        return graphics;
    }

    public void postRendering(Consumer<GUIContext> task) {
        postRendering.add(task);
    }

    /** Runs and clears the queued post-rendering callbacks. */
    public void runPostRendering() {
        List<Consumer<GUIContext>> tasks = new ArrayList<>(postRendering);
        postRendering.clear();
        tasks.forEach(task -> task.accept(this));
    }
}
