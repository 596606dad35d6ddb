/*
 * Validates ids shaped as lowercase namespace, colon, then lowercase slash-allowed path.
 */
package cn.velvatec.action.asset

object ActionResourceId {
    fun isValid(id: String): Boolean = pattern.matches(id)

    private val pattern =
        Regex("^[a-z0-9_.-]+:[a-z0-9/._-]+$")
}
