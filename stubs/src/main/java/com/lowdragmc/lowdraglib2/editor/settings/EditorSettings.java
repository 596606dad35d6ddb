// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the settings registered on an editor, by id, applied together.
package com.lowdragmc.lowdraglib2.editor.settings;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class EditorSettings {
    private final Editor editor;
    private final Map<ResourceLocation, IEditorSettings> settings = new LinkedHashMap<>();
    private final Map<ResourceLocation, Codec<?>> codecs = new LinkedHashMap<>();

    public EditorSettings(Editor editor) {
        this.editor = editor;
    }

    public <T extends IEditorSettings> void registerSettings(T value, Codec<T> codec) {
        settings.put(value.getId(), value);
        codecs.put(value.getId(), codec);
    }

    public Optional<IEditorSettings> getSettings(ResourceLocation id) {
        return Optional.ofNullable(settings.get(id));
    }

    public void applyCurrentSettings() {
        for (IEditorSettings value : settings.values()) {
            value.onApply(editor);
        }
    }
}
