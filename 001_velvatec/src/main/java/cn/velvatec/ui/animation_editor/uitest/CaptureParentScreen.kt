/*
 * A blank screen titled capture-parent that adds nothing of its own to Screen.
 */
package cn.velvatec.ui.animation_editor.uitest

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
