package cn.velvatec.sheet.reaction

import java.util.Locale

/**
 * Table ids name a directory in the pack: lower-case letters, digits, '_' and '-', starting with a
 * letter or digit, at most 64 characters.
 */
object CombatReactionTableNameRules {
    const val MAX_LENGTH = 64
    private val PATTERN = Regex("[a-z0-9][a-z0-9_-]*")

    fun normalize(raw: String): String = raw.trim().lowercase(Locale.ROOT)

    /**
     * Expects an id that is already normalized. Upper-case or padded input fails, e.g. "Abc".
     */
    fun isValid(id: String): Boolean = id.length in 1..MAX_LENGTH && PATTERN.matches(id)
}
