// Stand-in for Taffy for Java (dev.vfyjxf.taffy, not served here): the cross-axis alignment values.
package dev.vfyjxf.taffy.style;

public enum AlignItems {
    START, END, FLEX_START, FLEX_END, CENTER, BASELINE, STRETCH
}
