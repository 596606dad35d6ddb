/*
 * Builds the attribute HUD screens: a settings page with a saved on/off selector and navigation
 * buttons, and a details page holding a scrollable AttributeHudDetails view. The companion builds
 * the element tree first, then wraps it in a full-size centred panel with three stylesheets. Both
 * steps run before the ModularUIScreen superclass is constructed. The details variant remembers
 * that closing should open a fresh settings screen rather than leave the screen entirely.
 */
package cn.velvatec.ui.hud

import cn.velvatec.ui.skill_editor.skillButton
import cn.velvatec.ui.skill_editor.skillColumn
import cn.velvatec.ui.skill_editor.skillHeading
import cn.velvatec.ui.skill_editor.skillLabel
import cn.velvatec.ui.skill_editor.skillScroll
import cn.velvatec.ui.skill_editor.skillSelector
import cn.velvatec.ui.skill_editor.skillText

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement

import dev.vfyjxf.taffy.style.AlignContent
import dev.vfyjxf.taffy.style.AlignItems

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/** 属性 HUD 设置页；显示位置在技能编辑器中设置。 */
class AttributeHudSettingsScreen private constructor(root: UIElement) :
    ModularUIScreen(
        ModularUI(createHudUi(root)),
        Component.literal(skillText("text.hud_settings", "属性 HUD 设置").string),
    ) {
    /** details 为 true 时显示属性详情页，关闭时返回设置页。 */
    constructor(details: Boolean = false) : this(buildHudElement(details)) {
        // This runs after the primary constructor has set backToSettings to false, so this
        // assignment is the value that sticks.
        backToSettings = details
    }
    private var backToSettings = false

    override fun isPauseScreen(): Boolean = false

    /**
     * Closing the details page, for example with escape, opens a new settings screen; closing the
     * settings page goes through the normal close.
     */
    override fun onClose() {
        if (backToSettings) {
            Minecraft.getInstance().setScreen(AttributeHudSettingsScreen())
        } else {
            super.onClose()
        }
    }

    companion object {
        /**
         * This lives in the companion because it is called inside the superclass constructor
         * arguments, before any instance exists; the outer panel fills the screen and centres root
         * both ways.
         */
        private fun createHudUi(root: UIElement): UI {
            val panel = UIElement().layout {
                it.widthPercent(100f).heightPercent(100f)
                    .alignItems(AlignItems.CENTER)
                    .justifyContent(AlignContent.CENTER)
            }
            panel.addChild(root)
            return UI.of(
                panel,
                ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss"),
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/typed_choice_popup.lss"),
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss"),
            )
        }

        private fun buildHudElement(details: Boolean): UIElement {
            val root = skillColumn("attribute-hud-settings").apply {
                addClass("dbe-choice-popup")
                layout { it.widthPercent(90f).maxWidth(280f).heightAuto().paddingAll(12f) }
            }

            if (details) {
                // The details page gets a height of 85% of the screen, capped at 320, so the
                // scroll area below it has a limited box instead of the auto height used by the
                // settings page.
                root.layout { it.heightPercent(85f).maxHeight(320f) }
                root.addChild(skillHeading("hud-details-title", "属性详情"))
                root.addChild(skillLabel("hud-details-help", "实时查看资源值和属性值；显示位置在技能编辑器的属性页设置。"))
                root.addChild(skillScroll(AttributeHudDetails()))
                root.addChild(
                    skillButton("hud-details-back", "返回设置") {
                        // Opens a new settings instance instead of closing, the same result
                        // onClose gives.
                        Minecraft.getInstance().setScreen(AttributeHudSettingsScreen())
                    },
                )
            } else {
                root.addChild(skillHeading("hud-title", "属性 HUD 设置"))
                root.addChild(skillLabel("hud-enabled-label", "HUD 总开关"))
                root.addChild(
                    skillSelector(
                        id = "hud-enabled",
                        candidates = listOf(true, false),
                        value = AttributeHudConfig.enabled.get(),
                        label = { Component.literal(if (it) skillText("text.on", "开启").string else skillText("text.off", "关闭").string) },
                    ) {
                        // The config spec is saved right after each change, so the choice persists
                        // without any separate save step.
                        AttributeHudConfig.enabled.set(it)
                        AttributeHudConfig.SPEC.save()
                    },
                )
                root.addChild(
                    skillLabel("hud-help", "显示位置请在技能编辑器的属性页设置。总开关不影响背包属性页。"),
                )
                root.addChild(
                    skillButton("hud-details", "展开属性详情") {
                        // Replaces this screen with a details instance; closing that instance
                        // brings the user back to a settings page.
                        Minecraft.getInstance().setScreen(AttributeHudSettingsScreen(true))
                    },
                )
                root.addChild(
                    skillButton("hud-done", "完成") {
                        // Leaves the screen directly; this page was built with details set to
                        // false, so there is no settings page to return to.
                        Minecraft.getInstance().setScreen(null)
                    },
                )
            }
            return root
        }
    }
}
