// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the names of the layout properties kept in a style bag.
package com.lowdragmc.lowdraglib2.gui.ui.layout;

public final class LayoutProperties {
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String MIN_WIDTH = "min-width";
    public static final String MIN_HEIGHT = "min-height";
    public static final String MAX_WIDTH = "max-width";
    public static final String MAX_HEIGHT = "max-height";
    public static final String FLEX = "flex";
    public static final String FLEX_GROW = "flex-grow";
    public static final String FLEX_SHRINK = "flex-shrink";
    public static final String FLEX_DIRECTION = "flex-direction";
    public static final String FLEX_WRAP = "flex-wrap";
    public static final String ALIGN_ITEMS = "align-items";
    public static final String JUSTIFY_CONTENT = "justify-content";
    public static final String POSITION = "position";
    public static final String TOP = "top";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String GAP = "gap";
    public static final String PADDING_LEFT = "padding-left";
    public static final String PADDING_TOP = "padding-top";
    public static final String PADDING_RIGHT = "padding-right";
    public static final String PADDING_BOTTOM = "padding-bottom";
    public static final String MARGIN_LEFT = "margin-left";
    public static final String MARGIN_TOP = "margin-top";
    public static final String MARGIN_RIGHT = "margin-right";
    public static final String MARGIN_BOTTOM = "margin-bottom";

    private LayoutProperties() {
    }
}
