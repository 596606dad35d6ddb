package cn.velvatec.tools.util

/** A registered listener; disposing it stops further deliveries. */
fun interface Subscription {
    /**
     * For inline listeners, a second call removes nothing more.
     */
    fun dispose()
}
