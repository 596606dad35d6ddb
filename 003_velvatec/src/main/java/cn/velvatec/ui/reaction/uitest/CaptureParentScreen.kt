/*
 * A bare screen with a fixed literal title and no behavior of its own.
 */
package cn.velvatec.ui.reaction.uitest

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
