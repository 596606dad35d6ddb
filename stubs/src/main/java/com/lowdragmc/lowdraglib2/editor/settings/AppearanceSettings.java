// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the appearance settings of an editor: stylesheet and screen scale.
package com.lowdragmc.lowdraglib2.editor.settings;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;

public class AppearanceSettings implements IEditorSettings {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ldlib2", "appearance");
    public static final ResourceLocation DEFAULT_STYLESHEET = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss");
    public static final Codec<AppearanceSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("stylesheet").forGetter(AppearanceSettings::getStylesheet),
            Codec.INT.fieldOf("screenScale").forGetter(AppearanceSettings::getScreenScale)
    ).apply(instance, (stylesheet, scale) -> {
        AppearanceSettings settings = new AppearanceSettings();
        settings.setStylesheet(stylesheet);
        settings.setScreenScale(scale);
        return settings;
    }));

    private ResourceLocation stylesheet = DEFAULT_STYLESHEET;
    private int screenScale = -1;

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    public ResourceLocation getStylesheet() {
        return stylesheet;
    }

    public void setStylesheet(ResourceLocation stylesheet) {
        this.stylesheet = stylesheet;
    }

    public int getScreenScale() {
        return screenScale;
    }

    public void setScreenScale(int screenScale) {
        this.screenScale = screenScale;
    }

    @Override
    public void onApply(Editor editor) {
    }
}
