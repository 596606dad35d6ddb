// Stand-in for Taffy for Java (dev.vfyjxf.taffy, not served here): the position types.
package dev.vfyjxf.taffy.style;

public enum TaffyPosition {
    RELATIVE, ABSOLUTE
}
