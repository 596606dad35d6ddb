// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the holder of the editor open under a window id; opening the same id again reuses its editor.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class EditorWindow extends UIElement {
    private static final Map<ResourceLocation, EditorWindow> OPEN = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private Editor currentEditor;

    protected EditorWindow(ResourceLocation id) {
        this.id = id;
    }

    /** The window for the id, with a new editor from the factory in it. */
    public static EditorWindow open(ResourceLocation id, Supplier<? extends Editor> factory) {
        EditorWindow window = OPEN.computeIfAbsent(id, EditorWindow::new);
        window.setCurrentEditor(factory.get());
        return window;
    }

    public ResourceLocation getWindowId() {
        return id;
    }

    public Editor getCurrentEditor() {
        return currentEditor;
    }

    public void setCurrentEditor(Editor editor) {
        if (currentEditor != null) {
            removeChild(currentEditor);
        }
        currentEditor = editor;
        if (editor != null) {
            addChild(editor);
        }
    }
}
