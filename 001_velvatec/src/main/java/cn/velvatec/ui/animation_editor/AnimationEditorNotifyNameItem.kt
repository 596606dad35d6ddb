/*
 * Describes one name of a node type, with its reference count and its source. Only names from the
 * current skeleton are editable.
 */
package cn.velvatec.ui.animation_editor

/**
 * 单个名称项。
 *
 * 以 nodeType + name 作为键。
 */
internal data class AnimationEditorNotifyNameItem(
    val nodeType: AnimationEditorNodeType,
    val name: String,
    val referenceCount: Int,
    val source: AnimationEditorNotifyNameSource = AnimationEditorNotifyNameSource.CURRENT_SKELETON,
) {
    /**
     * For a node type whose enum name is NOTIFY and the name Hit, the key is NOTIFY:Hit.
     */
    val key: String
        get() = "${nodeType.name}:$name"

    val isEditable: Boolean
        get() = source == AnimationEditorNotifyNameSource.CURRENT_SKELETON
}
