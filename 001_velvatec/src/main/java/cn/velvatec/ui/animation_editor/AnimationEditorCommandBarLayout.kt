/*
 * Places the command bar's title, More button, Save button and name area.
 */
package cn.velvatec.ui.animation_editor

import kotlin.ranges.coerceIn

object AnimationEditorCommandBarLayout {
    fun compute(rect: Rect, titleWidth: Int, saveTextWidth: Int, ellipsisWidth: Int): CommandBarGeometry {
        // Space is allocated from the right edge leftwards. For example, with x=0, right=400 and a
        // title width of 50, the title spans 188..238 and the limit is 266. More lands at 338 and
        // Save at 287 (text 30 gives width 46). That leaves the name area at x 254 with width 27.
        var rightEdge = rect.right - 8
        val titleX = rect.x + 188
        val titleRight = titleX + titleWidth
        // A button is placed only if it starts right of this point, which is 28 px past the title.
        // Otherwise it is null.
        val controlLeftLimit = titleRight + 28

        var moreButton: Rect? = null
        run {
            val controlWidth = 54
            val controlX = rightEdge - controlWidth
            if (controlX > controlLeftLimit) {
                moreButton = Rect(controlX, rect.y + 2, controlWidth, 18)
                rightEdge = controlX - 5
            }
        }

        var saveButton: Rect? = null
        run {
            // Width is the text width plus 16, clamped to 44..64. For example, a text width of 60
            // gives 76, which is clamped to 64.
            val controlWidth = (saveTextWidth + 16).coerceIn(44, 64)
            val controlX = rightEdge - controlWidth
            if (controlX > controlLeftLimit) {
                saveButton = Rect(controlX, rect.y + 2, controlWidth, 18)
                rightEdge = controlX - 6
            }
        }

        var nameRect: Rect? = null
        run {
            val x = titleRight + 16
            val width = rightEdge - x
            // The name area gets whatever space the buttons leave. If that space cannot hold even
            // the ellipsis, the area is omitted.
            if (width > ellipsisWidth) {
                nameRect = Rect(x, rect.y + 7, width, 18)
            }
        }

        return CommandBarGeometry(
            titleX = titleX,
            titleY = rect.y + 7,
            moreRect = moreButton,
            saveRect = saveButton,
            nameRect = nameRect,
        )
    }
}
