/*
 * Shows the NPC equipment container as a lowdraglib2 modular UI instead of the vanilla background
 * and labels. Before this screen opens, a caller stores a parent screen with
 * `rememberReturnParent`. Construction takes that parent once, and only if its entity id matches
 * this menu's NPC. `init` sizes the panel and rebuilds the modular UI, removing the previous one
 * first. Closing or pressing back leaves the container and returns to the stored parent, or to a
 * new workspace shell if there is none.
 */
package cn.velvatec.ui.npc

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolderMenu
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory
import kotlin.math.min

class NpcEquipmentScreen(
    menu: NpcEquipmentMenu,
    playerInventory: Inventory,
    title: Component,
) : AbstractContainerScreen<NpcEquipmentMenu>(menu, playerInventory, title) {
    /**
     * The pending parent is read and cleared while the screen is constructed. A parent stored for
     * a different NPC gives null here.
     */
    private val navigationParent = consumeReturnParent(menu.npc.id)
    private var typedEquipmentUi: ModularUI? = null

    override fun init() {
        // Example: a window 500 wide gives min(620, 484) = 484. A window 1000 wide gives 620.
        // `coerceAtLeast(1)` keeps tiny windows from producing a zero or negative size.
        imageWidth = min(MAX_PANEL_WIDTH, (width - SCREEN_GUTTER).coerceAtLeast(1))
        imageHeight = min(MAX_PANEL_HEIGHT, (height - SCREEN_GUTTER).coerceAtLeast(1))
        // `super.init()` runs after the size is set, because the container screen places the panel
        // using `imageWidth` and `imageHeight`.
        super.init()

        // This cast throws if the menu does not implement `IModularUIHolderMenu`.
        val menuHolder = menu as IModularUIHolderMenu
        // `init` can run more than once, for example on resize. The old UI is removed before its
        // replacement is built.
        typedEquipmentUi?.onRemoved()
        val modularUi = ModularUI.of(
            NpcEquipmentTypedView(
                title = title,
                playerInventoryTitle = playerInventoryTitle ?: Component.translatable("container.inventory"),
                entity = menu.npc,
                slots = menu.slots,
                panelWidth = imageWidth,
                panelHeight = imageHeight,
                registerSlot = menu::registerTypedItemSlot,
                backAction = ::backToWorkspace,
            ).createUi(),
            minecraft?.player
        )
        // Order matters here: the menu gets the UI, the UI binds to this screen, and then its
        // widget is added and focused so it receives input.
        menuHolder.setModularUI(modularUi)
        modularUi.setScreenAndInit(this)
        addRenderableWidget(modularUi.getWidget())
        setFocused(modularUi.getWidget())
        typedEquipmentUi = modularUi
    }

    /**
     * Escape and other close paths return to the workspace instead of leaving the GUI entirely.
     */
    override fun onClose() {
        backToWorkspace()
    }

    private fun backToWorkspace() {
        val activeMinecraft = minecraft ?: return
        // The container is closed before the parent screen is shown.
        activeMinecraft.player?.closeContainer()
        val parent = navigationParent
        if (parent != null) {
            activeMinecraft.setScreen(parent)
            // `returnFromEquipment` is called only when the parent is a workspace shell. Other
            // parent screens are simply shown.
            if (parent is DbeWorkspaceTypedShellScreen) {
                parent.returnFromEquipment(menu.npc.id)
            }
        } else {
            // With no matching parent, a new workspace shell is created with a null argument and
            // told which NPC was being edited.
            val fallback = DbeWorkspaceTypedShellScreen(null)
            activeMinecraft.setScreen(fallback)
            fallback.returnFromEquipment(menu.npc.id)
        }
    }

    /**
     * Both drawing hooks are left empty, so the modular UI widget draws the whole panel.
     */
    override fun renderBg(guiGraphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) = Unit

    override fun renderLabels(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) = Unit

    companion object {
        private const val MAX_PANEL_WIDTH = 620
        private const val MAX_PANEL_HEIGHT = 460
        private const val SCREEN_GUTTER = 16
        /**
         * There is a single shared slot, so a second `rememberReturnParent` call before a screen
         * opens replaces the first.
         */
        private var pendingReturnParent: Pair<Int, Screen?>? = null

        fun rememberReturnParent(entityId: Int, parent: Screen?) {
            pendingReturnParent = entityId to parent
        }

        private fun consumeReturnParent(entityId: Int): Screen? {
            val pending = pendingReturnParent
            pendingReturnParent = null
            // Example: after `rememberReturnParent(42, shell)`, a screen for entity 42 gets
            // `shell`, while a screen for entity 7 gets null. Either way the slot is now cleared.
            return if (pending?.first == entityId) pending.second else null
        }
    }
}
