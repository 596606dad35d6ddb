/*
 * Shows the rows from AttributeHud.rows as a column of labels that refresh on each tick event.
 * Each refresh compares the row keys (the id, or the name when the id is empty) with the last
 * structure. Only a change clears and rebuilds the labels, but every refresh rewrites their text.
 */
package cn.velvatec.ui.hud

import cn.velvatec.ui.skill_editor.skillLabel
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/**
 * Live list of the local player's attribute rows, one "name: value" label each, kept current on
 * every tick. Labels are rebuilt only when the set of rows changes.
 */
class AttributeHudDetails : UIElement() {
    private val labels = linkedMapOf<String, Label>()
    /**
     * Null before the first refresh, so the first call always builds, even for zero rows.
     */
    private var structure: List<String>? = null

    init {
        setId("attribute-hud-details")
        addClass("skill-column")
        layout { it.widthPercent(100f).minWidth(0f).flexShrink(0f).gapAll(4f) }
        addEventListener("tick") { refresh() }
        refresh()
    }

    private fun refresh() {
        val player = Minecraft.getInstance().player
        // With no player there are no rows, and the empty-state label is shown.
        val rows = if (player == null) emptyList() else AttributeHud.rows(player)
        // Example: ids "a:x" and "" with names "Haste" and "Speed" give ["a:x", "Speed"].
        val nextStructure = rows.map { it.id.ifEmpty { it.name } }
        if (nextStructure != structure) {
            structure = nextStructure
            clearAllChildren()
            labels.clear()
            if (rows.isEmpty()) {
                addChild(skillLabel("hud.details_empty", "当前没有可显示的属性。"))
            }
            rows.forEachIndexed { index, row ->
                val label = skillLabel("hud.details_row", "").apply {
                    // The ':' is replaced, so the key "a:x" gives the id attribute-hud-detail-a-x.
                    setId("attribute-hud-detail-${nextStructure[index].replace(':', '-')}")
                    layout { it.widthPercent(100f) }
                }
                labels[nextStructure[index]] = label
                addChild(label)
            }
        }
        // Runs even when nothing was rebuilt, so values stay current while the labels are reused.
        rows.forEachIndexed { index, row ->
            labels[nextStructure[index]]?.setText(Component.literal("${row.name}: ${row.text}"))
        }
    }
}
