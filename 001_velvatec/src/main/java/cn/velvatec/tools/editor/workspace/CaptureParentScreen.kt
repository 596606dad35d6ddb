package cn.velvatec.tools.editor.workspace

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * 为 embedded typed Screen 提供稳定的父屏幕引用。
 */
internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
