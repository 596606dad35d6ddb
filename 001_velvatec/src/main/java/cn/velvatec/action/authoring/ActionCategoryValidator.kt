/*
 * Checks an action category asset in one pass and gathers every problem as a message, without
 * stopping at the first one. Categories are walked in order, and two insertion-ordered sets track
 * category ids and assigned action ids across all categories. An action id is therefore a
 * duplicate even when its two uses sit in different categories.
 */
package cn.velvatec.action.authoring

import kotlin.text.Regex

object ActionCategoryValidator {
    /**
     * matches requires the whole id to fit, so an empty id or uppercase letters fail;
     * "move.walk-1" passes, "Move" does not.
     */
    private val categoryIdPattern = Regex("[a-z0-9_.-]+")

    /** Checks the schema version, category ids and display names, and finds invalid or repeatedly assigned action ids. */
    fun validate(asset: ActionCategoryAsset): ActionCategoryValidation {
        val errors = mutableListOf<String>()
        if (asset.schemaVersion != 2) {
            errors += "不支持的 Action 分类文件版本。"
        }
        val categoryIds = linkedSetOf<String>()
        val assignedActions = linkedSetOf<String>()
        asset.categories.forEachIndexed { index, category ->
            val label = "第 ${index + 1} 个 Action 分类"
            if (!categoryIdPattern.matches(category.id)) errors += "$label 的编号无效。"
            if (!categoryIds.add(category.id)) errors += "Action 分类编号重复：${category.id}。"
            if (category.displayName.isBlank()) errors += "$label 的显示名称不能为空。"
            category.actions.forEach { actionId ->
                if (actionId.isBlank() || actionId != actionId.trim()) {
                    errors += "$label 包含无效的 Action 编号。"
                } else if (!assignedActions.add(actionId)) {
                    errors += "Action 被重复分类：$actionId。"
                }
            }
        }
        // distinct collapses identical messages, such as one category holding several invalid
        // action ids.
        return ActionCategoryValidation(errors.distinct())
    }
}
