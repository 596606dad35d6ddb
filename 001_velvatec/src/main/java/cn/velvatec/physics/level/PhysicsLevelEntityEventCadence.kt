package cn.velvatec.physics.level

/**
 * System property that forces entity events onto every substep, regardless of consumers.
 */
internal const val PHYSICS_ENTITY_EVENT_ALL_SUBSTEPS_PROPERTY =
    "dbe.physics_entity_event_all_substeps"

/**
 * Entity events are needed on every substep when an external registration,
 * the IK snapshot or the rig pass asks for them.
 */
internal fun requiresAllSubstepPhysicsEntityEvents(
    externalRegistrationRequestsAllSubsteps: Boolean,
    ikSnapshotEnabled: Boolean,
    rigPassEnabled: Boolean,
): Boolean =
    externalRegistrationRequestsAllSubsteps || ikSnapshotEnabled || rigPassEnabled

/**
 * Dispatch callbacks on every substep only when a consumer needs them.
 * Otherwise only the first substep of a physics step is eligible.
 */
internal fun shouldDispatchPhysicsEntityTickEvent(
    substepIndex: Int,
    substepCount: Int,
    allSubsteps: Boolean,
    requiresHighFrequency: Boolean,
): Boolean {
    // Zero substeps would leave no valid index, so both bounds are checked up front.
    require(substepCount > 0) { "substepCount must be positive" }
    require(substepIndex in 0 until substepCount) { "substepIndex must be within the current physics step" }
    // With 4 substeps and neither flag set, only index 0 dispatches, giving one event per step
    // instead of four.
    return allSubsteps || requiresHighFrequency || substepIndex == 0
}
