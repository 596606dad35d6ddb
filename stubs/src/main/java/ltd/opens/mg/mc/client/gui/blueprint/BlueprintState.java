// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the state of the blueprint editor: the placed nodes and links, selection, view, menu, history and notifications.
package ltd.opens.mg.mc.client.gui.blueprint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;
import ltd.opens.mg.mc.client.gui.components.GuiConnection;
import ltd.opens.mg.mc.client.gui.components.GuiNode;

public class BlueprintState {
    public final List<GuiNode> nodes = new ArrayList<>();
    public final List<GuiConnection> connections = new ArrayList<>();
    public final Set<GuiNode> selectedNodes = new LinkedHashSet<>();
    public final Viewport viewport = new Viewport();
    public BlueprintMenu menu = new BlueprintMenu();
    public boolean isDirty;
    public boolean showNodeMenu;
    public boolean showSettings;
    public boolean isMouseDown;
    public Object buttonLongPressTarget;
    private final Deque<String> notifications = new ArrayDeque<>();
    private final Deque<List<GuiNode>> history = new ArrayDeque<>();

    public void showNotification(String message) {
        notifications.addLast(message);
    }

    public Deque<String> getNotifications() {
        return notifications;
    }

    public void markDirty() {
        isDirty = true;
    }

    /** Remembers the current nodes so the last change can be undone. */
    public void pushHistory() {
        history.push(new ArrayList<>(nodes));
    }

    public boolean undo() {
        List<GuiNode> previous = history.poll();
        if (previous == null) {
            return false;
        }
        nodes.clear();
        nodes.addAll(previous);
        selectedNodes.retainAll(nodes);
        connections.removeIf(c -> !nodes.contains(c.from) || !nodes.contains(c.to));
        markDirty();
        return true;
    }
}
