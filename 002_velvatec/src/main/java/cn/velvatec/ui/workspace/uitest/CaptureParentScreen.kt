/*
 * An empty Minecraft screen with a fixed literal title and nothing overridden.
 */
package cn.velvatec.ui.workspace.uitest

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class CaptureParentScreen : Screen(Component.literal("capture-parent"))
