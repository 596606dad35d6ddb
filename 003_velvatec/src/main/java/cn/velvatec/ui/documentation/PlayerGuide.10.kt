package cn.velvatec.ui.documentation

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

internal object PlayerGuide {
    /**
     * Dialog that lays out and styles the guide's elements in multiples of [unit].
     */
    private class GuideDialog(
        private val body: UIElement,
        private val previous: Button,
    ) : Dialog() {
        /**
         * The unit starts at 0, which collapses every size to zero until it is assigned a value
         * before scaling is applied.
         */
        var unit = 0f

        /**
         * Applies the scaled layout and text style to the element and, recursively, to all
         * of its children.
         */
        private fun applyScale(element: UIElement) {
            // Elements tagged guide-editorial are left exactly as built, and the early return also
            // skips their text style and their whole subtree, so nothing beneath them is rescaled.
            if (element.hasClass("guide-editorial")) {
                return
            }
            // Article measurements are written as multiples of s and then of unit, while chrome
            // measurements such as the header, sidebar and toolbar use unit alone, so they do not
            // follow the article scale.
            val s = articleScale()
            // The branches form one if-else chain, so an element carrying several guide classes
            // gets only the layout of the first matching class in this order.
            if (element.hasClass("guide-article")) {
                element.layout { layout -> layout.gapAll(0f) }
            } else if (element.hasClass("guide-reading-scroll")) {
                element.layout { style ->
                    style
                        .flex(1f)
                        .widthPercent(100f)
                        .minHeight(0f)
                        .minWidth(0f)
                }
            } else if (element.hasClass("guide-reading-content")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .gapAll(articleItemGap() * unit)
                        .paddingBottom(32f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-reading-details")) {
                element.layout { layout ->
                    layout
                        .gapAll(24f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-reading-extra")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .gapAll(24f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-table-row")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .flexDirection(FlexDirection.ROW)
                        .gapAll(24f * s * unit)
                        .paddingAll(12f * s * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-details-toggle")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .minHeight(34f * s * unit)
                        .height(34f * s * unit)
                        .paddingAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-detail-heading")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .marginTop(16f * s * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-detail-lead")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-content")) {
                element.layout { layout ->
                    layout
                        .gapAll(articleItemGap() * unit)
                        .flexDirection(FlexDirection.COLUMN)
                }
            } else if (element.hasClass("guide-native-figure")) {
                element.layout { layout ->
                    layout
                        .gapAll(18f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-native-cards")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .gapAll(32f * s * unit)
                        .flexDirection(FlexDirection.ROW)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-native-card")) {
                element.layout { layout ->
                    val side = element.hasClass("guide-side-card")
                    layout
                        .gapAll(
                            (if (side) 48f else 14f) *
                                s * unit,
                        ).flexDirection(if (side) FlexDirection.ROW else FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-native-note")) {
                element.layout { layout ->
                    layout
                        .gapAll(12f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-card-rule")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .height(2f * s * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-card-title")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .marginBottom(12f * s * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-card-prose") || element.hasClass("guide-native-caption")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .flexShrink(0f)
                }
            } else if (body.hasClass("guide-article") && element.hasClass("guide-copy")) {
                element.layout { layout ->
                    layout
                        .gapAll(12f * s * unit)
                        .flexShrink(0f)
                }
            } else if (body.hasClass("guide-article") && element.hasClass("guide-copy-title")) {
                element.layout { layout ->
                    layout
                        .paddingAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-header")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .height(14.5f * unit)
                        .paddingHorizontal(6.25f * unit)
                        .gapAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-title")) {
                element.layout { layout ->
                    layout
                        .width(27.5f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-divider")) {
                element.layout { style ->
                    style
                        .width(0.25f * unit)
                        .height(6f * unit)
                        .marginRight(4.5f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-header-rule")) {
                element.layout { style ->
                    style
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .bottom(0f)
                        .widthPercent(100f)
                        .height(0.25f * unit)
                }
            } else if (element.hasClass("guide-article-rule")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .height(0.25f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-section")) {
                element.layout { layout ->
                    val first = element.hasClass("guide-first-step")
                    layout
                        .flexDirection(FlexDirection.ROW)
                        .gapAll(28f * s * unit)
                        .paddingTop((if (first) 80f * s - 14.5f else 25f * s) * unit)
                        .paddingBottom((if (first) 27f else 10f) * s * unit)
                        .marginTop(stepBlockGap(first) * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-step-rule")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .widthPercent(100f)
                        .height(s * unit)
                    // The non-null assertion assumes a step rule is always placed inside a step
                    // section; a detached rule would throw when its layout is applied.
                    val stepParent = element.parent!!
                    // On the first step the rule sits 15·s·unit above the section's bottom edge;
                    // on later steps it is pinned to the top edge, dividing it from the step
                    // before.
                    if (stepParent.hasClass("guide-first-step")) {
                        layout.bottom(15f * s * unit)
                    } else {
                        layout.top(0f)
                    }
                }
            } else if (element.hasClass("guide-step-title")) {
                element.layout { layout ->
                    val step =
                        element as TextElement
                    val title = step.text.string
                    layout
                        .width(stepTitleWidth(title) * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-step-lead")) {
                element.layout { layout ->
                    layout
                        .flex(1f)
                        .minWidth(0f)
                        .marginTop(3f * s * unit)
                }
            } else if (element.hasClass("guide-columns")) {
                element.layout { layout ->
                    layout
                        .paddingLeft(4f * unit)
                        .paddingRight(3.75f * unit)
                        .paddingTop(3.75f * unit)
                        .paddingBottom(4f * unit)
                        .gapAll(3.25f * unit)
                }
            } else if (element.hasClass("guide-sidebar")) {
                element.layout { layout ->
                    layout
                        .width(60.25f * unit)
                        .minWidth(60.25f * unit)
                        .maxWidth(60.25f * unit)
                        .paddingAll(0.25f * unit)
                }
            } else if (element.hasClass("guide-main")) {
                element.layout { layout ->
                    layout.paddingAll(0.25f * unit)
                }
            } else if (element.hasClass("guide-horizontal-rule")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .right(0f)
                        .top(0f)
                        .height(0.25f * unit)
                }
            } else if (element.hasClass("guide-vertical-rule")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .top(1.25f * unit)
                        .bottom(0f)
                        .width(0.25f * unit)
                }
            } else if (element.hasClass("guide-selection-stripe")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .top(0f)
                        .bottom(0f)
                        .width(0.5f * unit)
                }
            } else if (element.hasClass("guide-interface-header")) {
                element.layout { layout ->
                    layout
                        .paddingAll(3f * unit)
                        .gapAll(6f * unit)
                        .minHeight(15f * unit)
                }
            } else if (element.hasClass("guide-interface-title")) {
                element.layout { layout ->
                    val title =
                        element as TextElement
                    layout
                        .width(title.text.string.length * 7f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-interface-subtitle")) {
                element.layout { layout ->
                    layout
                        .paddingVertical(7f * unit)
                        .marginBottom(4f * unit)
                }
            } else if (element.hasClass("guide-interface-row")) {
                element.layout { layout ->
                    layout
                        .gapAll(20f * unit)
                        .marginBottom(3f * unit)
                }
            } else if (element.hasClass("guide-interface-pictures")) {
                element.layout { layout ->
                    layout.gapAll(6f * unit)
                }
            } else if (element.hasClass("guide-interface-figure")) {
                element.layout { layout ->
                    layout.gapAll(3f * unit)
                }
            } else if (element.hasClass("guide-interface-copy")) {
                element.layout { layout ->
                    layout.gapAll(5f * unit)
                }
            } else if (element.hasClass("guide-interface-note")) {
                element.layout { layout ->
                    layout.gapAll(2f * unit)
                }
            } else if (element.hasClass("guide-tutorial-sidebar")) {
                element.layout { layout ->
                    layout
                        .width(60.25f * unit)
                        .minWidth(60.25f * unit)
                        .maxWidth(60.25f * unit)
                        .paddingAll(0.25f * unit)
                }
            } else if (element.hasClass("guide-brand")) {
                element.layout { layout ->
                    layout
                        .flex(1f)
                        .heightPercent(100f)
                        .paddingAll(0f)
                }
            } else if (element.hasClass("guide-sidebar-title")) {
                element.layout { layout ->
                    layout
                        .height(13f * unit)
                        .paddingLeft(4.25f * unit)
                        .paddingTop(5f * unit)
                }
            } else if (element.hasClass("guide-sidebar-subtitle")) {
                element.layout { layout ->
                    layout
                        .height(14.5f * unit)
                        .paddingLeft(4.25f * unit)
                        .paddingTop(5.5f * unit)
                }
            } else if (element.hasClass("guide-directory-location")) {
                element.layout { layout ->
                    layout
                        .height(8.5f * unit)
                        .paddingLeft(4.25f * unit)
                        .paddingTop(3f * unit)
                }
            } else if (element.hasClass("guide-contents")) {
                element.layout { layout ->
                    layout
                        .paddingLeft(4f * unit)
                        .paddingRight(1.25f * unit)
                        .paddingTop(unit)
                        .paddingBottom(3f * unit)
                }
            } else if (element.hasClass("guide-toolbar")) {
                element.layout { layout ->
                    layout
                        .height(12.5f * unit)
                        .paddingHorizontal(5.5f * unit)
                        .gapAll(5f * unit)
                }
            } else if (element.hasClass("guide-zoom")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .right(0f)
                        .top(12.5f * unit)
                        .bottom(12.5f * unit)
                        .widthAuto()
                        .heightAuto()
                }
            } else if (element.hasClass("guide-reader")) {
                element.layout { layout ->
                    layout.paddingAll(0f)
                }
            } else if (element.hasClass("guide-body")) {
                element.layout { layout ->
                    layout.gapAll(5f * unit)
                }
            } else if (element.hasClass("guide-heading")) {
                element.layout { layout ->
                    layout
                        .minHeight(14.75f * unit)
                        .paddingHorizontal(0f)
                        .paddingTop(3f * unit)
                        .paddingBottom(1f * unit)
                }
            } else if (element.hasClass("guide-content-row")) {
                element.layout { layout ->
                    layout
                        .gapAll(3f * unit)
                        .flexDirection(FlexDirection.COLUMN)
                }
            } else if (element.hasClass("guide-copy")) {
                element.layout { layout ->
                    layout.gapAll(3f * unit)
                }
            } else if (element.hasClass("guide-copy-title")) {
                element.layout { layout ->
                    layout
                        .paddingAll(2f * unit)
                        .minHeight(10f * unit)
                }
            } else if (element.hasClass("guide-figure")) {
                element.layout { layout ->
                    layout
                        .paddingAll(3f * unit)
                        .gapAll(2.5f * unit)
                }
            } else if (element.hasClass("guide-note")) {
                element.layout { layout ->
                    layout.paddingAll(2f * unit)
                }
            } else if (element.hasClass("guide-left-root")) {
                element.layout { layout ->
                    layout.marginBottom((if (element.hasClass("expanded")) 3f else 4.75f) * unit)
                }
            } else if (element.hasClass("guide-right-root")) {
                element.layout { layout ->
                    layout.marginBottom((if (element.hasClass("expanded")) 3.75f else 7.5f) * unit)
                }
            } else if (element.hasClass("guide-nav-row")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .minWidth(0f)
                        .height(
                            (
                                if (element.hasClass("guide-primary-row")) {
                                    10f
                                } else if (element.hasClass("guide-right-row")) {
                                    12.75f
                                } else {
                                    8.5f
                                }
                            ) * unit,
                        ).flexShrink(0f)
                }
            } else if (element.hasClass("guide-toggle")) {
                element.layout { layout ->
                    layout
                        .width(5f * unit)
                        .height(10f * unit)
                        .paddingAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-nav")) {
                element.layout { layout ->
                    layout
                        .width(0f)
                        .minWidth(0f)
                        .heightPercent(100f)
                        .paddingAll(0f)
                        .flex(1f)
                        .flexShrink(1f)
                }
            } else if (element.hasClass("guide-header-button")) {
                element.layout { layout ->
                    layout
                        .width(
                            (
                                if (element.id.startsWith("player-guide-zoom")) {
                                    6f
                                } else {
                                    32f
                                }
                            ) * unit,
                        ).minWidth(0f)
                        .heightPercent(100f)
                        .paddingHorizontal(0.5f * unit)
                        .paddingVertical(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-close")) {
                element.layout { layout ->
                    layout
                        .width(5f * unit)
                        .minWidth(0f)
                        .heightPercent(100f)
                        .paddingAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-page-turn")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .right((if (element === previous) 47.25f else 9.25f) * unit)
                        .top(0f)
                        .width(12f * unit)
                        .heightPercent(100f)
                        .paddingAll(0f)
                }
            } else if (element.hasClass("guide-page-number")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .right(27f * unit)
                        .top(0f)
                        .width(20f * unit)
                        .heightPercent(100f)
                }
            } else if (element.hasClass("guide-location")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(6.25f * unit)
                        .right(75f * unit)
                        .top(0f)
                        .heightPercent(100f)
                }
            } else if (element.hasClass("guide-button")) {
                element.layout { layout ->
                    val zoomButton = element.id.startsWith("player-guide-zoom-")
                    layout
                        .width((if (zoomButton) 14f else 36f) * unit)
                        .minHeight(10f * unit)
                        .paddingHorizontal((if (zoomButton) 1.5f else 4f) * unit)
                        .paddingVertical(2f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-submenu")) {
                element.layout { layout ->
                    val parent = element.parent
                    // A submenu directly under a left or right root gets a fixed 51.25-unit width
                    // and indent. Nested submenus fill their parent, and a submenu with no parent
                    // is treated as nested.
                    val root =
                        parent != null &&
                            (parent.hasClass("guide-left-root") || parent.hasClass("guide-right-root"))
                    if (root) {
                        layout
                            .width(51.25f * unit)
                            .marginLeft(2f * unit)
                    } else {
                        layout
                            .widthPercent(100f)
                            .marginLeft(0f)
                    }
                    layout
                        .minWidth(0f)
                        .paddingLeft(1.75f * unit)
                        .paddingRight(2.25f * unit)
                        .paddingTop(0f)
                        .paddingBottom(
                            (if (root && element.hasClass("guide-right-submenu")) 8.75f else 1.5f) *
                                unit,
                        ).gapAll(1.5f * unit)
                }
            } else if (element.hasClass("guide-pager")) {
                element.layout { layout ->
                    layout
                        .height(11.25f * unit)
                        .paddingAll(0f)
                }
            } else if (element.hasClass("guide-tip") || element.hasClass("guide-credit")) {
                element.layout { layout ->
                    layout.paddingAll(2f * unit)
                }
            }
            if (element is TextElement) {
                // Each branch of the when matches only the first class that applies. Article sizes
                // scale by s, while chrome sizes are fixed multiples of unit; with unit = 2 and s
                // = 0.5, a step title is 23·0.5·2 = 23.
                val size =
                    when {
                        element.hasClass("guide-article-title") -> 7f
                        element.hasClass("guide-article-topic") -> 4.5f
                        element.hasClass("guide-detail-heading") -> 22f * s
                        element.hasClass("guide-detail-lead") -> 18f * s
                        // A parent class is checked here, so the plain text inside a details
                        // toggle is sized even though it has no class of its own.
                        element.parent?.hasClass("guide-details-toggle") == true -> 18f * s
                        element.hasClass("guide-step-title") -> 23f * s
                        element.hasClass("guide-step-lead") -> 18f * s
                        element.hasClass("guide-card-title") ||
                            (body.hasClass("guide-article") && element.hasClass("guide-copy-title")) -> 22f * s
                        element.hasClass("guide-card-prose") -> 20f * s
                        element.hasClass("guide-native-caption") -> 18f * s
                        element.hasClass("guide-table-cell") -> 20f * s
                        body.hasClass("guide-article") && element.hasClass("guide-text") -> 20f * s
                        element.hasClass("guide-heading") -> 6.5f
                        element.hasClass("guide-interface-title") -> 7f
                        element.hasClass("guide-interface-caption") -> 4f
                        element.hasClass("guide-brand") -> 5.75f
                        element.hasClass("guide-sidebar-title") -> 5.75f
                        element.hasClass("guide-sidebar-subtitle") -> 4f
                        element.hasClass("guide-directory-location") -> 3.75f
                        element.hasClass("guide-location") || element.hasClass("guide-page-number") -> 4f
                        element.parent?.hasClass("guide-brand") == true -> 5.75f
                        element.parent?.hasClass("guide-header-button") == true -> 4.5f
                        element.parent?.hasClass("guide-close") == true -> 6f
                        element.parent?.hasClass("guide-page-turn") == true -> 4.75f
                        element.hasClass("guide-tip") || element.hasClass("guide-credit") -> 4f
                        element.parent?.hasClass("guide-toggle") == true -> 5.5f
                        element.hasClass("guide-button-text") && element.parent?.hasClass("guide-subnav") == true -> {
                            if (element.parent?.hasClass("guide-right-nav") == true) 5f else 4.25f
                        }

                        element.hasClass("guide-button-text") && element.parent?.hasClass("guide-nav") == true -> 5.5f
                        else -> 5f
                    }
                // This sets a base line spacing of 2 units. Later blocks in this method override
                // it, so their order after this call matters.
                element.textStyle { style ->
                    style
                        .font(resource("guide"))
                        .fontSize(size * unit)
                        .lineSpacing(2f * unit)
                        .textShadow(false)
                }
                // Article prose uses a line spacing of 12·s instead of the fixed base.
                if (element.hasClass("guide-step-title") ||
                    element.hasClass("guide-step-lead") ||
                    element.hasClass("guide-detail-heading") ||
                    element.hasClass("guide-detail-lead") ||
                    element.hasClass("guide-card-title") ||
                    element.hasClass("guide-card-prose") ||
                    element.hasClass("guide-native-caption") ||
                    (body.hasClass("guide-article") && (element.hasClass("guide-text") || element.hasClass("guide-copy-title")))
                ) {
                    element.textStyle { style -> style.lineSpacing(12f * s * unit) }
                }
                if (element.hasClass("guide-button-text")) {
                    element.textStyle { style -> style.textAlignVertical(Vertical.CENTER) }
                }
                // Button text clips and rolls on hover instead of growing; the adaptive sizing is
                // turned off so the fixed nav-row heights hold.
                if (element.hasClass("guide-button-text")) {
                    element.layout { layout ->
                        layout
                            .heightPercent(100f)
                            .minWidth(0f)
                            .flexShrink(1f)
                    }
                    element.setOverflowVisible(false)
                    element.textStyle { style ->
                        style
                            .adaptiveWidth(false)
                            .adaptiveHeight(false)
                            .textWrap(TextWrap.HOVER_ROLL)
                    }
                }
                if (element.parent?.hasClass("guide-toggle") == true) {
                    element.textStyle { style -> style.adaptiveHeight(false) }
                }
                if (element.hasClass("guide-sidebar-title") ||
                    element.hasClass("guide-sidebar-subtitle") ||
                    element.hasClass("guide-directory-location")
                ) {
                    element.textStyle { style ->
                        style
                            .adaptiveHeight(false)
                            .textWrap(TextWrap.HOVER_ROLL)
                            .lineSpacing(0f)
                    }
                }
                if (element.hasClass("guide-location") || element.hasClass("guide-page-number")) {
                    element.textStyle { style ->
                        style
                            .adaptiveHeight(false)
                            .textWrap(TextWrap.HOVER_ROLL)
                            .textAlignVertical(Vertical.CENTER)
                            .lineSpacing(0f)
                    }
                }
                if (element.hasClass("guide-button-text")) {
                    element.textStyle { style -> style.lineSpacing(0f) }
                    // The non-null assertion assumes button text always has a parent, and parent
                    // classes decide the padding below.
                    val parent = element.parent!!
                    // Top-level nav labels align to the top and use explicit padding; the other
                    // parents keep the centre alignment set above.
                    if (parent.hasClass("guide-nav") && !parent.hasClass("guide-subnav")) {
                        element.textStyle { style ->
                            style.textAlignVertical(
                                Vertical.TOP,
                            )
                        }
                        element.layout { style -> style.paddingTop(2.25f * unit) }
                    } else if (parent.hasClass("guide-subnav") && !parent.hasClass("guide-right-nav")) {
                        element.layout { style -> style.paddingTop(1.25f * unit) }
                    } else if (parent.hasClass("guide-brand")) {
                        element.layout { style -> style.paddingTop(1f * unit) }
                    } else if (parent.hasClass("guide-header-button")) {
                        element.layout { style -> style.paddingTop(1.5f * unit) }
                    }
                    if (parent.hasClass("guide-nav")) {
                        element.layout { style ->
                            style.paddingLeft(
                                (
                                    if (parent.hasClass("guide-subnav")) {
                                        if (parent.hasClass("guide-right-nav")) 3.75f else 3.25f
                                    } else {
                                        1f
                                    }
                                ) * unit,
                            )
                        }
                    }
                }
            }
            // Children are visited after their parent is styled, so the parent-class checks above
            // see the parent already in place. The recursion is as deep as the element tree.
            for (child in element.children) {
                applyScale(child)
            }
        }
    }
}
