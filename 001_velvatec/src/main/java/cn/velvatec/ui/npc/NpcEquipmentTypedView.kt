/*
 * Builds the LDLib2 screen for editing an NPC's equipment. A header holds the title and a back
 * button, the body row holds a character pane and a storage pane, and a hint label sits at the
 * bottom. It expects one flat list of 78 slots split by fixed index ranges: 0-3 are armor, 4-5 are
 * hands, 6-41 are the NPC inventory and 42-77 are the player inventory. Slot sizes, gaps and pane
 * widths are fixed once from the panel size when the view is constructed. Each ItemSlot is handed
 * to registerSlot as soon as it is built.
 */
package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection

import kotlin.math.min

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.inventory.Slot

/**
 * The whole element tree is built in init, so createUi can be called right after construction.
 * registerSlot runs once per slot, 78 times in all, during construction.
 */
class NpcEquipmentTypedView(
    title: Component,
    playerInventoryTitle: Component,
    entity: LivingEntity,
    slots: List<Slot>,
    panelWidth: Int,
    panelHeight: Int,
    registerSlot: (ItemSlot) -> Unit,
    backAction: () -> Unit,
) : View() {
    /**
     * The four size flags are each computed once from the panel dimensions; the element tree never
     * rereads them after construction.
     */
    private val narrowWidth = panelWidth < 360
    private val compactWidth = panelWidth < 520
    private val tightHeight = panelHeight < 320
    private val compactHeight = panelHeight < 374
    /**
     * Width alone picks this size. For example, a panelWidth of 400 is not narrow but is compact,
     * so the value is 19.
     */
    private val widthInventorySlotSize = if (narrowWidth) 15f else if (compactWidth) 19f else 22f
    /**
     * Height can shrink the width-based size. At 600x350 the width gives 22, but 350 is below 374
     * and not below 320, so the result is min(22, 15) = 15. At 600x300 the result is 13.
     */
    private val inventorySlotSize = if (tightHeight) 13f else if (compactHeight) min(widthInventorySlotSize, 15f) else widthInventorySlotSize
    /**
     * A tight height is checked first, so at height 300 equipment slots are 24 whatever the width
     * is.
     */
    private val equipmentSlotSize = if (tightHeight) 24f else if (narrowWidth) 22f else if (compactWidth) 28f else 34f
    /**
     * Shared by the row spacing and the column spacing of the inventory grids, so a tight height
     * packs the slots with no gaps.
     */
    private val inventoryGap = if (tightHeight) 0f else if (narrowWidth) 1f else 2f
    private val leftPaneWidth = if (narrowWidth) 100f else if (compactWidth) 154f else 260f

    init {
        // 6 equipment slots, 36 NPC inventory slots and 36 player inventory slots
        require(slots.size == 78) {
            "NpcEquipmentTypedView expected 78 slots, got ${slots.size}"
        }
        named<UIElement>("npc-equipment-typed", "npc-equipment-root")
        // The extra class lets the stylesheets style the tight layout apart from the normal one.
        if (tightHeight) {
            addClass("tight-height")
        }
        layout {
            it.width(panelWidth.toFloat())
            it.height(panelHeight.toFloat())
            it.flexDirection(FlexDirection.COLUMN)
        }
        // Clips children to the fixed panel box rather than letting them spill outside it.
        overflowVisible = false

        // copy() gives a mutable component, so appending the separator and the entity name leaves
        // the caller's title unchanged. A null display name falls back to an empty component.
        addChild(header(title.copy().append(" · ").append(entity.displayName ?: Component.empty()), backAction))

        // flex 1 together with zero minimum sizes lets the body take only the height left between
        // the header and the footer. Without them, tall content could force the body to grow past
        // the panel.
        val body = UIElement().apply {
            named("npc-equipment-body", "npc-equipment-body")
            layout {
                it.widthPercent(100f)
                it.flex(1f)
                it.minHeight(0f)
                it.minWidth(0f)
                it.flexDirection(FlexDirection.ROW)
                it.gapAll(if (tightHeight) 4f else 8f)
            }
        }
        // Children of the row are laid out in insertion order, so the character pane sits on the
        // left and storage on the right.
        body.addChild(characterPane(entity, slots, registerSlot))
        body.addChild(storagePane(playerInventoryTitle, slots, registerSlot))
        addChild(body)
        addChild(Label().apply {
            named("npc-equipment-footer-hint", "npc-equipment-footer-hint")
            text = Component.translatable("npc.screen.equipment.hint")
            layout {
                it.widthPercent(100f)
                it.height(if (tightHeight) 12f else 18f)
                it.minWidth(0f)
            }
        })
    }

    /**
     * Passes the base modern stylesheet followed by the equipment stylesheet, both declared in the
     * companion object.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, EQUIPMENT_LSS)

    /**
     * Title block on the left, fixed-width back button on the right, centred vertically.
     */
    private fun header(title: Component, backAction: () -> Unit): UIElement = UIElement().apply {
        named("npc-equipment-header", "npc-equipment-header")
        layout {
            it.widthPercent(100f)
            it.height(if (tightHeight) 30f else 42f)
            it.minWidth(0f)
            it.flexDirection(FlexDirection.ROW)
            it.alignItems(AlignItems.CENTER)
            it.gapAll(if (tightHeight) 4f else 8f)
        }
        addChild(UIElement().apply {
            named("npc-equipment-heading", "npc-equipment-heading")
            layout {
                // flex 1 makes the heading absorb all width not used by the back button.
                it.flex(1f)
                it.minWidth(0f)
                it.flexDirection(FlexDirection.COLUMN)
            }
            addChild(Label().apply {
                named("npc-equipment-title", "npc-equipment-title")
                text = title
                layout {
                    it.widthPercent(100f)
                    it.height(if (tightHeight) 14f else 18f)
                    it.minWidth(0f)
                }
            })
            addChild(Label().apply {
                named("npc-equipment-subtitle", "npc-equipment-subtitle")
                text = Component.translatable("npc.screen.equipment.subtitle")
                layout {
                    it.widthPercent(100f)
                    it.height(if (tightHeight) 10f else 14f)
                    it.minWidth(0f)
                }
            })
        })
        addChild(Button().apply {
            named("npc-equipment-back", "npc-equipment-back")
            text = Component.translatable("npc.screen.equipment.back_to_editor")
            // The view only forwards the click; what going back does is decided by the caller's
            // backAction.
            setOnClick { backAction() }
            layout {
                it.width(if (compactWidth) 76f else 92f)
                it.height(if (tightHeight) 20f else 24f)
            }
        })
    }

    /**
     * Fixed-width left pane: a section label above a row made of the armor rail, the model preview
     * and the hands rail.
     */
    private fun characterPane(
        entity: LivingEntity,
        slots: List<Slot>,
        registerSlot: (ItemSlot) -> Unit
    ): UIElement = UIElement().apply {
        named("npc-equipment-character-pane", "npc-equipment-pane", "npc-equipment-character-pane")
        layout {
            it.width(leftPaneWidth)
            it.heightPercent(100f)
            it.minWidth(0f)
            it.minHeight(0f)
            it.flexDirection(FlexDirection.COLUMN)
            it.gapAll(if (tightHeight) 3f else 5f)
        }
        addChild(Label().apply {
            named("npc-equipment-loadout-title", "npc-equipment-section-title")
            text = Component.translatable("npc.screen.equipment.tab.equipment")
            layout {
                it.widthPercent(100f)
                it.height(if (tightHeight) 12f else 17f)
                it.minWidth(0f)
            }
        })
        addChild(UIElement().apply {
            named("npc-equipment-loadout", "npc-equipment-loadout")
            layout {
                it.widthPercent(100f)
                it.flex(1f)
                it.minWidth(0f)
                it.minHeight(0f)
                it.flexDirection(FlexDirection.ROW)
                it.alignItems(AlignItems.CENTER)
                it.gapAll(if (tightHeight) 3f else 6f)
            }
            // Indices 0-3 form the left rail; its order follows the list order.
            addChild(equipmentRail("armor", listOf(0, 1, 2, 3), slots, registerSlot))
            addChild(UIElement().apply {
                named("npc-equipment-preview", "npc-equipment-preview")
                layout { it.flex(1f).heightPercent(100f).minWidth(0f).minHeight(0f) }
                // The interaction predicate always returns false, so the preview is display-only.
                // Its scale follows the height flags: 40 when tight, 52 when compact, otherwise
                // 62.
                addChild(NpcModelPreviewWidget(
                    entity,
                    drawBackground = false,
                    interactionPredicate = { _, _ -> false },
                    initialScale = if (tightHeight) 40f else if (compactHeight) 52f else 62f
                ))
            })
            // Indices 4-5 form the right rail; the extra "hands" class separates it from the armor
            // rail in styling.
            addChild(equipmentRail("hands", listOf(4, 5), slots, registerSlot).apply { addClass("hands") })
        })
    }

    /**
     * Stacks one equipment-sized slot per index in a column as wide as a single slot. These slots
     * are never marked as player slots.
     */
    private fun equipmentRail(
        id: String,
        indices: List<Int>,
        slots: List<Slot>,
        registerSlot: (ItemSlot) -> Unit
    ): UIElement = UIElement().apply {
        named("npc-equipment-$id", "npc-equipment-rail")
        layout {
            it.width(equipmentSlotSize)
            it.heightPercent(100f)
            it.flexDirection(FlexDirection.COLUMN)
            it.gapAll(if (tightHeight) 2f else 5f)
        }
        indices.forEach { index ->
            addChild(boundSlot(index, slots[index], equipmentSlotSize, playerSide = false, registerSlot).apply {
                addClass("npc-equipment-loadout-slot")
            })
        }
    }

    /**
     * Fills the remaining width with two cards of equal flex: the NPC card reads indices 6-41 and
     * the player card reads 42-77.
     */
    private fun storagePane(
        playerInventoryTitle: Component,
        slots: List<Slot>,
        registerSlot: (ItemSlot) -> Unit
    ): UIElement = UIElement().apply {
        named("npc-equipment-storage-pane", "npc-equipment-pane", "npc-equipment-storage-pane")
        layout {
            it.flex(1f)
            it.heightPercent(100f)
            it.minWidth(0f)
            it.minHeight(0f)
            it.flexDirection(FlexDirection.COLUMN)
            it.gapAll(if (tightHeight) 3f else 7f)
        }
        // NPC card: rows start at 6, 15 and 24, covering 6-32, and the hotbar covers 33-41.
        addChild(inventoryCard(
            "npc",
            Component.translatable("npc.screen.equipment.npc_inventory"),
            6,
            33,
            slots,
            false,
            registerSlot
        ))
        // Player card: rows start at 42, 51 and 60, covering 42-68, and the hotbar covers 69-77,
        // the last valid index.
        addChild(inventoryCard(
            "player",
            playerInventoryTitle,
            42,
            69,
            slots,
            true,
            registerSlot
        ))
    }

    /**
     * Builds three nine-slot rows from mainStart in steps of nine, then a thin spacer, then a
     * hotbar row from hotbarStart. mainStart + 27 must equal hotbarStart for the two index runs to
     * be contiguous.
     */
    private fun inventoryCard(
        id: String,
        title: Component,
        mainStart: Int,
        hotbarStart: Int,
        slots: List<Slot>,
        playerSide: Boolean,
        registerSlot: (ItemSlot) -> Unit
    ): UIElement = UIElement().apply {
        named("npc-equipment-$id-card", "npc-equipment-inventory-card")
        layout {
            it.widthPercent(100f)
            it.flex(1f)
            it.minWidth(0f)
            it.minHeight(0f)
            it.flexDirection(FlexDirection.COLUMN)
            it.gapAll(if (tightHeight) 1f else 3f)
        }
        addChild(Label().apply {
            named("npc-equipment-$id-title", "npc-equipment-section-title")
            text = title
            layout {
                it.widthPercent(100f)
                it.height(if (tightHeight) 12f else 17f)
                it.minWidth(0f)
            }
        })
        addChild(UIElement().apply {
            named("npc-equipment-$id-main", "npc-equipment-inventory-main")
            layout {
                it.widthPercent(100f)
                it.flexDirection(FlexDirection.COLUMN)
                it.gapAll(inventoryGap)
            }
            (0..2).forEach { row ->
                addChild(slotRow("$id-row-$row", mainStart + row * 9, slots, playerSide, registerSlot))
            }
        })
        // Empty spacer that only adds 1 or 2 units of extra space between the main grid and the
        // hotbar.
        addChild(UIElement().apply {
            named("npc-equipment-$id-hotbar-gap", "npc-equipment-hotbar-gap")
            layout { it.widthPercent(100f).height(if (tightHeight) 1f else 2f) }
        })
        addChild(slotRow("$id-hotbar", hotbarStart, slots, playerSide, registerSlot).apply {
            addClass("npc-equipment-hotbar")
        })
    }

    /**
     * Binds nine consecutive slots from startIndex. startIndex + 8 must stay below 78, or
     * slots[index] throws.
     */
    private fun slotRow(
        id: String,
        startIndex: Int,
        slots: List<Slot>,
        playerSide: Boolean,
        registerSlot: (ItemSlot) -> Unit
    ): UIElement = UIElement().apply {
        named("npc-equipment-$id", "npc-equipment-slot-row")
        layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
            it.alignItems(AlignItems.CENTER)
            it.gapAll(inventoryGap)
        }
        repeat(9) { offset ->
            val index = startIndex + offset
            addChild(boundSlot(index, slots[index], inventorySlotSize, playerSide, registerSlot))
        }
    }

    /**
     * Wraps one container slot in a sized ItemSlot, sets its quick-move behaviour by index and
     * registers it.
     */
    private fun boundSlot(
        index: Int,
        slot: Slot,
        size: Float,
        playerSide: Boolean,
        registerSlot: (ItemSlot) -> Unit
    ): ItemSlot = ItemSlot(slot).apply {
        named("npc-equipment-slot-$index", "npc-equipment-item-slot")
        layout {
            it.width(size)
            it.height(size)
            // Only equipment slots can reach 27: at sizes 28 or 34 they get padding 3. Inventory
            // slots are at most 22 and always get 2.
            it.paddingAll(if (size >= 27f) 3f else 2f)
        }
        slotStyle {
            // True only for the player card, so the NPC's equipment and inventory slots are all
            // marked as non-player.
            it.isPlayerSlot(playerSide)
            it.acceptQuickMove(true)
            // Quick-move prefers the equipment slots, then the NPC inventory
            it.quickMovePriority(when (index) {
                in 0 until 6 -> 100
                in 6 until 42 -> 20
                else -> 0
            })
        }
        // Called last, after layout and slot style are set, so the caller receives a fully
        // configured slot.
        registerSlot(this)
    }

    /**
     * Sets the id and adds each class, then returns the receiver so it can be used inside apply
     * blocks and chained.
     */
    private fun <T : UIElement> T.named(id: String, vararg classes: String): T {
        setId(id)
        classes.forEach(::addClass)
        return this
    }

    companion object {
        /**
         * The base stylesheet comes from the ldlib2 namespace and the equipment-specific one from
         * dbe_npc.
         */
        private val MODERN_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")
        private val EQUIPMENT_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/npc_equipment.lss")
    }
}
