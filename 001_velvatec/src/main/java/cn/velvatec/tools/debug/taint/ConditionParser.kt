/*
 * Turns a text condition such as target.a == 1 && target.b != 'x' into a tree of condition nodes
 * and wraps its root in a ConditionEvaluator. parseExpression splits on top-level || first and
 * then on &&, recursing into each part, so && binds tighter than ||. Leaves go to parseComparison,
 * which hands the right operand to parseLiteral. Syntax errors are thrown inside and come back as
 * a message in the result, never as an exception to the caller.
 */
package cn.velvatec.tools.debug.taint

object ConditionParser {
    fun parse(expression: String?): ConditionParseResult {
        val raw = expression?.trim().orEmpty()
        // Null or blank input yields a result with neither an evaluator nor an error.
        if (raw.isBlank()) return ConditionParseResult(null, null)
        return try {
            val root = parseExpression(raw)
            ConditionParseResult(ConditionEvaluator(root), null)
        } catch (e: IllegalArgumentException) {
            ConditionParseResult(null, e.message ?: "invalid condition")
        } catch (e: Exception) {
            ConditionParseResult(null, "invalid condition: ${e.message}")
        }
    }

    private fun parseExpression(expr: String): ConditionNode {
        val orParts = splitTopLevel(expr, "||")
        // A blank part comes from a leading, trailing or doubled delimiter, e.g. "target.a == 1
        // ||" splits into ["target.a == 1", ""].
        if (orParts.any { it.isBlank() }) throw IllegalArgumentException("invalid condition")
        if (orParts.size > 1) {
            return OrCondition(orParts.map { parseExpression(it) })
        }
        val andParts = splitTopLevel(expr, "&&")
        if (andParts.any { it.isBlank() }) throw IllegalArgumentException("invalid condition")
        if (andParts.size > 1) {
            return AndCondition(andParts.map { parseExpression(it) })
        }
        return parseComparison(expr)
    }

    private fun parseComparison(expr: String): ConditionNode {
        val trimmed = expr.trim()
        val opIndex = indexOfOperator(trimmed) ?: throw IllegalArgumentException("condition must use == or !=")
        // Both operators are two characters wide; for "target.x!=5", opIndex is 8, left is
        // "target.x" and right is "5".
        val op = if (trimmed.substring(opIndex, opIndex + 2) == "==") CompareOp.EQ else CompareOp.NEQ
        val left = trimmed.substring(0, opIndex).trim()
        val right = trimmed.substring(opIndex + 2).trim()
        if (left.isBlank() || right.isBlank()) throw IllegalArgumentException("condition missing operand")
        if (!left.startsWith("target")) throw IllegalArgumentException("condition must start with target")
        // Strips the target prefix and one dot, so "target.x" gives path "x" and bare "target"
        // gives an empty path.
        val path = left.removePrefix("target").removePrefix(".")
        val literal = parseLiteral(right)
        return ComparisonCondition(path, op, literal)
    }

    private fun indexOfOperator(expr: String): Int? {
        // Searching != first means it wins whenever present, even if == appears earlier in the
        // text.
        val neq = expr.indexOf("!=")
        if (neq >= 0) return neq
        val eq = expr.indexOf("==")
        return if (eq >= 0) eq else null
    }

    private fun parseLiteral(token: String): Literal {
        val raw = token.trim()
        // Keywords match case-insensitively and quotes are checked before numbers, so '5' stays
        // the string 5.
        if (raw.equals("null", ignoreCase = true)) return Literal.NullLiteral
        if (raw.equals("true", ignoreCase = true)) return Literal.BooleanLiteral(true)
        if (raw.equals("false", ignoreCase = true)) return Literal.BooleanLiteral(false)
        // The length check rejects a lone quote character, which both starts and ends with a
        // quote.
        if (raw.startsWith("\"") && raw.endsWith("\"") && raw.length >= 2) {
            return Literal.StringLiteral(raw.substring(1, raw.length - 1))
        }
        if (raw.startsWith("'") && raw.endsWith("'") && raw.length >= 2) {
            return Literal.StringLiteral(raw.substring(1, raw.length - 1))
        }
        // Only a lowercase 0x prefix is accepted; 0xFF becomes 255.0.
        if (raw.matches(Regex("^0x[0-9a-fA-F]+$"))) {
            val num = raw.removePrefix("0x").toLong(16).toDouble()
            return Literal.NumberLiteral(num)
        }
        val num = raw.toDoubleOrNull()
        if (num != null) return Literal.NumberLiteral(num)
        throw IllegalArgumentException("unsupported literal: $raw")
    }

    private fun splitTopLevel(input: String, delimiter: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var inSingle = false
        var inDouble = false
        var i = 0
        while (i < input.length) {
            val ch = input[i]
            // Quote state is tracked so a delimiter inside quotes, as in target.a == 'x||y', does
            // not split.
            if (ch == '\'' && !inDouble) inSingle = !inSingle
            if (ch == '"' && !inSingle) inDouble = !inDouble
            if (!inSingle && !inDouble && input.startsWith(delimiter, i)) {
                parts.add(current.toString().trim())
                current.setLength(0)
                i += delimiter.length
                continue
            }
            current.append(ch)
            i++
        }
        // The final piece is added even when empty, which is how a trailing delimiter shows up as
        // a blank part.
        parts.add(current.toString().trim())
        return parts
    }
}
