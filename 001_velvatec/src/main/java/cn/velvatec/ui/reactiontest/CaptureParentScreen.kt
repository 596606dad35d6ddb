package cn.velvatec.ui.reactiontest

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** Placeholder parent for the screens opened by the gallery scenario. */
internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
