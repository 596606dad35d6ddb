/*
 * Checks a decoded asset's version, name, type id, duration and registered type. It collects every
 * failure instead of stopping at the first, and the result gets the list with repeats removed.
 */
package cn.velvatec.action.notifications.asset

import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.registry.ActionEntryTypeRegistry

class NotificationLibraryAssetValidator(
    private val registry: ActionEntryTypeRegistry = ActionEntryTypeRegistry.standard(),
) {
    fun validate(asset: NotificationLibraryAsset): NotificationLibraryValidationResult {
        val errors = mutableListOf<String>()
        if (asset.schemaVersion != NotificationLibraryAsset.CURRENT_SCHEMA_VERSION) {
            errors += "不支持的通知文件版本。"
        }
        if (asset.displayName.isBlank()) errors += "通知名称不能为空。"
        if (asset.typeId == "dbe:section") errors += "Section 只能属于 Action 时间轴。"
        // Rejects NaN, infinities, zero and negative durations.
        if (!asset.defaultDuration.isFinite() || asset.defaultDuration <= 0.0) {
            errors += "通知默认时长无效。"
        }
        val definition = registry.find(asset.typeId)
        // Kind mismatch is checked only for WINDOW and MARKER assets; a null definition is caught
        // first, so later branches can read its kind.
        when {
            definition == null -> errors += "通知类型未注册。"
            asset.kind == ActionEntryKind.WINDOW && definition.kind != ActionEntryKind.WINDOW ->
                errors += "通知类型不是窗口。"
            asset.kind == ActionEntryKind.MARKER && definition.kind != ActionEntryKind.MARKER ->
                errors += "通知类型不是标记。"
        }
        return NotificationLibraryValidationResult(errors.distinct())
    }
}
