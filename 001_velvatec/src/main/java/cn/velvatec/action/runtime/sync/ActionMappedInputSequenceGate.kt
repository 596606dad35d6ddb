/*
 * Accepts a sequence number only if it is positive and above the last one accepted for its key;
 * keys are weakly held and calls are synchronized.
 */
package cn.velvatec.action.runtime.sync

import java.util.WeakHashMap

class ActionMappedInputSequenceGate<K : Any> {
    private val lastAcceptedSequences = WeakHashMap<K, Long>()

    @Synchronized
    fun accept(key: K, sequence: Long): Boolean {
        if (sequence <= 0L) {
            return false
        }
        val last = lastAcceptedSequences[key] ?: 0L
        if (sequence <= last) {
            return false
        }
        lastAcceptedSequences[key] = sequence
        return true
    }
}
