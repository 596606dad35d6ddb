// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): an editor: a top bar with the menu container, and a root window split into the left, center, right and bottom windows by an editor layout.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Editor extends UIElement {
    public final UIElement top = new UIElement();
    public final UIElement menuContainer = new UIElement();
    public final MenuTab viewMenu = new MenuTab("editor.view");
    public final EditorSettings editorSettings = new EditorSettings(this);
    public final SplittableWindow rootWindow = new SplittableWindow();
    /** The area below the top bar; it holds the root window and what an editor adds beside it. */
    public final UIElement mainView = new UIElement();
    public SplittableWindow leftWindow = rootWindow;
    public SplittableWindow rightWindow = rootWindow;
    public SplittableWindow centerWindow = rootWindow;
    public SplittableWindow bottomWindow = rootWindow;
    private final List<String> floatingViews = new ArrayList<>();

    public Editor() {
        top.addChild(menuContainer);
        super.addChild(top);
        mainView.addChild(rootWindow);
        super.addChild(mainView);
        initMenus();
    }

    public void initMenus() {
    }

    public void onPrepareInspectorView() {
    }

    public void onPrepareHistoryView() {
    }

    public void onPrepareResourceView() {
    }

    public Editor createNewEditorInstance() {
        return new Editor();
    }

    /** Rebuilds the window tree from the layout; windows with the anchors "left", "center", "right" and "bottom" become those windows. */
    public void applyLayout(EditorLayout layout) {
        Map<String, SplittableWindow> anchors = new HashMap<>();
        build(rootWindow, layout.root(), anchors);
        leftWindow = anchors.getOrDefault("left", rootWindow);
        centerWindow = anchors.getOrDefault("center", rootWindow);
        rightWindow = anchors.getOrDefault("right", rootWindow);
        bottomWindow = anchors.getOrDefault("bottom", rootWindow);
        floatingViews.clear();
        floatingViews.addAll(layout.floatingViews());
    }

    private static void build(SplittableWindow window, SplittableWindow.LayoutConfig config, Map<String, SplittableWindow> anchors) {
        window.setAnchor(config.anchor());
        if (config.anchor() != null) {
            anchors.put(config.anchor(), window);
        }
        if (config.isLeaf()) {
            return;
        }
        SplittableWindow first = new SplittableWindow();
        SplittableWindow second = new SplittableWindow();
        window.split(config.vertical(), config.percentage(), first, second);
        build(first, config.first(), anchors);
        build(second, config.second(), anchors);
    }

    public EditorLayout captureLayout() {
        return new EditorLayout(rootWindow.captureConfig(), new ArrayList<>(floatingViews));
    }

    public void saveLayoutAndCloseFloating() {
        floatingViews.clear();
    }

    /** Leaves the editor: its layout is saved and the screen showing it closes; then runs the callback. */
    public void exit(Runnable onFinish) {
        saveLayoutAndCloseFloating();
        com.lowdragmc.lowdraglib2.gui.ui.ModularUI ui = getModularUI();
        if (ui != null && ui.getScreen() != null) {
            ui.getScreen().onClose();
        }
        if (onFinish != null) {
            onFinish.run();
        }
    }

    public void exit() {
        exit(null);
    }

    /** The editor's title; editors give their own. */
    public net.minecraft.network.chat.Component getTitle() {
        return net.minecraft.network.chat.Component.empty();
    }

    /** Closing the editor leaves it the same way exit does. */
    public void close() {
        exit();
    }
}
