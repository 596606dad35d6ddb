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
    public double menuX;
    public double menuY;
    public String notificationMessage;
    public boolean showSettings;
    public boolean isMouseDown;
    public Object buttonLongPressTarget;
    public float buttonLongPressProgress;
    public boolean isAnimatingView;
    public long version;
    public final ViewManager viewManager = new ViewManager();
    private final Deque<String> notifications = new ArrayDeque<>();
    private final Deque<List<GuiNode>> history = new ArrayDeque<>();

    /** Eases the view toward its target pan and zoom. */
    public class ViewManager {
        public float targetPanX;
        public float targetPanY;
        public float targetZoom = 1f;

        void step() {
            float dx = targetPanX - viewport.panX;
            float dy = targetPanY - viewport.panY;
            float dz = targetZoom - viewport.zoom;
            isAnimatingView = Math.abs(dx) > 0.5f || Math.abs(dy) > 0.5f || Math.abs(dz) > 0.001f;
            if (isAnimatingView) {
                viewport.set(viewport.panX + dx * 0.3f, viewport.panY + dy * 0.3f, viewport.zoom + dz * 0.3f);
            } else {
                viewport.set(targetPanX, targetPanY, targetZoom);
            }
        }
    }

    /** One frame of the editor: the view eases toward its target and the mouse state is kept. */
    public void tick(int screenWidth, int screenHeight, int mouseX, int mouseY, boolean mouseDown) {
        isMouseDown = mouseDown;
        if (isAnimatingView) {
            viewManager.step();
        }
    }

    public void showNotification(String message) {
        notificationMessage = message;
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
