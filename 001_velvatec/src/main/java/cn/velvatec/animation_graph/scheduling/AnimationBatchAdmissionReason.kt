package cn.velvatec.animation_graph.scheduling

/** Why an entity's animation may or may not run in the cross-entity parallel batch this step. */
enum class AnimationBatchAdmissionReason {
    ELIGIBLE,
    BATCH_DISABLED,
    DIRECT_DISPATCH_DISABLED,
    ALL_SUBSTEPS_REQUIRED,
    NOT_ENTITY,
    PLAYER,
    WRONG_MODE,
    GRAPH_CONTROLLER_MISSING,
    GRAPH_UNAVAILABLE,
    GRAPH_SWITCH_WARMUP,
    IK_SNAPSHOT,
    RIG_PASS,
    TELEPORT_RESET,
    ADAPTIVE_CADENCE,
    DEBUG_HOOK,
    PREDICT_IK_TAKEOVER,
    UPDATE_COMMAND,
    WORLD_QUERY_REQUIRES_SERIAL,
    QUERY_SERIAL_ONLY,
    QUERY_SNAPSHOT_NOT_READY
}

/**
 * The first reason that keeps an entity out of the parallel batch, in the order the gates are
 * checked; [controllerReason] (the controller's own verdict) counts last.
 */
internal fun classifyAnimationBatchAdmission(
    batchEnabled: Boolean,
    directAnimationEnabled: Boolean,
    isAnimatable: Boolean,
    isPlayer: Boolean,
    requiresAllSubsteps: Boolean,
    controllerReason: AnimationBatchAdmissionReason
): AnimationBatchAdmissionReason = when {
    // The order is the priority: a player with batching off counts as BATCH_DISABLED, not PLAYER.
    // The controller's own reason is used only when every gate here passes.
    !batchEnabled -> AnimationBatchAdmissionReason.BATCH_DISABLED
    !directAnimationEnabled -> AnimationBatchAdmissionReason.DIRECT_DISPATCH_DISABLED
    !isAnimatable -> AnimationBatchAdmissionReason.NOT_ENTITY
    isPlayer -> AnimationBatchAdmissionReason.PLAYER
    requiresAllSubsteps -> AnimationBatchAdmissionReason.ALL_SUBSTEPS_REQUIRED
    else -> controllerReason
}
