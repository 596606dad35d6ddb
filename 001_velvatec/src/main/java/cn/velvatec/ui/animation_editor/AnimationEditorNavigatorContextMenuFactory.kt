package cn.velvatec.ui.animation_editor

/**
 * Builds the navigator's context menus (curves, skeleton, assets, managed notify names) and the
 * notify track menu, sending each entry to the Host.
 */
internal class AnimationEditorNavigatorContextMenuFactory(
    private val host: Host,
) {
    /**
     * Each method runs one menu entry's command. The factory only decides which entries appear and
     * whether they are enabled.
     */
    interface Host {
        fun setCurveKey()
        fun deleteCurveKey()
        fun copyCurveKeys()
        fun pasteCurveKeys()
        fun createCurve()
        fun copyCurveToBone()
        fun createBoneCurve(bone: String)
        fun openAsset()
        fun copyText(text: String)
        fun renameManagedNotify(item: AnimationEditorNotifyNameItem)
        fun deleteManagedNotify()
        fun renameNotifyTrack(track: Int)
        fun deleteNotifyTrack(track: Int)
    }

    /**
     * listOfNotNull drops the bone entries when they come out null: no open action, or no selected
     * bone.
     */
    fun curveActions(state: AnimationEditorCurveContextMenuState): List<ContextAction> = listOfNotNull(
        ContextAction(aeText("curve.menu.set_key"), enabled = state.hasCurve) { host.setCurveKey() },
        ContextAction(aeText("curve.menu.delete_key"), enabled = state.hasSelectedKey) { host.deleteCurveKey() },
        ContextAction(aeText("curve.menu.copy_keys"), enabled = state.hasKeys) { host.copyCurveKeys() },
        ContextAction(
            aeText("curve.menu.paste_keys"),
            enabled = state.pasteDisabled == null,
            disabledReason = state.pasteDisabled,
        ) { host.pasteCurveKeys() },
        ContextAction(aeText("curve.menu.create")) { host.createCurve() },
        // Copying to a bone and bone curves exist only while an action is open.
        ContextAction(aeText("curve.menu.copy_to_bone"), enabled = state.canCopyCurveToBone) { host.copyCurveToBone() }
            .takeIf { state.actionOpen },
        state.selectedBone?.takeIf { state.actionOpen }?.let { bone ->
            ContextAction(aeText("curve.menu.create_bone_curve", bone)) { host.createBoneCurve(bone) }
        },
    )

    fun skeletonActions(state: AnimationEditorSkeletonContextMenuState): List<ContextAction> = listOf(
        ContextAction(aeText("skeleton.menu.create_bone_curve", state.bone)) { host.createBoneCurve(state.bone) },
        ContextAction(aeText("skeleton.menu.copy_name")) { host.copyText(state.bone) },
    )

    /**
     * Opening is disabled for the asset already open.
     */
    fun assetActions(state: AnimationEditorAssetContextMenuState): List<ContextAction> = listOf(
        ContextAction(aeText("asset.menu.open"), enabled = state.hasSelection && !state.currentAsset) { host.openAsset() },
        ContextAction(aeText("asset.menu.copy_path"), enabled = state.hasSelection) { host.copyText(state.copyPath) },
    )

    fun managedNotifyActions(state: AnimationEditorManagedNotifyContextMenuState): List<ContextAction> {
        val item = state.item
        return listOf(
            ContextAction(aeText("notify_name.menu.rename"), enabled = item != null) { item?.let(host::renameManagedNotify) },
            ContextAction(aeText("notify_name.menu.delete"), enabled = item != null) { host.deleteManagedNotify() },
        )
    }

    /**
     * Renaming a track is always offered. Deleting shows a reason when it is disabled.
     */
    fun notifyTrackActions(state: AnimationEditorNotifyTrackContextMenuState): List<ContextAction> = listOf(
        ContextAction(aeText("track.menu.rename")) { host.renameNotifyTrack(state.track) },
        ContextAction(
            aeText("track.menu.delete"),
            enabled = state.canDelete,
            disabledReason = if (state.canDelete) null else aeText("track.menu.delete_disabled"),
        ) { host.deleteNotifyTrack(state.track) },
    )
}
