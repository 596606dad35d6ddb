// Stand-in for Minecraft (the host, not served here): a scrolling list of entries.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() { return children; }
    protected int addEntry(E entry) { children.add(entry); return children.size() - 1; }
    protected void clearEntries() { children.clear(); selected = null; }
    protected boolean removeEntry(E entry) { return children.remove(entry); }
    public E getSelected() { return selected; }
    public void setSelected(E entry) { selected = entry; }
    public double getScrollAmount() { return scrollAmount; }
    /**
     * Only floored at 0; Minecraft also caps it at the list's maximum scroll, so larger values
     * stay here.
     */
    public void setScrollAmount(double amount) { scrollAmount = Math.max(0.0, amount); }
    public int getRowWidth() { return 220; }
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick);
    }
}
