/*
 * Turns a translation key and its arguments into a plain string through Minecraft's translatable
 * Component.
 */
package cn.velvatec.tools.editor;

import net.minecraft.network.chat.Component;

public final class DbeUiI18n {
    private DbeUiI18n() {
    }

    public static String text(String translationKey, Object... args) {
        return Component.translatable(translationKey, args).getString();
    }
}
