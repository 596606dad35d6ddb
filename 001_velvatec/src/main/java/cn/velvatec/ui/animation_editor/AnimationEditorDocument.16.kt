package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.playback.notify.AnimationNotifyCatalog
import cn.velvatec.animation.playback.notify.AnimationNotifyKind
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyData
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import com.mojang.serialization.JsonOps

class AnimationEditorDocument private constructor(
    private val animationSet: AnimationClipSet,
    private var currentAnimationName: String,
    private var currentAnimation: AnimationClip,
    private var nodes: MutableList<AnimationEditorNotifyNode>,
    private var dirty: Boolean,
    private val declaredNotifyNames: LinkedHashSet<ManagedNotifyName>,
    private val preservedTimelineScripts: LinkedHashMap<Float, List<String>>
) {
    /**
     * The baseline is taken once construction is complete, so the loaded state counts as clean
     * until markSaved replaces it.
     */
    private var undoBaseline: EditorSnapshot? = captureSnapshot()

    fun buildEditedAnimation(): AnimationClip {
        // The map keeps insertion order, so the first time a key is seen fixes its place in the
        // written notify list.
        val managedTimeline = linkedMapOf<Float, MutableList<String>>()
        // Preserved scripts go in first, sorted by time, so unmanaged entries come before any
        // managed entry at the same time.
        preservedTimelineScripts.entries
            .sortedBy { it.key }
            .forEach { (time, scripts) ->
                managedTimeline.getOrPut(time) { mutableListOf() }.addAll(scripts)
            }

        // Notify name declarations are emitted at time 0 in a fixed order (namespace, with null
        // treated as "minecraft", then path), so the output does not depend on set insertion
        // order.
        declaredNotifyNames
            .sortedWith(compareBy<ManagedNotifyName>({ it.namespace ?: "minecraft" }, { it.path }))
            .forEach { item ->
                managedTimeline.getOrPut(0f) { mutableListOf() }.add(encodeManagedNotifyName(item))
            }

        // Sync markers are kept out of the notify timeline and written separately as clamped,
        // sorted markers.
        nodes.asSequence()
            .filter { it.nodeType != AnimationEditorNodeType.SYNC_MARKER }
            .sortedBy { it.startTime }
            .forEach { node ->
                if (node.isTypedNotify()) {
                    // Typed notifies are always stored under time 0 whatever their start time,
                    // because the encoded script carries its own start time and duration.
                    managedTimeline.getOrPut(0f) { mutableListOf() }
                        .add(TypedAnimationNotifyScriptCodec.encode(node.toTypedNotifyData()))
                } else {
                    when (node.nodeType) {
                        AnimationEditorNodeType.NOTIFY_STATE -> {
                            managedTimeline.getOrPut(node.startTime) { mutableListOf() }
                                .add(encodeNotifyStateBegin(node))
                            // A state writes two entries: its begin at the start time and its end
                            // at the clamped end time, so both must be decoded as a pair.
                            managedTimeline.getOrPut(clampTime(node.endTime)) { mutableListOf() }
                                .add(encodeNotifyStateEnd(node))
                        }

                        AnimationEditorNodeType.NOTIFY -> {
                            managedTimeline.getOrPut(node.startTime) { mutableListOf() }
                                .add(encodeNotify(node))
                        }

                        AnimationEditorNodeType.SYNC_MARKER -> Unit
                    }
                }
            }

        return currentAnimation.copy(
            notifies = linkedMapOf<Float, List<String>>().apply {
                managedTimeline.forEach { (time, scripts) ->
                    put(time, scripts.toList())
                }
            },
            syncMarkers = nodes.asSequence()
                .filter { it.nodeType == AnimationEditorNodeType.SYNC_MARKER }
                .map { AnimationSyncMarker(it.name, clampTime(it.startTime)) }
                .sorted()
                .toList()
        )
    }

    fun encodeEditedAnimationJson(): String {
        // getOrThrow throws if the clip fails to encode instead of returning partial JSON.
        return AnimationClip.CODEC.encodeStart(JsonOps.INSTANCE, buildEditedAnimation())
            .getOrThrow()
            .toString()
    }

    fun payloadEditorText(node: AnimationEditorNotifyNode): String =
        if (node.isTypedNotify()) {
            TypedAnimationNotifyScriptCodec.fieldsToEditorText(node.typedNotifyType, node.typedFields)
        } else {
            node.payloadClass
        }

    fun publishRuntimeSnapshot(markClean: Boolean) {
        val runtimeAnimation = buildEditedAnimation()
        // The rebuilt clip is pushed into the shared set first, then nodes are reloaded from it,
        // so editor nodes match what playback now uses.
        animationSet.putAllAnimations(mapOf(currentAnimationName to runtimeAnimation))
        currentAnimation = runtimeAnimation
        reloadCurrentNodes()
        // Passing false publishes for preview but keeps the dirty flag and the undo baseline
        // unchanged.
        if (markClean) {
            markSaved()
        }
    }

    fun applyRuntimeSnapshot() {
        publishRuntimeSnapshot(markClean = true)
    }

    fun markExternalDraftDirty() {
        markDirty()
    }

    fun markSaved() {
        undoBaseline = captureSnapshot()
        dirty = false
    }

    private fun AnimationEditorNotifyNode.toTypedNotifyData(): TypedAnimationNotifyData {
        val descriptor = AnimationEditorNotifyCatalog.descriptor(typedNotifyType)
        // Point notifies get a one-frame duration (30 fps)
        val duration = if (descriptor?.kind == AnimationNotifyKind.STATE) this.duration else 0.033333335f
        return TypedAnimationNotifyData(
            type = typedNotifyType,
            notifyName = name.ifBlank { typedNotifyNodeName(typedNotifyType, typedFields) },
            guid = guid,
            trackIndex = trackIndex.coerceAtLeast(0),
            startTime = startTime,
            duration = duration,
            fields = typedFields,
            customPayload = customPayload,
            branching = branching
        )
    }

    private fun TypedAnimationNotifyData.toEditorNode(sourceKey: String): AnimationEditorNotifyNode {
        // Data with no descriptor falls back to the "LegacyScript" descriptor; the !! throws if
        // the catalog lacks it.
        val descriptor = this.descriptor ?: AnimationNotifyCatalog.descriptor("LegacyScript")!!
        val nodeType = when (descriptor.kind) {
            AnimationNotifyKind.POINT -> AnimationEditorNodeType.NOTIFY
            AnimationNotifyKind.STATE -> AnimationEditorNodeType.NOTIFY_STATE
        }
        // Fields are normalized before naming and text display, so defaults appear the same way in
        // both.
        val normalizedFields = descriptor.normalizeFields(fields)
        return AnimationEditorNotifyNode(
            guid = guid,
            name = notifyName.ifBlank { typedNotifyNodeName(descriptor.type, normalizedFields) },
            nodeType = nodeType,
            trackIndex = trackIndex.coerceAtLeast(0),
            startTime = startTime,
            duration = if (nodeType == AnimationEditorNodeType.NOTIFY_STATE) duration else 0.033333335f,
            payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(descriptor.type, normalizedFields),
            typedNotifyType = descriptor.type,
            typedFields = normalizedFields,
            customPayload = customPayload,
            branching = branching,
            sourceScript = sourceKey
        )
    }

    /**
     * MotionWarp always carries a suffix, using "rotation" when mode is missing or blank; IkLock
     * and Footstep fall back to the bare type name.
     */
    private fun typedNotifyNodeName(type: String, fields: Map<String, Any?>): String {
        return when (type) {
            "IkLock" -> fields["boneName"]?.toString()?.takeIf { it.isNotBlank() }?.let { "$type:$it" } ?: type
            "Footstep" -> fields["foot"]?.toString()?.takeIf { it.isNotBlank() }?.let { "$type:$it" } ?: type
            "MotionWarp" -> "$type:${fields["mode"]?.toString()?.takeIf { it.isNotBlank() } ?: "rotation"}"
            else -> type
        }
    }

}
