/*
 * Time display formats for the timeline; each label is looked up through aeText on every read.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorTimeDisplayFormat(private val labelKey: String) {
    FRAMES("time_format.frames"),
    SECONDS("time_format.seconds"),
    PERCENTAGE("time_format.percentage"),
    SECONDS_AND_FRAMES("time_format.seconds_frames");

    val label: String
        get() = aeText(labelKey)
}
