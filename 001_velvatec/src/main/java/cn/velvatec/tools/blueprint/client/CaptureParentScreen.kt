package cn.velvatec.tools.blueprint.client

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Minimal placeholder Screen that can be supplied where a non-null parent screen is required.
 */
internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
