// Stand-in for Minecraft (the host, not served here): a screen showing a container menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Keeps the menu and the layout numbers but does not override render, so no slots, items, labels
 * or tooltips are drawn, unlike Minecraft, whose container screen draws all of these.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY = imageHeight - 94;
    protected final Component playerInventoryTitle;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
        this.playerInventoryTitle = Component.translatable("container.inventory");
    }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public T getMenu() { return menu; }
    /** NeoForge: the screen's left and top edge. */
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }
    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}
    @Override public boolean isPauseScreen() { return false; }
}
