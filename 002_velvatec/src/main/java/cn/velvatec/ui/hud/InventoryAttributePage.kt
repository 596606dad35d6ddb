/*
 * Adds an attribute tab to the survival inventory through NeoForge screen events and, once the tab
 * is opened, draws a ModularUI page over the inventory while feeding it mouse and keyboard input.
 * Init.Post creates or reuses the Tab for the current inventory screen, sizes and places it, and
 * adds it as a child. Every other handler finds the tab among the screen's children and returns
 * early when there is none. Most handlers also return early while the page is closed. Forwarded
 * events are cancelled so the inventory underneath does not handle them, and Closing drops the
 * cached tab when its screen closes.
 */
package cn.velvatec.ui.hud

import cn.velvatec.ui.skill_editor.skillButton
import cn.velvatec.ui.skill_editor.skillColumn
import cn.velvatec.ui.skill_editor.skillRow
import cn.velvatec.ui.skill_editor.skillScroll
import cn.velvatec.ui.skill_editor.skillText

import com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolder
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.mojang.blaze3d.platform.InputConstants

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.inventory.InventoryMenu
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ScreenEvent

// 原版背包中的属性页，通过屏幕事件实现。
object InventoryAttributePage {
    // 当前背包的页签；同一背包重新初始化时复用并重新挂载。
    private var current: Tab? = null

    /**
     * Returns null for any screen that init did not give a tab, so every handler below does
     * nothing for other screens.
     */
    internal fun tab(screen: Screen): Tab? = screen.children().filterIsInstance<Tab>().firstOrNull()

    @SubscribeEvent
    fun init(event: ScreenEvent.Init.Post) {
        val screen = event.screen as? InventoryScreen ?: return
        // 创造模式背包不添加页签。
        if (Minecraft.getInstance().gameMode?.hasInfiniteItems() == true) return

        // Initialising the same screen object again, as on a window resize, reuses its tab so the
        // opened state survives; a different inventory screen gets a fresh tab that replaces the
        // cache.
        val tab = current?.takeIf { it.inventory === screen } ?: Tab(screen).also { current = it }
        tab.resizePage()
        tab.positionTab()
        // The tab is added on every init because the screen's children are rebuilt then, and the
        // handlers look the tab up among them.
        event.addListener(tab)
    }

    // Render.Pre 在原版背包页绘制之前触发；取消它即可在同阶段由当前 MUI 接管渲染。
    @SubscribeEvent
    fun render(event: ScreenEvent.Render.Pre) {
        val tab = tab(event.screen) ?: return
        // The tab is repositioned every frame because guiLeft and guiTop can move after init.
        tab.positionTab()
        if (!tab.opened) return
        // Translucent black over the whole screen with alpha 0x90; toInt is needed because the
        // literal does not fit a signed Int.
        event.guiGraphics.fill(0, 0, event.screen.width, event.screen.height, 0x90000000.toInt())
        tab.getModularUI().widget.render(event.guiGraphics, event.mouseX, event.mouseY, event.partialTick)

        // 接管渲染后需补绘鼠标上携带的物品堆栈，否则移动中的物品不可见。
        val carried = (tab.inventory.menu as InventoryMenu).carried
        if (!carried.isEmpty) {
            // The offset of 8 centres the 16-pixel item on the cursor.
            event.guiGraphics.renderItem(carried, event.mouseX - 8, event.mouseY - 8)
            event.guiGraphics.renderItemDecorations(Minecraft.getInstance().font, carried, event.mouseX - 8, event.mouseY - 8)
        }
        event.isCanceled = true
    }

    @SubscribeEvent
    fun press(event: ScreenEvent.MouseButtonPressed.Pre) {
        val tab = tab(event.screen) ?: return
        if (!tab.opened) return
        // Marks the matching release for the page too, so a click that closes the page, such as
        // the back button, still has its release consumed.
        tab.consumeRelease = true
        tab.getModularUI().widget.mouseClicked(event.mouseX, event.mouseY, event.button)
        event.isCanceled = true
    }

    @SubscribeEvent
    fun release(event: ScreenEvent.MouseButtonReleased.Pre) {
        val tab = tab(event.screen) ?: return
        // 打开页面那次点击的释放也由页面消费。
        if (!tab.opened && !tab.consumeRelease) return
        // Example: clicking the closed tab runs openPage during the vanilla press, which sets both
        // flags, so this release reaches the page and is cancelled. After closePage,
        // consumeRelease alone lets one more release through before it is reset here.
        tab.getModularUI().widget.mouseReleased(event.mouseX, event.mouseY, event.button)
        tab.consumeRelease = false
        event.isCanceled = true
    }

