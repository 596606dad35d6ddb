/*
 * Lists the three kinds of destination an input route can target.
 */
package cn.velvatec.action.trigger.input

internal enum class ActionInputRouteTarget {
    INTERNAL_SECTION,
    ACTION,
    EXTERNAL_SECTION
}
