/*
 * Holds the named numbers that particle expressions read, and turns expression text into trees of
 * Expr closures that are evaluated against an environment. Names are stored lower-cased, with the
 * short prefixes v., q., t. and c. widened, and a query.* name with no stored value falls through
 * to queryResolver. Callers bind values with set or bindParticle and then call eval or execute.
 * Parsed trees are cached process-wide by their text and capture no environment, so one tree
 * serves every instance. Parsing is recursive descent from the ternary down to primaries, and any
 * parse error makes the whole expression read 0.
 */
package cn.velvatec.effect.particle.client

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI

/**
 * The MoLang values a particle effect reads (variable.emitter_age, variable.particle_age,
 * variable.particle_random_1 and the like) and a small evaluator for the expressions in particle
 * JSON: numbers, variable/query names, math.* functions, arithmetic, comparison, logic and the
 * ternary. Unknown names read as 0, as in MoLang.
 */
class ParticleMolangEnvironment {
    /**
     * Keys are always normalized names, so 'v.size' and 'VARIABLE.SIZE' share one slot.
     */
    private val values = HashMap<String, Double>()
    /** Resolves query.* names the environment has no value for (e.g. bound entity queries). */
    var queryResolver: ((String) -> Double?)? = null

    fun set(name: String, value: Double) {
        values[normalize(name)] = value
    }

    fun set(name: String, value: Float) = set(name, value.toDouble())

    fun get(name: String): Double {
        val key = normalize(name)
        // A stored value wins over the resolver, even for query names. The resolver gets the name
        // without 'query.'. A null result, or no resolver at all, gives 0.
        return values[key] ?: (if (key.startsWith("query.")) queryResolver?.invoke(key.removePrefix("query.")) else null) ?: 0.0
    }

    /** Binds the per-particle variables of [index] in [buf]. */
    fun bindParticle(buf: ParticleArray, index: Int) {
        set("variable.particle_age", buf.getAge(index))
        set("variable.particle_lifetime", buf.getMaxLifetime(index))
        // Buffer random slots 0 to 3 become variable.particle_random_1 to _4.
        for (n in 0 until 4) set("variable.particle_random_${n + 1}", buf.getRandom(index, n))
    }

    fun eval(expression: String?): Double {
        if (expression.isNullOrBlank()) return 0.0
        // Plain numbers such as '0.5' are returned directly and never reach the parser or the
        // cache.
        expression.toDoubleOrNull()?.let { return it }
        return compile(expression).eval(this)
    }

    fun evalFloat(expression: String?): Float = eval(expression).toFloat()

    /** Runs a statement list such as "variable.size = 0.2; variable.spin = math.random(0, 90);". */
    fun execute(script: String?) {
        if (script.isNullOrBlank()) return
        // Splitting on ';' ignores quoting. A piece that is not 'name = expr', such as a bare
        // expression or 'return x', is skipped without effect.
        for (statement in script.split(';')) {
            val text = statement.trim()
            // The (?!=) lookahead keeps 'a == b' from being read as an assignment. The right side
            // goes through eval, so it can read variables set by earlier statements in the same
            // script.
            val eq = Regex("^([A-Za-z_][A-Za-z0-9_.]*)\\s*=(?!=)(.*)$").find(text)
            if (eq != null) set(eq.groupValues[1], eval(eq.groupValues[2]))
        }
    }

    fun interface Expr {
        fun eval(env: ParticleMolangEnvironment): Double
    }

    companion object {
        /**
         * Shared by every environment and never emptied. It is keyed by the exact text, so the
         * same expression with different spacing gets its own entry.
         */
        private val CACHE = ConcurrentHashMap<String, Expr>()

        private fun normalize(name: String): String {
            val lower = name.trim().lowercase()
            return when {
                lower.startsWith("v.") -> "variable." + lower.substring(2)
                lower.startsWith("q.") -> "query." + lower.substring(2)
                lower.startsWith("t.") -> "temp." + lower.substring(2)
                lower.startsWith("c.") -> "context." + lower.substring(2)
                else -> lower
            }
        }

        /** Parses once and caches; an expression that does not parse reads as 0. */
        @JvmStatic
        fun compile(expression: String): Expr = CACHE.getOrPut(expression) {
            // Parser reports errors by throwing through error(). Catching here turns such an
            // expression into a constant 0, which is cached like any other; for example, '1.2.3'
            // or 'math.sin(' read as 0.
            runCatching { Parser(expression).parseAll() }.getOrElse { Expr { 0.0 } }
        }
    }

    private class Parser(private val s: String) {
        private var p = 0

