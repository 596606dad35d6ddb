package cn.velvatec.ui.documentation

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.MutableComponent

/** Plain screen used as the parent during scenario capture. */
internal class PlayerGuideCaptureParentScreen(title: MutableComponent) : Screen(title)
