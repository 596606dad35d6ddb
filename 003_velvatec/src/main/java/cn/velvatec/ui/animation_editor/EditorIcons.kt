package cn.velvatec.ui.animation_editor

/** Names of the editor's icon sprites, as the tab buttons of the skill editor show them. */
internal object EditorIcons {
    /**
     * Each value is the sprite name looked up, so renaming it changes the icon shown.
     */
    const val ACTION = "action"
    const val RUNTIME = "runtime"
    const val HUD = "hud"
    const val SELECTION = "selection"
}
