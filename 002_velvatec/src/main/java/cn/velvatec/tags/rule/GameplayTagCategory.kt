/*
 * Groups tags into categories and can infer one from a name's prefix.
 */
package cn.velvatec.tags.rule

enum class GameplayTagCategory {
    STATE,
    ACTION,
    INPUT,
    CONDITION,
    EQUIPMENT,
    CUSTOM;

    companion object {
        /**
         * Trims and lowercases the first dotted segment, so " Attack.Slash" gives ACTION and any
         * unknown prefix falls back to STATE.
         */
        fun infer(name: String): GameplayTagCategory = when (name.trim().substringBefore('.').lowercase()) {
            "action", "attack" -> ACTION
            "input", "event" -> INPUT
            "condition" -> CONDITION
            "equipment", "weapon" -> EQUIPMENT
            "custom" -> CUSTOM
            else -> STATE
        }
    }
}
