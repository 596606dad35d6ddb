package cn.velvatec.ui.animation_editor

/** What the navigator drawer shows in one frame: the open tab, its scroll offsets, rows, selections, filters and collapsed groups. */
internal data class AnimationEditorNavigatorRenderState(
    val tab: NavigatorTab,
    val skeletonScroll: Int,
    val assetScroll: Int,
    val actionScroll: Int,
    val actionRows: List<AnimationEditorActionBrowserRow>,
    val selectedActionId: String?,
    val notifications: List<AnimationEditorNotificationItem>,
    val selectedNotificationId: String?,
    val notificationSourceFilter: AnimationEditorNotificationSourceFilter,
    val notificationTypeFilter: AnimationEditorNotificationTypeFilter,
    val collapsedBones: Set<String>,
    val collapsedAssetGroups: Set<String>,
    val notifyNameScroll: Int,
    val curveScroll: Int,
    val curveCopyActive: Boolean,
)
