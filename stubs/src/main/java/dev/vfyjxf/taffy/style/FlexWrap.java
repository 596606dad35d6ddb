// Stand-in for Taffy for Java (dev.vfyjxf.taffy, not served here): the flex wrap values.
package dev.vfyjxf.taffy.style;

public enum FlexWrap {
    NO_WRAP, WRAP, WRAP_REVERSE
}
