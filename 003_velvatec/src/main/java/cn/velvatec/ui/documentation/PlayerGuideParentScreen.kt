package cn.velvatec.ui.documentation

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.MutableComponent

/** Plain screen used as the guide's parent in scenarios. */
internal class PlayerGuideParentScreen(title: MutableComponent) : Screen(title)