        fun parseAll(): Expr {
            // Complex MoLang statements ("a = 1; return b;") keep their last return or expression.
            val statements = s.split(';').map { it.trim() }.filter { it.isNotEmpty() }
            // Example: 'v.a = 1; return v.a * 2;' compiles only 'v.a * 2', so the assignment is
            // not run; without a return, the last piece is used. Text left after the parsed
            // expression is not checked, so 'a = 1' reads as a.
            val text = statements.lastOrNull { it.startsWith("return ") }?.removePrefix("return ") ?: statements.lastOrNull() ?: "0"
            return Parser(text).expression()
        }

        fun expression(): Expr {
            val cond = or()
            skip()
            if (peek('?')) {
                p++
                val a = expression()
                expect(':')
                val b = expression()
                // Both branches parse a full expression, so 'a ? b : c ? d : e' nests to the
                // right. Only the chosen branch is evaluated.
                return Expr { env -> if (cond.eval(env) != 0.0) a.eval(env) else b.eval(env) }
            }
            return cond
        }

        private fun or(): Expr {
            var l = and()
            // Each pass wraps the tree built so far, which makes '||' left-associative. The right
            // side is not evaluated when the left is nonzero, and the result is always 1.0 or 0.0.
            while (match("||")) { val a = l; val r = and(); l = Expr { e -> if (a.eval(e) != 0.0 || r.eval(e) != 0.0) 1.0 else 0.0 } }
            return l
        }

        private fun and(): Expr {
            var l = compare()
            while (match("&&")) { val a = l; val r = compare(); l = Expr { e -> if (a.eval(e) != 0.0 && r.eval(e) != 0.0) 1.0 else 0.0 } }
            return l
        }

        private fun compare(): Expr {
            var l = sum()
            while (true) {
                // Comparisons chain left to right: '1 < 2 < 3' is (1 < 2) < 3, which gives 1.
                val op = listOf("<=", ">=", "==", "!=", "<", ">").firstOrNull { match(it) } ?: return l
                val a = l; val r = sum()
                l = Expr { e ->
                    val x = a.eval(e); val y = r.eval(e)
                    val t = when (op) { "<=" -> x <= y; ">=" -> x >= y; "==" -> x == y; "!=" -> x != y; "<" -> x < y; else -> x > y }
                    if (t) 1.0 else 0.0
                }
            }
        }

        private fun sum(): Expr {
            var l = product()
            while (true) {
                skip()
                val c = s.getOrNull(p)
                if (c != '+' && c != '-') return l
                p++
                val a = l; val r = product()
                l = if (c == '+') Expr { e -> a.eval(e) + r.eval(e) } else Expr { e -> a.eval(e) - r.eval(e) }
            }
        }

        private fun product(): Expr {
            var l = unary()
            while (true) {
                skip()
                val c = s.getOrNull(p)
                if (c != '*' && c != '/') return l
                p++
                val a = l; val r = unary()
                // A zero divisor gives 0 instead of an infinity or NaN; for example, '5 / (1 - 1)'
                // is 0.
                l = if (c == '*') Expr { e -> a.eval(e) * r.eval(e) } else Expr { e -> val d = r.eval(e); if (d == 0.0) 0.0 else a.eval(e) / d }
            }
        }

        private fun unary(): Expr {
            skip()
            // Unary operators recurse, so '--2' is 2 and '!!3' is 1. They bind tighter than * and
            // /.
            if (peek('-')) { p++; val v = unary(); return Expr { e -> -v.eval(e) } }
            if (peek('!')) { p++; val v = unary(); return Expr { e -> if (v.eval(e) == 0.0) 1.0 else 0.0 } }
            return primary()
        }

        private fun primary(): Expr {
            skip()
            val c = s.getOrNull(p) ?: error("end of expression")
            if (c == '(') {
                p++
                val e = expression()
                expect(')')
                return e
            }
            // A leading dot is allowed, so '.5' reads as 0.5. A trailing 'f', as in '0.5f', is
            // skipped.
            if (c.isDigit() || c == '.') {
                val start = p
                while (p < s.length && (s[p].isDigit() || s[p] == '.')) p++
                val v = s.substring(start, p).toDouble()
                if (p < s.length && (s[p] == 'f' || s[p] == 'F')) p++
                return Expr { v }
            }
            // A quoted string is skipped up to its closing quote and reads as 0.
            if (c == '\'') {
                val end = s.indexOf('\'', p + 1)
                p = end + 1
                return Expr { 0.0 }
            }
            if (c.isLetter() || c == '_') {
                val start = p
                while (p < s.length && (s[p].isLetterOrDigit() || s[p] == '_' || s[p] == '.')) p++
                val name = normalize(s.substring(start, p))
                skip()
                if (name.startsWith("math.")) return function(name.removePrefix("math."))
                if (name == "true") return Expr { 1.0 }
                if (name == "false") return Expr { 0.0 }
                if (peek('(')) {
                    // Query functions with arguments are not evaluated; their arguments are skipped.
                    var depth = 0
                    // Starts on the '(' and stops after its matching ')' or at the end of the
                    // text. So 'q.is_on_ground()' becomes a plain read of query.is_on_ground.
                    do {
                        if (s[p] == '(') depth++ else if (s[p] == ')') depth--
                        p++
                    } while (depth > 0 && p < s.length)
                    return Expr { e -> e.get(name) }
                }
                return Expr { e -> e.get(name) }
            }
            error("unexpected '$c'")
        }

