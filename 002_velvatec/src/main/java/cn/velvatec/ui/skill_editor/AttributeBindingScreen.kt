/*
 * A modular screen that shows an attribute binding view for one entity over a full-size backdrop,
 * with a back button that returns to the screen it was opened from. Creating the screen sends the
 * binding's request, and snapshot payloads arriving later are routed by the companion to whichever
 * matching screen is open.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.attributes.AttributeSnapshotPayload
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation

class AttributeBindingScreen private constructor(
    private val parent: Screen,
    private val binding: AttributeBindingView
) : ModularUIScreen(
    ModularUI(
        UI.of(
            UIElement().apply {
                addClass("attribute-binding-backdrop")
                layout { it.widthPercent(100f).heightPercent(100f).paddingAll(12f).gapAll(6f) }
                addChild(binding)
            },
            *arrayOf(
                ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss"),
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/typed_choice_popup.lss")
            )
        )
    ),
    skillText("load", "属性加载")
) {
    // Public entry point; the view is built from the entity id and then handed to the private
    // constructor.
    constructor(parent: Screen, entityId: Int) : this(parent, AttributeBindingView(entityId))

    init {
        binding.addChild(skillButton("attribute-binding-back", "返回编辑页") { onClose() })
        // The request is sent once, during construction, after the back button has been added.
        binding.request()
    }

    // Closing goes back to the parent screen instead of clearing the screen.
    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }

    override fun isPauseScreen(): Boolean = false

    companion object {
        /**
         * A payload that arrives while neither screen type is open is dropped without any effect.
         */
        fun receive(payload: AttributeSnapshotPayload) {
            when (val screen = Minecraft.getInstance().screen) {
                is AttributeBindingScreen -> screen.binding.update(payload)
                is DbeWorkspaceTypedShellScreen -> screen.acceptAttributeSnapshot(payload)
            }
        }
    }
}
