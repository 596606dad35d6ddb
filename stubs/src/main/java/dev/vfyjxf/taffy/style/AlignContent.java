// Stand-in for Taffy for Java (dev.vfyjxf.taffy, not served here): the content alignment values.
package dev.vfyjxf.taffy.style;

public enum AlignContent {
    START, END, FLEX_START, FLEX_END, CENTER, STRETCH, SPACE_BETWEEN, SPACE_EVENLY, SPACE_AROUND
}
