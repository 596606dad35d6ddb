/*
 * Evaluates condition strings against an SCXML Context. The text is first split by tokenize into a
 * flat token list that always ends with an END token. Parser then walks that list by recursive
 * descent: OR binds loosest, then AND, NOT, a single comparison, and finally literals, parentheses
 * and identifiers. Each level returns a Value or null, and null travels straight up, so evaluate
 * yields null for any malformed input. Identifiers are resolved while parsing, so the current
 * event, active inputs and context variables are read at the moment of the call.
 */
package cn.velvatec.state_tree.evaluator

import cn.velvatec.state_tree.event.StateTreeEventAliases
import cn.velvatec.state_tree.runtime.StateTreeInputRuntime
import cn.velvatec.state_tree.runtime.StateTreeInstance
import org.apache.commons.scxml2.Context
import java.util.Locale

/**
 * 条件表达式求值器。
 *
 * 支持 `&&`/`||`/`!`（及 and/or/not）、比较运算符、括号、数字、字符串和标识符；
 * 标识符会依次按布尔字面量、当前事件名、激活中的输入和上下文变量解析。
 */
object StateTreeConditionExpression {

    /**
     * Only the two-character entries are looked up here; lone '>' and '<' are matched in
     * comparisonOperatorAt. A single '=' is not an operator, so "a = 1" fails to tokenize and
     * evaluates to null.
     */
    private val COMPARISON_OPERATORS = setOf(">", ">=", "<", "<=", "==", "!=")
    private val EXPRESSION_TOKENS = listOf("&&", "||", "!", "==", "!=", ">=", "<=", ">", "<", "(", ")")

    fun looksLikeExpression(expression: String): Boolean {
        val raw = expression.trim()
        if (raw.isBlank()) return false
        // Plain boolean literals count as expressions even though they contain no operator.
        if (raw.equals("true", ignoreCase = true) || raw.equals("false", ignoreCase = true)) return true
        if (raw == "是" || raw == "否" || raw == "真" || raw == "假") return true
        // Symbolic operators use a substring test, and the words and/or/not are found by tokenizing.
        // A plain name containing "!" or "<" counts as an expression,
        // while a bare identifier without operators does not.
        return EXPRESSION_TOKENS.any { raw.contains(it) } ||
            tokenize(raw).any { it.kind == TokenKind.AND || it.kind == TokenKind.OR || it.kind == TokenKind.NOT }
    }

    /**
     * 返回表达式结果；无法解析时返回 null。
     */
    fun evaluate(ctx: Context, expression: String): Boolean? {
        // A new Parser is built on each call because it keeps a read position in its token list.
        return Parser(ctx, expression).parse()
    }

    /**
     * Identifier stands for a name whose context lookup returned null; it keeps the name so it can
     * still be compared as text.
     */
    private sealed class Value {
        data class Bool(val value: Boolean) : Value()
        data class Number(val value: Double) : Value()
        data class Text(val value: String) : Value()
        data class Identifier(val name: String) : Value()

        /**
         * Text is true only for the listed words after trimming and lowercasing, e.g. " On " gives
         * true, while "0", "no" or any other text gives false. An unresolved Identifier is always
         * false.
         */
        fun asBoolean(): Boolean = when (this) {
            is Bool -> value
            is Number -> value != 0.0
            is Text -> value.trim().lowercase(Locale.ROOT) in setOf("1", "true", "yes", "是", "真", "开", "on")
            is Identifier -> false
        }

        /**
         * Returns null for text that is not numeric, which makes compare fall back to a text
         * comparison.
         */
        fun asNumber(): Double? = when (this) {
            is Bool -> if (value) 1.0 else 0.0
            is Number -> value
            is Text -> value.toDoubleOrNull()
            is Identifier -> name.toDoubleOrNull()
        }

        fun asText(): String = when (this) {
            is Bool -> value.toString()
            is Number -> value.toString()
            is Text -> value
            is Identifier -> name
        }

        companion object {
            /**
             * A null lookup becomes Identifier(name), so with x unset, x == "x" is true and x ==
             * "y" is false.
             */
            fun from(raw: Any?, fallbackIdentifier: String): Value = when (raw) {
                null -> Identifier(fallbackIdentifier)
                is Boolean -> Bool(raw)
                is kotlin.Number -> Number(raw.toDouble())
                else -> Text(raw.toString())
            }
        }
    }

    private class Parser(private val ctx: Context, text: String) {
        private val tokens = tokenize(text)
        private var index = 0

