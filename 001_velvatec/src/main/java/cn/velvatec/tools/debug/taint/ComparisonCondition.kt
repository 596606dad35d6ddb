/*
 * Resolves a value by path from the target and tests it against a literal, choosing string,
 * number, boolean or null comparison by literal kind.
 */
package cn.velvatec.tools.debug.taint

data class ComparisonCondition(val path: String, val op: CompareOp, val literal: Literal) : ConditionNode {
    override fun eval(target: Any?): Boolean {
        val actual = resolvePath(target, path)
        val matched = when (literal) {
            is Literal.StringLiteral -> actual?.toString() == literal.value
            is Literal.NumberLiteral -> compareNumber(actual, literal.value)
            is Literal.BooleanLiteral -> compareBoolean(actual, literal.value)
            is Literal.NullLiteral -> actual == null
        }
        // NEQ simply negates the match, so NEQ null is true for any non-null resolved value.
        return if (op == CompareOp.EQ) matched else !matched
    }
}
