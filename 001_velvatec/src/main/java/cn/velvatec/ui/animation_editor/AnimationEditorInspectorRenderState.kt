/*
 * Immutable inspector snapshot of tab, details focus, scroll offset, notification details and
 * tag-rule expansion.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorInspectorRenderState(
    val tab: RightTopTab,
    val detailsFocus: DetailsFocus,
    val detailsScroll: Int = 0,
    val notificationDetails: AnimationEditorNotificationDetails? = null,
    val actionTagRulesExpanded: Boolean = false,
)
