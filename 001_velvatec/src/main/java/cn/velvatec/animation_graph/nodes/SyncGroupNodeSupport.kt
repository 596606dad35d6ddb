/*
 * Converts a node's configured sync settings into an effective group binding and applies it to a
 * playback instance. The resolve function yields either a binding or null. The refresh function
 * then writes the binding onto the instance's sync fields and keeps the animation controller's
 * external registration in step with them. Each change is traced before it is applied.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Returns null when the method is DO_NOT_SYNC or when the group name is missing or blank. Both
 * SYNC_GROUP and GRAPH produce the same binding.
 */
internal fun resolveEffectiveSyncGroupBinding(
    configuredGroupName: String?,
    configuredMethod: AnimationPlaybackInstance.SyncMethod,
    configuredRole: AnimationPlaybackInstance.SyncRole,
    configuredOverridePositionAsLeader: Boolean,
    context: GraphContext,
): EffectiveSyncGroupBinding? {
    // A name of "  locomotion " becomes "locomotion". A name of "   " becomes null, so no binding
    // is produced.
    val resolvedGroupName = configuredGroupName
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    return when (configuredMethod) {
        AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC -> null
        AnimationPlaybackInstance.SyncMethod.SYNC_GROUP,
        AnimationPlaybackInstance.SyncMethod.GRAPH -> resolvedGroupName?.let {
            EffectiveSyncGroupBinding(
                groupName = it,
                role = configuredRole,
                overridePositionWhenJoiningAsLeader = configuredOverridePositionAsLeader,
            )
        }
    }
}

/**
 * A null binding resets every sync field to its unsynced default. A non-null binding always sets
 * the method to SYNC_GROUP and registers the instance again, even if it was already registered
 * with the same group.
 */
internal fun refreshEffectiveSyncGroupBinding(
    context: GraphContext,
    instance: AnimationPlaybackInstance,
    binding: EffectiveSyncGroupBinding?,
) {
    // The instance counts as registered only with the SYNC_GROUP method and a non-blank group
    // name. This flag decides whether the controller is unregistered on clear and whether the
    // trace says "update" or "bind".
    val wasRegistered = instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
        !instance.syncGroupName.isNullOrBlank()
    val previousGroup = instance.syncGroupName
    val previousMethod = instance.syncMethod
    when {
        binding == null -> {
            // An instance that is already DO_NOT_SYNC and unregistered is traced only if it still
            // carries a group name. Any other prior state, such as GRAPH with no name, is always
            // traced as a clear.
            if (!wasRegistered && previousMethod == AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC) {
                if (!previousGroup.isNullOrBlank()) {
                    context.animController.traceExternalSyncGroupBindingChange(
                        instance = instance,
                        action = "clear",
                        previousGroup = previousGroup,
                        nextGroup = null,
                        previousMethod = previousMethod,
                        nextMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC,
                    )
                }
            } else {
                context.animController.traceExternalSyncGroupBindingChange(
                    instance = instance,
                    action = "clear",
                    previousGroup = previousGroup,
                    nextGroup = null,
                    previousMethod = previousMethod,
                    nextMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC,
                )
            }
            instance.syncGroupName = null
            instance.syncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
            instance.syncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
            instance.overridePositionWhenJoiningSyncGroupAsLeader = false
            // The fields are reset before this call. The unregister step uses the registration
            // state captured at entry, not the current fields.
            if (wasRegistered) {
                context.animController.unregisterExternalSyncGroupInstance(instance)
            }
        }
        else -> {
            context.animController.traceExternalSyncGroupBindingChange(
                instance = instance,
                action = if (wasRegistered) "update" else "bind",
                previousGroup = previousGroup,
                nextGroup = binding.groupName,
                previousMethod = previousMethod,
                nextMethod = AnimationPlaybackInstance.SyncMethod.SYNC_GROUP,
            )
            instance.syncGroupName = binding.groupName
            instance.syncMethod = AnimationPlaybackInstance.SyncMethod.SYNC_GROUP
            instance.syncRole = binding.role
            instance.overridePositionWhenJoiningSyncGroupAsLeader = binding.overridePositionWhenJoiningAsLeader
            context.animController.registerExternalSyncGroupInstance(instance)
        }
    }
}
