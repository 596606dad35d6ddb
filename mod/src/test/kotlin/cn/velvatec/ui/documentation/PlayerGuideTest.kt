package cn.velvatec.ui.documentation

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlayerGuideTest {
    @Test
    fun `the workspace guide button opens the guide at its quick-start page`() {
        val minecraft = Minecraft.getInstance()
        minecraft.setScreen(object : Screen(Component.literal("工作区")) {})
        PlayerGuide.button("workspace-guide", { "main" }).click(UIEvent("mouseClick"))

        val guide = minecraft.screen as ModularUIScreen
        assertTrue(PlayerGuide.isOpen(guide))
        val root = guide.modularUI.ui.rootElement
        fun text(id: String) = root.selectId(id, TextElement::class.java).findFirst().orElseThrow().text.string
        assertEquals("主界面 / 总览", text("player-guide-location"))
        assertEquals("主界面", text("player-guide-editorial-title"))
        minecraft.setScreen(null)
    }
}
