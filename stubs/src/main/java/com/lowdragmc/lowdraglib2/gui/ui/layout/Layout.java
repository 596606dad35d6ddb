// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the builder handed to UIElement.layout { }: each call stores a layout value in the element's style bag.
package com.lowdragmc.lowdraglib2.gui.ui.layout;

import com.lowdragmc.lowdraglib2.gui.ui.style.StyleBag;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.FlexWrap;
import dev.vfyjxf.taffy.style.TaffyPosition;

public class Layout {
    /** The value of a property sized to its content. */
    public static final Object AUTO = "auto";

    /** A size given as a share of the parent. */
    public record Percent(float value) {
    }

    private final StyleBag bag;
    private StyleOrigin origin;

    public Layout(StyleBag bag, StyleOrigin origin) {
        this.bag = bag;
        this.origin = origin;
    }

    public StyleBag getStyleBag() {
        return bag;
    }

    public StyleOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(StyleOrigin origin) {
        this.origin = origin;
    }

    private Layout put(String property, Object value) {
        bag.set(property, value, origin);
        return this;
    }

    public Layout width(float value) {
        return put(LayoutProperties.WIDTH, value);
    }

    public Layout height(float value) {
        return put(LayoutProperties.HEIGHT, value);
    }

    public Layout minWidth(float value) {
        return put(LayoutProperties.MIN_WIDTH, value);
    }

    public Layout minHeight(float value) {
        return put(LayoutProperties.MIN_HEIGHT, value);
    }

    public Layout maxWidth(float value) {
        return put(LayoutProperties.MAX_WIDTH, value);
    }

    public Layout maxHeight(float value) {
        return put(LayoutProperties.MAX_HEIGHT, value);
    }

    public Layout flex(float value) {
        return put(LayoutProperties.FLEX, value);
    }

    public Layout flexGrow(float value) {
        return put(LayoutProperties.FLEX_GROW, value);
    }

    public Layout flexShrink(float value) {
        return put(LayoutProperties.FLEX_SHRINK, value);
    }

    public Layout top(float value) {
        return put(LayoutProperties.TOP, value);
    }

    public Layout left(float value) {
        return put(LayoutProperties.LEFT, value);
    }

    public Layout right(float value) {
        return put(LayoutProperties.RIGHT, value);
    }

    public Layout bottom(float value) {
        return put(LayoutProperties.BOTTOM, value);
    }

    // Whole-pixel forms of the size and position calls; the value is kept as a float.

    public Layout width(int value) {
        return width((float) value);
    }

    public Layout height(int value) {
        return height((float) value);
    }

    public Layout top(int value) {
        return top((float) value);
    }

    public Layout left(int value) {
        return left((float) value);
    }

    public Layout right(int value) {
        return right((float) value);
    }

    public Layout bottom(int value) {
        return bottom((float) value);
    }

    public Layout paddingLeft(float value) {
        return put(LayoutProperties.PADDING_LEFT, value);
    }

    public Layout paddingTop(float value) {
        return put(LayoutProperties.PADDING_TOP, value);
    }

    public Layout paddingRight(float value) {
        return put(LayoutProperties.PADDING_RIGHT, value);
    }

    public Layout paddingBottom(float value) {
        return put(LayoutProperties.PADDING_BOTTOM, value);
    }

    public Layout marginLeft(float value) {
        return put(LayoutProperties.MARGIN_LEFT, value);
    }

    public Layout marginTop(float value) {
        return put(LayoutProperties.MARGIN_TOP, value);
    }

    public Layout marginRight(float value) {
        return put(LayoutProperties.MARGIN_RIGHT, value);
    }

    public Layout marginBottom(float value) {
        return put(LayoutProperties.MARGIN_BOTTOM, value);
    }

    public Layout widthPercent(float percent) {
        return put(LayoutProperties.WIDTH, new Percent(percent));
    }

    public Layout heightPercent(float percent) {
        return put(LayoutProperties.HEIGHT, new Percent(percent));
    }

    public Layout maxWidthPercent(float percent) {
        return put(LayoutProperties.MAX_WIDTH, new Percent(percent));
    }

    public Layout maxHeightPercent(float percent) {
        return put(LayoutProperties.MAX_HEIGHT, new Percent(percent));
    }

    public Layout widthAuto() {
        return put(LayoutProperties.WIDTH, AUTO);
    }

    public Layout heightAuto() {
        return put(LayoutProperties.HEIGHT, AUTO);
    }

    public Layout bottomAuto() {
        return put(LayoutProperties.BOTTOM, AUTO);
    }

    public Layout flexDirection(FlexDirection value) {
        return put(LayoutProperties.FLEX_DIRECTION, value);
    }

    public Layout flexWrap(FlexWrap value) {
        return put(LayoutProperties.FLEX_WRAP, value);
    }

    public Layout alignItems(AlignItems value) {
        return put(LayoutProperties.ALIGN_ITEMS, value);
    }

    public Layout justifyContent(AlignContent value) {
        return put(LayoutProperties.JUSTIFY_CONTENT, value);
    }

    public Layout positionType(TaffyPosition value) {
        return put(LayoutProperties.POSITION, value);
    }

    public Layout gapAll(float value) {
        return put(LayoutProperties.GAP, value);
    }

    public Layout paddingAll(float value) {
        return paddingLeft(value).paddingTop(value).paddingRight(value).paddingBottom(value);
    }

    public Layout paddingHorizontal(float value) {
        return paddingLeft(value).paddingRight(value);
    }

    public Layout paddingVertical(float value) {
        return paddingTop(value).paddingBottom(value);
    }

    public Layout marginAll(float value) {
        return marginLeft(value).marginTop(value).marginRight(value).marginBottom(value);
    }
}
