package cn.velvatec.gas.effect

/** Effect handle。 */
data class GameplayEffectHandle(val id: Int) {
    /**
     * Id 0 is reserved for NONE, so real handles must use other ids to stay distinct under
     * data-class equality.
     */
    companion object {
        /**
         * 表示“没有有效 Effect handle”的占位值。
         */
        val NONE: GameplayEffectHandle = GameplayEffectHandle(0)
    }
}
