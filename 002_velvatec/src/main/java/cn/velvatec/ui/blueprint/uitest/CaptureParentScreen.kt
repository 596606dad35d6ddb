package cn.velvatec.ui.blueprint.uitest

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** A blank parent Screen used by capture tests. */
internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
