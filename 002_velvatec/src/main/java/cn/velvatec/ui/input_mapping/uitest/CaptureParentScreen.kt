package cn.velvatec.ui.input_mapping.uitest

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** Placeholder parent screen for the editors opened by the scenario. */
internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
