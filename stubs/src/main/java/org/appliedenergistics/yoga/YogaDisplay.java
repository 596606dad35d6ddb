// Stand-in for the Yoga layout binding (org.appliedenergistics.yoga, not served here): the display values.
package org.appliedenergistics.yoga;

public enum YogaDisplay {
    FLEX, NONE
}
