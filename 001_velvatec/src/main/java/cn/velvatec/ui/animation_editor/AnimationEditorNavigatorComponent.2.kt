package cn.velvatec.ui.animation_editor

private const val CURVE_COPY_TARGET_COLOR: Int = 0xFF63C174.toInt()

private const val CURVE_COPY_INVALID_TARGET_COLOR: Int = 0xFFE35D6A.toInt()

/**
 * Every source group starts collapsed; the linked set keeps the groups in row order and drops
 * duplicate keys.
 */
internal fun initialCollapsedAssetGroups(
    rows: List<AnimationEditorAssetBrowserRow>,
): Set<String> =
    rows
        .filterIsInstance<AnimationEditorAssetBrowserRow.SourceGroup>()
        .mapTo(linkedSetOf()) { it.key }

/**
 * Every category starts collapsed, in row order, with duplicate keys kept once.
 */
internal fun initialCollapsedActionCategories(
    rows: List<AnimationEditorActionBrowserRow>,
): Set<String> =
    rows
        .filterIsInstance<AnimationEditorActionBrowserRow.Category>()
        .mapTo(linkedSetOf()) { it.key }
