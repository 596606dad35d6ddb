/*
 * Collects non-blank notify names in a concurrent, case-insensitive set, seeded from the catalog's
 * standard types, and returns copies.
 */
package cn.velvatec.animation.playback.notify

import java.util.concurrent.ConcurrentSkipListSet
import kotlin.jvm.JvmStatic

object AnimationNotifyNameRegistry {
    /**
     * Names that differ only in case collapse to the first spelling added.
     */
    private val names = ConcurrentSkipListSet<String>(String.CASE_INSENSITIVE_ORDER)

    init {
        AnimationNotifyCatalog.standardTypes.forEach(::record)
    }

    @JvmStatic
    fun record(name: String) {
        if (name.isNotBlank()) names.add(name)
    }

    @JvmStatic
    fun names(): Set<String> = names.toSet()

    @JvmStatic
    fun normalizedNames(): Set<String> =
        names.mapTo(linkedSetOf()) { AnimationNotifyEventNames.notifyKey(it) }
}