        fun parse(): Boolean? {
            val value = parseOr() ?: return null
            // The whole token list must be consumed. For "a b", parseOr stops before b and peek is
            // not END, so the result is null.
            return value.takeIf { peek().kind == TokenKind.END }?.asBoolean()
        }

        private fun parseOr(): Value? {
            var left = parseAnd() ?: return null
            // The chain is left-associative and collapses to Bool at each step. The right operand
            // is still parsed and resolved after a true left side; there is no short-circuit.
            while (match(TokenKind.OR) != null) {
                val right = parseAnd() ?: return null
                left = Value.Bool(left.asBoolean() || right.asBoolean())
            }
            return left
        }

        private fun parseAnd(): Value? {
            var left = parseNot() ?: return null
            while (match(TokenKind.AND) != null) {
                val right = parseNot() ?: return null
                left = Value.Bool(left.asBoolean() && right.asBoolean())
            }
            return left
        }

        /**
         * NOT recurses, so "!!a" works. It wraps the whole comparison, so "!a == b" means !(a ==
         * b).
         */
        private fun parseNot(): Value? {
            if (match(TokenKind.NOT) != null) {
                val operand = parseNot() ?: return null
                return Value.Bool(!operand.asBoolean())
            }
            return parseComparison()
        }

        /**
         * At most one comparison per operand. In "a < b < c" the second '<' is left unconsumed,
         * and parse returns null at its END check.
         */
        private fun parseComparison(): Value? {
            val left = parsePrimary() ?: return null
            val operator = match(TokenKind.OPERATOR)?.text ?: return left
            val right = parsePrimary() ?: return null
            return Value.Bool(compare(left, operator, right))
        }

        private fun parsePrimary(): Value? {
            if (match(TokenKind.LEFT_PAREN) != null) {
                val value = parseOr() ?: return null
                // A missing closing parenthesis makes the whole group null.
                return value.takeIf { match(TokenKind.RIGHT_PAREN) != null }
            }
            // A NUMBER token that is not a valid double, such as "1.2.3", is consumed, and the
            // method then returns null.
            match(TokenKind.NUMBER)?.text?.toDoubleOrNull()?.let { return Value.Number(it) }
            match(TokenKind.STRING)?.let { return Value.Text(it.text) }
            match(TokenKind.IDENTIFIER)?.let { return identifierValue(it.text) }
            return null
        }

        // 依次尝试布尔字面量、当前事件名、激活中的输入，最后回退到上下文变量
        private fun identifierValue(identifier: String): Value {
            when (identifier.lowercase(Locale.ROOT)) {
                "true", "on", "yes" -> return Value.Bool(true)
                "false", "off", "no" -> return Value.Bool(false)
            }
            when (identifier) {
                "真", "是", "开" -> return Value.Bool(true)
                "假", "否", "关" -> return Value.Bool(false)
            }

            val root = StateTreeScriptDispatch.rootContext(ctx)
            // Lookup failures are swallowed and turn into an empty string, which skips the event
            // check.
            val currentEvent = runCatching { root.get("__stateTree_currentEvent") }.getOrNull()?.toString().orEmpty()
            // Names are compared after alias canonicalisation, so an alias of the current event
            // also evaluates to true.
            if (currentEvent.isNotBlank() &&
                StateTreeEventAliases.canonicalName(identifier) == StateTreeEventAliases.canonicalName(currentEvent)
            ) {
                return Value.Bool(true)
            }
            val instance = runCatching { root.get("stateTreeInstance") }.getOrNull() as? StateTreeInstance
            if (instance != null) {
                val agentUuid = instance.ownerUuid()
                // An inactive input does not make the name false; lookup continues to the context
                // variable.
                if (StateTreeInputRuntime.isActive(agentUuid, identifier)) {
                    return Value.Bool(true)
                }
            }

            // Variables are read from the passed ctx, not from the root context used above.
            val raw = runCatching { ctx.get(identifier) }.getOrNull()
            return Value.from(raw, identifier)
        }

        private fun match(kind: TokenKind): Token? {
            if (peek().kind != kind) return null
            return advance()
        }

        private fun advance(): Token {
            val token = tokens[index]
            // The index never moves past the last token. tokenize always ends with END, so the
            // parser keeps seeing END after the input runs out.
            if (index < tokens.lastIndex) index++
            return token
        }

        private fun peek(): Token = tokens.getOrElse(index) { Token(TokenKind.END, "") }
    }

