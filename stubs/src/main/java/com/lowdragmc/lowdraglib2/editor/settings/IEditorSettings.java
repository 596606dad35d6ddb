// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): settings of an editor that are applied to it.
package com.lowdragmc.lowdraglib2.editor.settings;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import net.minecraft.resources.ResourceLocation;

public interface IEditorSettings {
    ResourceLocation getId();

    void onApply(Editor editor);
}
