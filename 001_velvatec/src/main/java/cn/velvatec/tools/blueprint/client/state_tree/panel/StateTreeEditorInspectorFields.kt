package cn.velvatec.tools.blueprint.client.state_tree.panel

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component

/** The inspector's text fields by key, registered with the screen while they exist. */
class StateTreeEditorInspectorFields(
    private val font: () -> Font,
    private val addField: (EditBox) -> EditBox,
    private val removeField: (EditBox) -> Unit,
) {
    /**
     * Insertion order is the order all() returns, which the controller uses as the row index.
     */
    private val fields = LinkedHashMap<String, EditBox>()

    /** A new field under [key] holding [value]; a field already under the key is replaced. */
    fun create(key: String, x: Int, y: Int, width: Int, height: Int, value: String): EditBox {
        // The old box under the key is unregistered first, so the screen never holds two boxes for
        // one key.
        fields.remove(key)?.let(removeField)
        val box = EditBox(font(), x, y, width, height, Component.literal(key))
        box.setMaxLength(MAX_LENGTH)
        box.setValue(value)
        fields[key] = addField(box)
        return box
    }

    fun get(key: String): EditBox? = fields[key]

    /** The key of [box], or null when it is not one of these fields. */
    fun keyOf(box: EditBox?): String? = fields.entries.firstOrNull { it.value === box }?.key

    fun all(): List<EditBox> = fields.values.toList()

    /** Unregisters and forgets every field. */
    fun clear() {
        fields.values.forEach(removeField)
        fields.clear()
    }

    private companion object {
        /**
         * setValue runs after setMaxLength, so a longer initial value is cut to this many
         * characters.
         */
        const val MAX_LENGTH = 512
    }
}
