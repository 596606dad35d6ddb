/*
 * Builds the viewport context menu from a state snapshot and turns each entry into a call back on
 * the host, which carries out every change while the factory keeps no state. Show flag toggles
 * come first, then fixed entries for LOD, camera, playback speed and turntable. Jump and clear
 * camera stay disabled, with a reason shown, until a default camera exists.
 */
package cn.velvatec.ui.animation_editor

class AnimationEditorViewportContextMenuFactory(
    private val host: Host,
) {
    fun actions(state: AnimationEditorViewportContextMenuState): List<ContextAction> {
        // Flag entries keep the order of flagStates; because the filter set holds every enum
        // entry, it currently drops nothing.
        return state.flagStates
            .filter { it.flag in VIEWPORT_MENU_FLAGS }
            .map { flag ->
                ContextAction(
                    label = "${flag.label} ${onOff(flag.enabled)}",
                ) {
                    host.toggleShowFlag(flag.flag)
                }
            } +
            listOf(
                ContextAction(aeText("viewport.menu.lod", state.lodLabel)) { host.cycleLodMode() },
                ContextAction(aeText("viewport.menu.save_cam")) { host.saveDefaultCamera() },
                ContextAction(
                    aeText("viewport.menu.jump_cam"),
                    enabled = state.hasDefaultCamera,
                    disabledReason = aeText("status.camera.none"),
                ) { host.jumpDefaultCamera() },
                ContextAction(
                    aeText("viewport.menu.clear_cam"),
                    enabled = state.hasDefaultCamera,
                    disabledReason = aeText("status.camera.none"),
                ) { host.clearDefaultCamera() },
                ContextAction(aeText("viewport.menu.speed", state.playbackSpeedLabel)) { host.cyclePlaybackSpeedPreset() },
                ContextAction("${aeText("viewport.menu.turn")} ${onOff(state.turnTable)}") { host.toggleTurnTable() },
            )
    }

    /**
     * Implemented by the viewport owner; each method runs when its menu entry is picked.
     */
    interface Host {
        fun toggleShowFlag(flag: AnimationEditorPreviewShowFlag)
        fun cycleLodMode()
        fun saveDefaultCamera()
        fun jumpDefaultCamera()
        fun clearDefaultCamera()
        fun cyclePlaybackSpeedPreset()
        fun toggleTurnTable()
    }

    companion object {
        private val VIEWPORT_MENU_FLAGS = AnimationEditorPreviewShowFlag.entries.toSet()

        fun onOff(value: Boolean): String = AnimationEditorI18n.onOff(value)
    }
}
