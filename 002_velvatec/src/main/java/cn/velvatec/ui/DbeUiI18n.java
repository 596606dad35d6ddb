/*
 * Resolves a translation key and its format arguments into a plain string through Minecraft's
 * translatable text component.
 */
package cn.velvatec.ui;

import net.minecraft.network.chat.Component;

public final class DbeUiI18n {

    private DbeUiI18n() {
    }

    public static String text(String translationKey, Object... args) {
        return Component.translatable(translationKey, args).getString();
    }
}
