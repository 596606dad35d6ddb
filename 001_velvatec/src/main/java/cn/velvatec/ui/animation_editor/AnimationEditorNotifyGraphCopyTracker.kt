/*
 * Tracks, per editor document, the notify-graph copies still waiting for confirmation, keyed by
 * target ref. Callers register copies, read them back with pending or find, and drop them one at a
 * time with complete or by action with clear. Both complete and clear remove a document's bucket
 * once it is empty, so an empty map never stays behind.
 */
package cn.velvatec.ui.animation_editor

import java.util.WeakHashMap

/**
 * 生命期 key 为文档对象（弱引用），按 targetRef 记录待确认的副本。
 */
internal object AnimationEditorNotifyGraphCopyTracker {

    /**
     * Weak keys let a document that nothing else references drop out together with its pending
     * copies.
     */
    private val pending =
        WeakHashMap<AnimationEditorDocument, LinkedHashMap<String, AnimationEditorNotifyGraphCopy>>()

    fun register(document: AnimationEditorDocument, copy: AnimationEditorNotifyGraphCopy) {
        // Registering an existing ref replaces the copy but keeps its original insertion position.
        pending.getOrPut(document) { LinkedHashMap() }[copy.targetRef] = copy
    }

    fun pending(document: AnimationEditorDocument): List<AnimationEditorNotifyGraphCopy> =
        pending[document]?.values?.toList().orEmpty()

    fun find(
        document: AnimationEditorDocument,
        actionId: String,
        targetRef: String,
    ): AnimationEditorNotifyGraphCopy? =
        pending[document]?.get(targetRef)?.takeIf { it.actionId == actionId }

    fun complete(document: AnimationEditorDocument, targetRef: String) {
        val bucket = pending[document] ?: return
        bucket.remove(targetRef)
        if (bucket.isEmpty()) pending.remove(document)
    }

    fun clear(document: AnimationEditorDocument, actionId: String) {
        val bucket = pending[document] ?: return
        bucket.entries.removeIf { it.value.actionId == actionId }
        if (bucket.isEmpty()) pending.remove(document)
    }
}

/**
 * The pending copies of this action whose target graph is still referenced by a node, in the
 * order they were registered.
 */
internal fun existingNotifyGraphCopies(
    pending: List<AnimationEditorNotifyGraphCopy>,
    actionId: String,
    targetRefs: Set<String>,
): List<AnimationEditorNotifyGraphCopy> =
    pending.filter { it.actionId == actionId && it.targetRef in targetRefs }
