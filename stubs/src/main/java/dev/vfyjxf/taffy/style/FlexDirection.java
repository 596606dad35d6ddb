// Stand-in for Taffy for Java (dev.vfyjxf.taffy, not served here): the flex direction values.
package dev.vfyjxf.taffy.style;

public enum FlexDirection {
    ROW, COLUMN, ROW_REVERSE, COLUMN_REVERSE
}
