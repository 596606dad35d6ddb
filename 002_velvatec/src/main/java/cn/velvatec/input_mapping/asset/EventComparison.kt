/*
 * Turns a signed comparison result, as from compareTo, into pass or fail for each operator, with a
 * display symbol and label.
 */
package cn.velvatec.input_mapping.asset

enum class EventComparison(val symbol: String, val label: String) {
    EQUAL("==", "等于"),
    NOT_EQUAL("!=", "不等于"),
    GREATER(">", "大于"),
    LESS("<", "小于"),
    LESS_OR_EQUAL("<=", "不大于"),
    GREATER_OR_EQUAL(">=", "不小于");

    /**
     * For example, order -3 passes NOT_EQUAL, LESS and LESS_OR_EQUAL only.
     */
    fun accepts(order: Int): Boolean = when (this) {
        EQUAL -> order == 0
        NOT_EQUAL -> order != 0
        GREATER -> order > 0
        LESS -> order < 0
        LESS_OR_EQUAL -> order <= 0
        GREATER_OR_EQUAL -> order >= 0
    }
}
