/*
 * Shows one entity's attribute values, sent by the server, and lets the user pick which attribute
 * profile is loaded. request() asks the server for a snapshot. update() handles the reply: it
 * ignores payloads for other entities, and it rebuilds the value labels only when the list of
 * shown attributes changes. It then refreshes every label's text on each call. When the payload
 * sets the editor flag, update() also rebuilds the control row, whose buttons send binding
 * requests back to the server.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.attributes.AttributeBindingRequest
import cn.velvatec.attributes.AttributeSnapshotPayload
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Bound to one entity id for its whole life.
 */
class AttributeBindingView(private val entityId: Int) : UIElement() {
    private val controls = skillColumn("attribute-binding-content")
    private val values = skillColumn("attribute-binding-values")
    /**
     * Maps an attribute id to its label, in insertion order. It is filled during a rebuild and
     * read on every update to set the label text.
     */
    private val valueLabels = linkedMapOf<String, Label>()
    /**
     * Holds one (id, hasMaximum) pair per attribute from the last rebuild. Comparing against it
     * decides whether the labels must be recreated.
     */
    private var structure: List<Pair<String, Boolean>> = emptyList()

    init {
        setId("attribute-binding")
        addClass("skill-pane")
        layout { it.flex(1f).widthPercent(100f).minWidth(0f).minHeight(0f).gapAll(8f).paddingAll(8f) }
        addLocalStylesheet(StylesheetManager.INSTANCE.getStylesheetSafe(ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")))
        addChild(skillHeading("attribute-binding-title", "\u5c5e\u6027\u8868\u4e0e\u5b9e\u65f6\u5c5e\u6027"))
        addChild(controls)
        addChild(skillScroll(values))
        // This placeholder stays until a payload with the editor flag clears the controls.
        controls.addChild(skillLabel("loading", "\u6b63\u5728\u8bfb\u53d6\u670d\u52a1\u7aef\u5c5e\u6027\u8868\u2026\u2026"))
    }

    /**
     * Sends false with a blank profile. The apply and clear buttons send true instead.
     */
    fun request() { PacketDistributor.sendToServer(AttributeBindingRequest(entityId, false, "")) }

    fun update(payload: AttributeSnapshotPayload) {
        if (payload.entityId != entityId) return
        val display = payload.data.getList("display", Tag.TAG_COMPOUND.toInt()).map { it as CompoundTag }
        // For example, an entry with an id and a maximum becomes (id, true).
        val nextStructure = display.map { it.getString("id") to it.contains("maximum") }
        // Labels are rebuilt only when the set of shown attributes changes
        if (nextStructure != structure || values.children.isEmpty()) {
            structure = nextStructure
            values.clearAllChildren()
            valueLabels.clear()
            if (display.isEmpty()) values.addChild(skillLabel("attribute-binding-empty-help", "\u5c1a\u672a\u52a0\u8f7d\u5c5e\u6027\u3002\u9009\u62e9\u5c5e\u6027\u8868\u540e\u70b9\u51fb\u52a0\u8f7d\u3002"))
            // Runs two passes: entries that have a maximum first, then the rest. Each group gets a
            // heading only if it has entries.
            for ((resourceGroup, title) in listOf(
                true to skillText("text.resource_values", "\u8d44\u6e90\u503c").getString(),
                false to skillText("text.attribute_values", "\u5c5e\u6027\u503c").getString()
            )) {
                val group = display.filter { it.contains("maximum") == resourceGroup }
                if (group.isNotEmpty()) {
                    values.addChild(skillHeading("attribute-binding-group-$resourceGroup", title))
                }
                for (entry in group) {
                    val attribute = entry.getString("id")
                    // Colons become dashes in the element id, so "a:b" gives
                    // "attribute-current-a-b".
                    val label = skillLabel("attribute-current-${attribute.replace(':', '-')}", "")
                    label.setId("attribute-current-${attribute.replace(':', '-')}")
                    label.layout { it.widthPercent(100f).height(22f) }
                    valueLabels[attribute] = label
                    values.addChild(label)
                }
            }
        }
        for (entry in display) {
            // With current 20.0 and maximum 40.0 this gives "Name: 20.0 / 40.0". Without a maximum
            // it gives just "Name: 20.0". Ids with no label are skipped.
            val maximum = if (entry.contains("maximum")) " / ${entry.getDouble("maximum")}" else ""
            valueLabels[entry.getString("id")]?.setText(Component.literal("${entry.getString("name")}: ${entry.getDouble("current")}$maximum"))
        }
        // Without the editor flag, the previous controls or the loading placeholder stay as they
        // are.
        if (!payload.data.getBoolean("editor")) return
        controls.clearAllChildren()

        val choices = payload.data.getCompound("choices")
        val current = payload.data.getString("profile")
        val error = payload.data.getString("error")
        // A non-blank error replaces the profile line. Otherwise the name falls back from the
        // choice's value to the raw key, then to the not-loaded text.
        val currentText = error.ifBlank {
            val currentName = choices.getString(current).ifBlank { current.ifBlank { skillText("text.not_loaded", "\u672a\u52a0\u8f7d").getString() } }
            skillText("text.current_profile", "\u5f53\u524d\u52a0\u8f7d\uff1a%s", currentName).getString()
        }
        controls.addChild(skillLabel("attribute-binding-current-help", currentText))
        // Updated by the selector callback and read by the apply button, so apply uses the latest
        // selection.
        var selectedProfile = current
        val profiles = choices.allKeys.sorted()
        val selector = skillSelector("attribute-binding-profile", profiles, current.takeIf { it.isNotBlank() }, { key -> Component.literal("${choices.getString(key)} ($key)") }) { selectedProfile = it }
            .apply { layout { it.width(180f).flexGrow(1f).minWidth(120f) } }
        // Does nothing when no profile is selected. The clear button sends a blank profile
        // instead.
        val apply = skillButton("attribute-binding-apply", "\u52a0\u8f7d\u5c5e\u6027\u8868") { if (selectedProfile.isNotBlank()) PacketDistributor.sendToServer(AttributeBindingRequest(entityId, true, selectedProfile)) }
        val clear = skillButton("attribute-binding-clear", "\u89e3\u9664\u52a0\u8f7d") { PacketDistributor.sendToServer(AttributeBindingRequest(entityId, true, "")) }
        controls.addChild(skillRow(selector, apply, clear))
    }
}
