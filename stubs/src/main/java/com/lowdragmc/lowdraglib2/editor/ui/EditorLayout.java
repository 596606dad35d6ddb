// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a saved editor layout: the window tree and the floating views.
package com.lowdragmc.lowdraglib2.editor.ui;

import java.util.List;

public record EditorLayout(SplittableWindow.LayoutConfig root, List<String> floatingViews) {
}
