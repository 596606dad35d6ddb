/*
 * Keeps at most one rotation request per owner and type, giving each submission an id and a
 * sequence number that wraps to 1 after Long.MAX_VALUE. submit validates the spec, wraps every
 * target yaw and stores the request under its slot, replacing any earlier request for that slot.
 * activeRequests and snapshot return requests ordered by sequence. Completion and supersession
 * find requests through axis keys that must match both id and sequence, so keys taken from a
 * replaced submission no longer match. Both removal paths gather their changes first and apply
 * them after iterating the map.
 */
package cn.velvatec.npc.ai.rotation

class RotationRequestLayer {
    private data class RequestSlot(
        val owner: String,
        val type: RotationRequestType,
    )

    /**
     * A later submission for the same owner and type overwrites the earlier entry for that slot.
     */
    private val requests = LinkedHashMap<RequestSlot, RotationRequest>()
    private var nextRequestId = 1L
    private var nextSequence = 1L

    fun submit(spec: RotationRequestSpec, gameTime: Long): RotationRequest {
        validate(spec)
        val slot = RequestSlot(spec.owner, spec.type)
        val existing = requests[slot]
        // A continuous request replacing its own slot keeps the previous id.
        val id = if (spec.type == RotationRequestType.CONTINUOUS && existing != null) {
            existing.id
        } else {
            takeRequestId()
        }
        // The sequence is always fresh, so even a continuous replacement that keeps its id differs
        // from its predecessor by sequence.
        val sequence = takeSequence()
        // Only the target yaw is wrapped; every other field is copied as given.
        val axes = spec.axes.mapValues { (_, request) -> normalizedTarget(request) }
        val request = RotationRequest(
            id = id,
            sequence = sequence,
            owner = spec.owner,
            type = spec.type,
            submittedTick = gameTime,
            axes = axes,
            expiresTick = spec.expiresTick,
        )
        requests[slot] = request
        return request
    }

    /**
     * Expired requests are hidden here but stay stored until pruneExpired runs.
     */
    fun activeRequests(gameTime: Long): List<RotationRequest> {
        return requests.values
            .asSequence()
            .filterNot { it.isExpiredAt(gameTime) }
            .sortedBy(RotationRequest::sequence)
            .toList()
    }

    /**
     * Unlike activeRequests, this includes expired requests.
     */
    fun snapshot(): List<RotationRequest> = requests.values.sortedBy(RotationRequest::sequence)

    fun pruneExpired(gameTime: Long) {
        requests.entries.removeIf { (_, request) -> request.isExpiredAt(gameTime) }
    }

    fun remove(requestId: Long): Boolean {
        // A linear scan by id alone; a continuous replacement keeps its id, so this removes
        // whatever request currently occupies that slot.
        val entry = requests.entries.firstOrNull { (_, request) -> request.id == requestId }
            ?: return false
        requests.remove(entry.key)
        return true
    }

    fun remove(owner: String, type: RotationRequestType): Int {
        // Slots are unique map keys, so the count is at most 1.
        var removed = 0
        requests.entries.removeIf { (slot, _) ->
            val match = slot.owner == owner && slot.type == type
            if (match) removed++
            match
        }
        return removed
    }

    /**
     * Once every axis contributed by a one-shot request has completed,
     * the request leaves the layer.
     */
    fun complete(completedAxes: Set<RotationRequestAxisKey>) {
        removeCompletedOneShots(completedAxes)
    }

    /**
     * Removes superseded axes from their requests without marking them completed.
     * Requests left without any axis are dropped.
     */
    fun discardSuperseded(supersededAxes: Set<RotationRequestAxisKey>) {
        removeAxes(supersededAxes)
    }

    private fun removeCompletedOneShots(completedAxes: Set<RotationRequestAxisKey>) {
        if (completedAxes.isEmpty()) return
        val replacements = mutableListOf<Pair<RequestSlot, RotationRequest?>>()
        for ((slot, request) in requests) {
            if (request.type != RotationRequestType.ONE_SHOT) continue
            val completed = completedAxes
                .filter { it.requestId == request.id && it.requestSequence == request.sequence }
                .map(RotationRequestAxisKey::axis)
                .toSet()
            // The request leaves only when all of its axes are completed; for axes {A, B} with
            // only A completed, it stays unchanged.
            if (completed.isEmpty() || !request.axes.keys.all(completed::contains)) continue
            replacements.add(slot to null)
        }
        // Changes are applied after the loop because the map cannot be modified while it is being
        // iterated.
        for ((slot, replacement) in replacements) {
            if (replacement == null) requests.remove(slot) else requests[slot] = replacement
        }
    }

    private fun removeAxes(axisKeys: Set<RotationRequestAxisKey>) {
        if (axisKeys.isEmpty()) return
        val replacements = mutableListOf<Pair<RequestSlot, RotationRequest?>>()
        // Unlike completion, this applies to requests of either type.
        for ((slot, request) in requests) {
            val removed = axisKeys
                .filter { it.requestId == request.id && it.requestSequence == request.sequence }
                .map(RotationRequestAxisKey::axis)
                .toSet()
            if (removed.isEmpty()) continue
            // Axes {A, B} minus {A} leaves a copy holding only B; minus {A, B} leaves nothing, so
            // the slot is removed.
            val remaining = request.axes - removed
            replacements.add(slot to remaining.takeIf { it.isNotEmpty() }?.let { request.copy(axes = it) })
        }
        for ((slot, replacement) in replacements) {
            if (replacement == null) requests.remove(slot) else requests[slot] = replacement
        }
    }

    fun clear() {
        requests.clear()
    }

    private fun validate(spec: RotationRequestSpec) {
        require(spec.owner.isNotBlank()) { "Rotation request owner must not be blank" }
        require(spec.axes.isNotEmpty()) { "Rotation request must write at least one axis" }
        for (request in spec.axes.values) {
            // Non-finite values such as NaN or infinity are rejected here, before wrapping is
            // applied.
            require(request.targetYaw.isFinite()) { "Rotation target must be finite" }
            when (request) {
                is RotationAxisRequest.OneShot -> require(request.durationTicks >= 0) {
                    "One-shot duration must not be negative"
                }
                is RotationAxisRequest.Continuous -> require(request.speedDegreesPerTick.isFinite() && request.speedDegreesPerTick >= 0.0f) {
                    "Continuous speed must be finite and non-negative"
                }
            }
        }
    }

    private fun takeRequestId(): Long {
        val value = nextRequestId
        // The counter restarts at 1, never 0, after reaching Long.MAX_VALUE.
        nextRequestId = if (value == Long.MAX_VALUE) 1L else value + 1L
        return value
    }

    private fun takeSequence(): Long {
        val value = nextSequence
        nextSequence = if (value == Long.MAX_VALUE) 1L else value + 1L
        return value
    }

    private fun normalizedTarget(request: RotationAxisRequest): RotationAxisRequest = when (request) {
        is RotationAxisRequest.OneShot -> request.copy(targetYaw = RotationAngles.wrap(request.targetYaw))
        is RotationAxisRequest.Continuous -> request.copy(targetYaw = RotationAngles.wrap(request.targetYaw))
    }
}
