// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the behaviour settings of an editor.
package com.lowdragmc.lowdraglib2.editor.settings;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;

public class BehaviorSettings implements IEditorSettings {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ldlib2", "behavior");
    public static final Codec<BehaviorSettings> CODEC = Codec.BOOL.fieldOf("autoSave").codec().xmap(autoSave -> {
        BehaviorSettings settings = new BehaviorSettings();
        settings.setAutoSave(autoSave);
        return settings;
    }, BehaviorSettings::isAutoSave);

    private boolean autoSave;

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    @Override
    public void onApply(Editor editor) {
    }
}
