/*
 * An empty screen with a fixed literal title, and no widgets or behavior of its own.
 */
package cn.velvatec.ui.npctest

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
