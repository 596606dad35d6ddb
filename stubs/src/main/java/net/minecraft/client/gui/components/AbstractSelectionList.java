// Stand-in for Minecraft (the host, not served here): AbstractSelectionList.
package net.minecraft.client.gui.components;

public abstract class AbstractSelectionList<E> extends net.minecraft.client.gui.components.AbstractWidget {
}
