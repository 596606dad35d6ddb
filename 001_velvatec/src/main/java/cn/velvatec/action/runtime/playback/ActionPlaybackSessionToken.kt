/*
 * Builds and compares playback request identities. A token is either a caller-supplied string or
 * an authoritative one with the "server:" prefix, built from the clock session id and request
 * sequence. A request key prefers the trimmed token and falls back to the sequence.
 */
package cn.velvatec.action.runtime.playback

/**
 * Server-authoritative playback tokens combine the clock session id and the
 * request sequence; both must be positive.
 */
fun authoritativeActionPlaybackToken(clockSessionId: Long, requestSequence: Long): String? {
    if (clockSessionId <= 0L || requestSequence <= 0L) return null
    return "server:" +
        clockSessionId +
        ":" +
        requestSequence
}

fun isAuthoritativeActionPlaybackToken(token: String): Boolean =
    token.trim().startsWith("server:")

fun actionPlaybackTokenForNewSession(
    existingToken: String,
    serverSide: Boolean,
    clockSessionId: Long,
    requestSequence: Long
): String? {
    val normalizedExistingToken = existingToken.trim()
    // A non-authoritative existing token is kept; a blank or authoritative one is replaced, on the
    // server side only. Example: "server:3:4" with serverSide, clock 5 and sequence 6 gives
    // "server:5:6".
    if (normalizedExistingToken.isNotEmpty() && !isAuthoritativeActionPlaybackToken(normalizedExistingToken)) {
        return normalizedExistingToken
    }
    if (!serverSide) return null
    return authoritativeActionPlaybackToken(clockSessionId, requestSequence)
}

fun actionPlaybackRequestKey(requestSequence: Long, requestToken: String): String {
    val normalizedToken = requestToken.trim()
    return if (normalizedToken.isNotEmpty()) {
        "token:$normalizedToken"
    } else {
        "sequence:$requestSequence"
    }
}

/**
 * With tokens present, sequences are ignored; sequences decide only when both tokens are blank.
 */
fun sameActionPlaybackRequest(
    firstSequence: Long,
    firstToken: String,
    secondSequence: Long,
    secondToken: String
): Boolean =
    actionPlaybackRequestKey(firstSequence, firstToken) ==
        actionPlaybackRequestKey(secondSequence, secondToken)
