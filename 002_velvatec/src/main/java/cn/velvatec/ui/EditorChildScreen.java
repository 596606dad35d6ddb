/*
 * Declares one accessor through which an implementing screen returns another Screen.
 */
package cn.velvatec.ui;

import net.minecraft.client.gui.screens.Screen;

public interface EditorChildScreen {

    Screen dbe$getEditorParent();
}