    @SubscribeEvent
    fun drag(event: ScreenEvent.MouseDragged.Pre) {
        val tab = tab(event.screen) ?: return
        if (!tab.opened) return
        tab.getModularUI().widget.mouseDragged(event.mouseX, event.mouseY, event.mouseButton, event.dragX, event.dragY)
        event.isCanceled = true
    }

    @SubscribeEvent
    fun scroll(event: ScreenEvent.MouseScrolled.Pre) {
        val tab = tab(event.screen) ?: return
        if (!tab.opened) return
        tab.getModularUI().widget.mouseScrolled(event.mouseX, event.mouseY, event.scrollDeltaX, event.scrollDeltaY)
        event.isCanceled = true
    }

    @SubscribeEvent
    fun key(event: ScreenEvent.KeyPressed.Pre) {
        val tab = tab(event.screen) ?: return
        if (!tab.opened) return
        // ESC 或背包键直接关闭背包，其余按键交给页面。
        if (event.keyCode == 256 || Minecraft.getInstance().options.keyInventory.isActiveAndMatches(InputConstants.getKey(event.keyCode, event.scanCode))) {
            tab.inventory.onClose()
        } else {
            tab.getModularUI().widget.keyPressed(event.keyCode, event.scanCode, event.modifiers)
        }
        // Every key is cancelled while the page is open, so none reach the inventory's own key
        // handling.
        event.isCanceled = true
    }

    @SubscribeEvent
    fun keyUp(event: ScreenEvent.KeyReleased.Pre) {
        val tab = tab(event.screen) ?: return
        if (!tab.opened) return
        tab.getModularUI().widget.keyReleased(event.keyCode, event.scanCode, event.modifiers)
        event.isCanceled = true
    }

    @SubscribeEvent
    fun character(event: ScreenEvent.CharacterTyped.Pre) {
        val tab = tab(event.screen) ?: return
        if (!tab.opened) return
        tab.getModularUI().widget.charTyped(event.codePoint, event.modifiers)
        event.isCanceled = true
    }

    @SubscribeEvent
    fun closing(event: ScreenEvent.Closing) {
        // The comparison is by identity, so only the tab of the inventory actually closing is
        // forgotten; the next inventory builds a new one.
        if (current?.inventory === event.screen) current = null
    }

    /** 背包上方用于打开属性页的小页签。 */
    class Tab(val inventory: InventoryScreen) : Button(
        0,
        0,
        42,
        20,
        Component.literal(skillText("text.attributes", "属性").string),
        { (it as Tab).openPage() },
        Button.DEFAULT_NARRATION,
    ), IModularUIHolder {
        // opened decides whether the handlers send rendering and input to the page; consumeRelease
        // lets one mouse release through after a press or after opening.
        var opened = false
        var consumeRelease = false

        // Built once per tab at 176 by 186; the disabled attributes button next to the back button
        // marks the current page.
        private val panel = skillColumn("inventory-attribute-page").apply {
            addClass("dbe-choice-popup")
            layout { s -> s.width(176f).height(186f).paddingAll(6f).gapAll(4f) }
            addChild(skillRow(
                skillButton("inventory-back", "背包") { closePage() },
                skillButton("inventory-attributes", "属性") {}.also { it.setActive(false) },
            ))
            addChild(skillScroll(AttributeHudDetails()))
        }

        private val ui = ModularUI(UI.of(
            panel,
            ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss"),
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/typed_choice_popup.lss"),
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss"),
        ))

        fun resizePage() {
            // 窗口较矮时缩短页面高度，上下留出边距。
            panel.layout { it.height(minOf(186, inventory.height - 8).toFloat()) }
            // Binds the UI to the inventory again after each init so it follows the new screen
            // size; focus is then given back to the page if it was open.
            ui.setScreenAndInit(inventory)
            if (opened) inventory.setFocused(ui.widget)
        }

        override fun getModularUI(): ModularUI = ui

        // Reports a UI only while the page is open.
        override fun hasModularUI(): Boolean = opened

        fun openPage() {
            opened = true
            consumeRelease = true
            // Focuses the page widget so keyboard input goes to it.
            inventory.setFocused(ui.widget)
        }

        fun closePage() {
            opened = false
            ui.clearFocus()
            // Gives focus back to the tab button after clearing the page's own focus.
            inventory.setFocused(this)
        }

        fun positionTab() {
            // 以背包的 guiLeft/guiTop 为锚点，放在背包上方。
            setPosition(inventory.guiLeft + 44, (inventory.guiTop - 20).coerceAtLeast(0))
        }
    }
}
