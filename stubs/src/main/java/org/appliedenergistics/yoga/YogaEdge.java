// Stand-in for the Yoga layout binding (org.appliedenergistics.yoga, not served here): the edges of a box.
package org.appliedenergistics.yoga;

public enum YogaEdge {
    LEFT, TOP, RIGHT, BOTTOM, START, END, HORIZONTAL, VERTICAL, ALL
}
