package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.binding.ParameterBinding
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Condition expressions over graph values: operands are bindings (a parameter name, a
 * `$source.path` binding or a literal), compared with ==, !=, >, >=, <, <= and combined with !,
 * && and || (|| binds loosest), with parentheses for grouping.
 */
object GraphConditionRules {
    /**
     * Two-character operators come first in the alternation, so ">=" is not read as ">" followed
     * by "=…". The lazy left side splits at the first operator.
     */
    private val comparison = Regex("^(.+?)\\s*(==|!=|>=|<=|>|<)\\s*(.+)$")

    /**
     * The value of [expression] in [context]; null when it is no condition (no operator in it), so
     * the caller can read it another way. An operand that has no value counts as [missingValue].
     */
    fun evaluate(expression: String, context: GraphContext, missingValue: Boolean): Boolean? {
        val text = expression.trim()
        // Text with no operator, such as a bare parameter name, returns null rather than a
        // truthiness value.
        if (text.isEmpty() || OPERATORS.none { text.contains(it) }) return null
        // Any failure while evaluating also gives null, as if the text were no condition.
        return runCatching { evaluateOr(text, context, missingValue) }.getOrNull()
    }

    /**
     * Splitting on || before && makes || bind loosest; any/all stop at the first deciding part.
     */
    private fun evaluateOr(text: String, context: GraphContext, missing: Boolean): Boolean =
        splitTopLevel(text, "||").any { evaluateAnd(it, context, missing) }

    private fun evaluateAnd(text: String, context: GraphContext, missing: Boolean): Boolean =
        splitTopLevel(text, "&&").all { evaluateUnary(it.trim(), context, missing) }

    private fun evaluateUnary(text: String, context: GraphContext, missing: Boolean): Boolean {
        // A leading "!" negates, but a text starting with "!=" is not a negation.
        if (text.startsWith("!") && !text.startsWith("!=")) return !evaluateUnary(text.substring(1).trim(), context, missing)
        // Outer parentheses are stripped only when the first one closes at the very end; "(a) ==
        // (b)" keeps them.
        if (text.startsWith("(") && matchingParen(text) == text.length - 1) return evaluateOr(text.substring(1, text.length - 1), context, missing)
        // Without a comparison, the operand's own truthiness decides.
        val match = comparison.find(text) ?: return truthy(ParameterBinding.parse(text).resolve(context), missing)
        val left = ParameterBinding.parse(match.groupValues[1]).resolve(context)
        val right = ParameterBinding.parse(match.groupValues[3]).resolve(context)
        // A null order means the values don't compare: == and != fall back to equality, and the
        // ordering operators are false.
        val order = UpdateNodeSupport.compareValues(left, right)
        return when (match.groupValues[2]) {
            "==" -> order?.let { it == 0 } ?: (left == right)
            "!=" -> order?.let { it != 0 } ?: (left != right)
            ">" -> order?.let { it > 0 } ?: false
            ">=" -> order?.let { it >= 0 } ?: false
            "<" -> order?.let { it < 0 } ?: false
            else -> order?.let { it <= 0 } ?: false
        }
    }

    /**
     * An operand with no value counts as the missing value.
     */
    private fun truthy(value: Any?, missing: Boolean): Boolean =
        if (value == null) missing else UpdateNodeSupport.coerceBoolean(value, missing)

    /** [text] split at [separator] where it is not inside parentheses. */
    private fun splitTopLevel(text: String, separator: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        var index = 0
        while (index < text.length) {
            when {
                text[index] == '(' -> depth++
                text[index] == ')' -> depth--
                depth == 0 && text.startsWith(separator, index) -> {
                    // A separator at depth 0 ends a part. Adjacent separators or ones at the ends
                    // give empty parts.
                    parts += text.substring(start, index)
                    index += separator.length
                    start = index
                    continue
                }
            }
            index++
        }
        parts += text.substring(start)
        return parts
    }

    private fun matchingParen(text: String): Int {
        var depth = 0
        text.forEachIndexed { index, char ->
            if (char == '(') depth++
            if (char == ')') {
                depth--
                if (depth == 0) return index
            }
        }
        // -1 when the parentheses never balance back to zero.
        return -1
    }

    private val OPERATORS = listOf("==", "!=", ">", "<", "&&", "||", "!")
}