    /**
     * Numeric comparison is used when both sides convert. Booleans become 1.0/0.0, so "true == 1"
     * is true and "3 > 2.5" is true.
     */
    private fun compare(left: Value, op: String, right: Value): Boolean {
        val l = left.asNumber()
        val r = right.asNumber()
        if (l != null && r != null) {
            return when (op) {
                ">" -> l > r
                ">=" -> l >= r
                "<" -> l < r
                "<=" -> l <= r
                "==" -> l == r
                "!=" -> l != r
                else -> false
            }
        }
        // Text fallback supports only == and != and ignores case; ordering operators on
        // non-numeric text always give false.
        val leftText = left.asText()
        val rightText = right.asText()
        return when (op) {
            "==" -> leftText.equals(rightText, ignoreCase = true)
            "!=" -> !leftText.equals(rightText, ignoreCase = true)
            else -> false
        }
    }

    private enum class TokenKind {
        IDENTIFIER, NUMBER, STRING, OPERATOR, AND, OR, NOT, LEFT_PAREN, RIGHT_PAREN, END
    }

    private data class Token(val kind: TokenKind, val text: String)

    /**
     * Any unrecognised character, unterminated quote or stray '&' or '|' replaces the whole result
     * with a lone END token. The parser then fails on its first primary and returns null.
     */
    private fun tokenize(text: String): List<Token> {
        val result = mutableListOf<Token>()
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                ch.isWhitespace() -> i++
                text.startsWith("&&", i) -> { result += Token(TokenKind.AND, "&&"); i += 2 }
                text.startsWith("||", i) -> { result += Token(TokenKind.OR, "||"); i += 2 }
                ch == '(' -> { result += Token(TokenKind.LEFT_PAREN, "("); i++ }
                ch == ')' -> { result += Token(TokenKind.RIGHT_PAREN, ")"); i++ }
                // '!' followed by '=' is left for the comparison branch below.
                ch == '!' && !text.startsWith("!=", i) -> { result += Token(TokenKind.NOT, "!"); i++ }
                ch == '"' || ch == '\'' -> {
                    val quote = ch
                    i++
                    val start = i
                    while (i < text.length && text[i] != quote) i++
                    if (i >= text.length) return listOf(Token(TokenKind.END, ""))
                    result += Token(TokenKind.STRING, text.substring(start, i))
                    i++
                }
                text.startsWithComparison(i) -> {
                    val operator = comparisonOperatorAt(text, i)!!
                    result += Token(TokenKind.OPERATOR, operator)
                    i += operator.length
                }
                // A minus sign starts a number only when a digit follows directly. Inside a name
                // like "hp-1", the identifier branch absorbs the '-' first.
                ch.isDigit() || (ch == '-' && i + 1 < text.length && text[i + 1].isDigit()) -> {
                    val start = i
                    i++
                    while (i < text.length && (text[i].isDigit() || text[i] == '.')) i++
                    result += Token(TokenKind.NUMBER, text.substring(start, i))
                }
                isIdentifierStart(ch) -> {
                    val start = i
                    i++
                    while (i < text.length && isIdentifierPart(text[i])) i++
                    val raw = text.substring(start, i)
                    // Keyword matching ignores case, so "AND" and "Not" are operators, and a
                    // variable literally named and, or or not cannot be referenced.
                    result += when (raw.lowercase(Locale.ROOT)) {
                        "and" -> Token(TokenKind.AND, raw)
                        "or" -> Token(TokenKind.OR, raw)
                        "not" -> Token(TokenKind.NOT, raw)
                        else -> Token(TokenKind.IDENTIFIER, raw)
                    }
                }
                else -> return listOf(Token(TokenKind.END, ""))
            }
        }
        result += Token(TokenKind.END, "")
        return result
    }

    private fun String.startsWithComparison(index: Int): Boolean = comparisonOperatorAt(this, index) != null

    private fun comparisonOperatorAt(text: String, index: Int): String? {
        // The two-character slice is checked first, so ">=" is taken whole rather than as '>'
        // followed by '='.
        val two = if (index + 1 < text.length) text.substring(index, index + 2) else ""
        if (two in COMPARISON_OPERATORS) return two
        return when (text[index]) {
            '>', '<' -> text[index].toString()
            else -> null
        }
    }

    /**
     * isLetter also accepts non-Latin letters, so Chinese names form identifiers.
     */
    private fun isIdentifierStart(ch: Char): Boolean =
        ch.isLetter() || ch == '_' || ch == '$'

    /**
     * Dots, colons, slashes and hyphens stay inside one identifier, so a name like "a.b/c-d" is
     * resolved as a single token.
     */
    private fun isIdentifierPart(ch: Char): Boolean =
        ch.isLetterOrDigit() || ch == '_' || ch == '.' || ch == ':' || ch == '$' || ch == '/' || ch == '-'
}
