/*
 * Lists the outcomes an input routing attempt can report.
 */
package cn.velvatec.action.trigger.input

enum class ActionInputRoutingDecision { WINDOW_CONSUMED, ACTION_SUBMITTED, NO_ROUTE, REJECTED }
