/*
 * Derives the event names a notify is published or suggested under. Every name starts from
 * notifyKey, which reduces a raw name to lower snake_case; eventNames lists the names for one
 * phase, and suggestionNames picks candidates by catalog kind.
 */
package cn.velvatec.animation.playback.notify

object AnimationNotifyEventNames {
    const val GENERIC_EVENT: String = "anim.notify"

    @JvmStatic
    fun normalized(rawName: String): String = notifyKey(rawName)

    // Converts camelCase and punctuated names into lower snake_case; falls back to "notify" when nothing remains.
    @JvmStatic
    fun notifyKey(rawName: String): String {
        val out = StringBuilder()
        var previousWasUnderscore = false
        val trimmed = rawName.trim()
        trimmed.forEachIndexed { index, c ->
            val previous = trimmed.getOrNull(index - 1)
            val next = trimmed.getOrNull(index + 1)
            // Splits before an uppercase letter that follows a letter or digit, unless it sits
            // inside an acronym run; e.g. "HTTPRequest" splits only before R, giving http_request.
            val shouldSeparateCamel = c.isUpperCase() && previous != null && previous.isLetterOrDigit() &&
                !previousWasUnderscore &&
                (!previous.isUpperCase() || (next != null && next.isLowerCase()))
            if (shouldSeparateCamel && out.isNotEmpty()) {
                out.append('_')
                previousWasUnderscore = true
            }
            if (c.isLetterOrDigit()) {
                out.append(c.lowercaseChar())
                previousWasUnderscore = false
            } else if (!previousWasUnderscore && out.isNotEmpty()) {
                out.append('_')
                previousWasUnderscore = true
            }
        }
        // E.g. "step-" ends as "step", and "--!" leaves nothing, so it becomes "notify".
        return out.toString().trim('_').ifBlank { "notify" }
    }

    @JvmStatic
    fun eventNames(rawNotifyKey: String, phase: AnimationNotifyPhase): List<String> {
        val normalized = notifyKey(rawNotifyKey)
        // The bare key is added only for POINT; e.g. "FootStep" at POINT gives anim.notify, its
        // phase-suffixed name and anim.notify.foot_step.
        val names = mutableListOf(GENERIC_EVENT, "$GENERIC_EVENT.$normalized.${phase.id}")
        if (phase == AnimationNotifyPhase.POINT) {
            names += "$GENERIC_EVENT.$normalized"
        }
        return names
    }

    @JvmStatic
    fun suggestionNames(rawName: String): List<String> {
        val normalized = notifyKey(rawName)
        // The lookup uses the raw name; an unknown name gets point, begin and end suggestions but
        // no tick.
        return when (AnimationNotifyCatalog.descriptor(rawName)?.kind) {
            AnimationNotifyKind.STATE -> listOf(
                "$GENERIC_EVENT.$normalized.begin",
                "$GENERIC_EVENT.$normalized.tick",
                "$GENERIC_EVENT.$normalized.end",
            )
            AnimationNotifyKind.POINT -> listOf(
                "$GENERIC_EVENT.$normalized",
                "$GENERIC_EVENT.$normalized.point",
            )
            null -> listOf(
                "$GENERIC_EVENT.$normalized",
                "$GENERIC_EVENT.$normalized.point",
                "$GENERIC_EVENT.$normalized.begin",
                "$GENERIC_EVENT.$normalized.end",
            )
        }
    }
}
