/*
 * Bare Screen subclass that only forwards its title; the scenario passes it to
 * AnimationEditorScreen.
 */
package cn.velvatec.ui.skill_editor

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class SkillEditorTestScreen(component: Component) : Screen(component)
