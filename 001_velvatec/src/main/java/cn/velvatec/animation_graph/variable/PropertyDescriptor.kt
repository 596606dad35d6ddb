package cn.velvatec.animation_graph.variable

/**
 * A variable graphs can bind to by [path]: its type, scope, access and source, with a
 * description and [group] for the editors. A path with placeholders names its [templateSlots].
 */
data class PropertyDescriptor(
    val path: String,
    val type: VarType,
    val scope: VarScope = VarScope.GLOBAL,
    val access: VarAccess = VarAccess.READ_ONLY,
    val source: VarSource = VarSource.DYNAMIC,
    val description: String = "",
    val group: String = "",
    val templateSlots: List<TemplateSlot> = emptyList()
) {
    /** A placeholder of a templated path, filled from the dictionary [dictionaryType] with values of [slotType]. */
    data class TemplateSlot(
        val name: String,
        val dictionaryType: String,
        val slotType: VarType = VarType.STRING
    )
}