        private fun function(name: String): Expr {
            val args = ArrayList<Expr>()
            skip()
            if (peek('(')) {
                p++
                skip()
                if (!peek(')')) {
                    do { args += expression(); skip() } while (match(","))
                }
                expect(')')
            }
            // Missing arguments read 0, so 'math.max(3)' is max(3, 0) = 3.
            fun a(i: Int, e: ParticleMolangEnvironment) = args.getOrNull(i)?.eval(e) ?: 0.0
            // Trigonometry works in degrees. sin and cos convert their argument, and the inverse
            // functions convert their result back, so math.sin(90) is 1 and math.atan(1) is 45.
            val rad = PI / 180.0
            // clamp uses max(min, max) as its upper bound, so reversed bounds do not throw in
            // coerceIn. random_integer widens the span by 1 so both ends can come up: (1, 3) gives
            // 1, 2 or 3. die_roll sums that many uniform rolls, and a count of zero or less gives
            // 0. Unknown names give 0.
            return when (name) {
                "pi" -> Expr { PI }
                "sin" -> Expr { e -> kotlin.math.sin(a(0, e) * rad) }
                "cos" -> Expr { e -> kotlin.math.cos(a(0, e) * rad) }
                "abs" -> Expr { e -> kotlin.math.abs(a(0, e)) }
                "sqrt" -> Expr { e -> kotlin.math.sqrt(a(0, e)) }
                "pow" -> Expr { e -> Math.pow(a(0, e), a(1, e)) }
                "floor" -> Expr { e -> kotlin.math.floor(a(0, e)) }
                "ceil" -> Expr { e -> kotlin.math.ceil(a(0, e)) }
                "round" -> Expr { e -> kotlin.math.round(a(0, e)) }
                "trunc" -> Expr { e -> kotlin.math.truncate(a(0, e)) }
                "exp" -> Expr { e -> kotlin.math.exp(a(0, e)) }
                "ln" -> Expr { e -> kotlin.math.ln(a(0, e)) }
                "mod" -> Expr { e -> a(0, e) % a(1, e) }
                "min" -> Expr { e -> kotlin.math.min(a(0, e), a(1, e)) }
                "max" -> Expr { e -> kotlin.math.max(a(0, e), a(1, e)) }
                "clamp" -> Expr { e -> a(0, e).coerceIn(a(1, e), kotlin.math.max(a(1, e), a(2, e))) }
                "lerp" -> Expr { e -> a(0, e) + (a(1, e) - a(0, e)) * a(2, e) }
                "random" -> Expr { e -> a(0, e) + Math.random() * (a(1, e) - a(0, e)) }
                "random_integer" -> Expr { e -> kotlin.math.floor(a(0, e) + Math.random() * (a(1, e) - a(0, e) + 1)) }
                "die_roll" -> Expr { e -> (0 until a(0, e).toInt()).sumOf { _ -> a(1, e) + Math.random() * (a(2, e) - a(1, e)) } }
                "atan" -> Expr { e -> kotlin.math.atan(a(0, e)) / rad }
                "atan2" -> Expr { e -> kotlin.math.atan2(a(0, e), a(1, e)) / rad }
                "asin" -> Expr { e -> kotlin.math.asin(a(0, e)) / rad }
                "acos" -> Expr { e -> kotlin.math.acos(a(0, e)) / rad }
                else -> Expr { 0.0 }
            }
        }

        private fun skip() {
            while (p < s.length && s[p].isWhitespace()) p++
        }

        private fun peek(c: Char): Boolean = p < s.length && s[p] == c

        private fun match(token: String): Boolean {
            skip()
            if (s.startsWith(token, p)) {
                // "<" must not take the first half of "<=", which is tried first by the caller.
                p += token.length
                return true
            }
            return false
        }

        private fun expect(c: Char) {
            skip()
            if (!peek(c)) error("expected '$c'")
            p++
        }
    }
}
