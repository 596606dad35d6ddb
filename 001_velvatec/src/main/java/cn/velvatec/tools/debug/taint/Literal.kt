package cn.velvatec.tools.debug.taint

/** The right-hand value of a condition comparison. */
sealed interface Literal {
    data class StringLiteral(val value: String) : Literal
    data class NumberLiteral(val value: Double) : Literal
    data class BooleanLiteral(val value: Boolean) : Literal
    /**
     * Compares against null; it carries no value of its own.
     */
    data object NullLiteral : Literal
}
