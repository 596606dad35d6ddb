/*
 * Enumerates four plain constants that carry no fields or methods.
 */
package cn.velvatec.ui.action

internal enum class ActionSectionJumpSidebarParam {
    ACTION,
    SECTION,
    TRIGGER,
    OTHER,
}
