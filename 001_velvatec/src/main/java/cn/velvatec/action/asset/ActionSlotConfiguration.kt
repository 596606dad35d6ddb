package cn.velvatec.action.asset

/**
 * One group of action slots. Actions playing in slots of the same group blend into each other:
 * a new action in the group takes over from the one playing there, which fades out underneath.
 */
data class ActionSlotGroup(
    val id: String,
    val slots: List<String> = emptyList(),
)

/**
 * The action slots an animation graph declares, by group. A slot belongs to at most one group.
 */
data class ActionSlotConfiguration(
    val groups: List<ActionSlotGroup> = emptyList(),
) {
    fun group(groupId: String): ActionSlotGroup? = groups.firstOrNull { it.id == groupId }

    /**
     * The declared group holding the slot, or null for a blank or undeclared slot.
     */
    fun groupForSlot(slotId: String): ActionSlotGroup? {
        val slot = slotId.trim()
        if (slot.isEmpty()) return null
        // Declared slots are compared trimmed, so " a " matches "a". If a slot is declared twice,
        // the first group wins; validate reports that case.
        return groups.firstOrNull { group -> group.slots.any { it.trim() == slot } }
    }

    /**
     * The group the slot runtime blends the slot in: its declared group, otherwise a standalone
     * group of its own named after the slot. A blank slot has none.
     */
    fun runtimeGroupForSlot(slotId: String): ActionSlotGroup? {
        val slot = slotId.trim()
        if (slot.isEmpty()) return null
        // The standalone group is built on each call and is never added to groups.
        return groupForSlot(slot) ?: ActionSlotGroup(id = slot, slots = listOf(slot))
    }

    /**
     * Adds a standalone group for each given slot that no group declares yet, so that those slots
     * resolve to a group of their own; returns this configuration when nothing is added.
     */
    fun withStandaloneSlots(slotIds: Collection<String>): ActionSlotConfiguration {
        val added = slotIds
            .map(String::trim)
            .filter { it.isNotEmpty() && groupForSlot(it) == null && group(it) == null }
            .distinct()
            .map { slot -> ActionSlotGroup(id = slot, slots = listOf(slot)) }
        return if (added.isEmpty()) this else copy(groups = groups + added)
    }

    fun validate(): ActionValidationResult {
        val errors = mutableListOf<String>()
        val groupIds = mutableSetOf<String>()
        val slotIds = mutableSetOf<String>()
        // Blank group ids never enter groupIds, so each blank id is reported by its 1-based
        // position, not as a duplicate.
        groups.forEachIndexed { index, group ->
            if (group.id.isBlank()) {
                errors += "第 ${index + 1} 个插槽组 ID 不能为空。"
            } else if (!groupIds.add(group.id)) {
                errors += "插槽组 ID 重复：${group.id}。"
            }
            // An all-space id such as "  " gets both the blank error and this one.
            if (group.id != group.id.trim()) {
                errors += "插槽组 ID 两端不能有空格：${group.id}。"
            }
            group.slots.forEach { slot ->
                if (slot.isBlank()) {
                    errors += "插槽组 ${group.id} 中的插槽不能为空。"
                } else if (!slotIds.add(slot.trim())) {
                    errors += "插槽 ${slot.trim()} 属于多个插槽组。"
                }
                if (slot.isNotBlank() && slot != slot.trim()) {
                    errors += "插槽两端不能有空格：${slot.trim()}。"
                }
            }
        }
        // distinct collapses repeated messages, e.g. two blank slots in one group give one error.
        return ActionValidationResult(errors.distinct())
    }

    companion object {
        val EMPTY = ActionSlotConfiguration()
    }
}
