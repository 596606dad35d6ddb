/*
 * Warning severities; WARN is the single level defined here.
 */
package cn.velvatec.state_tree.model

enum class WarningLevel {
    WARN
}
