/*
 * Tracks at most one pending save request: begin creates a request with a fresh id and replaces
 * any earlier one, so only the newest can later be consumed or cancelled. matching finds the
 * pending request by model, animation name and edit revision, and consume hands it back once and
 * clears it.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex
import java.util.concurrent.atomic.AtomicLong

/**
 * 跟踪当前的编辑器保存请求；只有与最新请求匹配的结果才会被接受。
 */
class AnimationEditorSaveRequestGate(
    private val nextRequestId: () -> Long = { REQUEST_IDS.incrementAndGet() },
) {
    private var current: Request? = null

    data class Request(
        val requestId: Long,
        val modelIndex: ModelIndex,
        val animationName: String,
        val editRevision: Long,
    )

    fun begin(modelIndex: ModelIndex, animationName: String, editRevision: Long): Request {
        return Request(nextRequestId(), modelIndex, animationName, editRevision).also { current = it }
    }

    fun matching(modelIndex: ModelIndex, animationName: String, editRevision: Long): Request? =
        current?.takeIf {
            it.modelIndex == modelIndex && it.animationName == animationName && it.editRevision == editRevision
        }

    fun consume(requestId: Long): Request? {
        // A stale id returns null and leaves the newer request in place.
        val request = current?.takeIf { it.requestId == requestId } ?: return null
        current = null
        return request
    }

    fun cancel(requestId: Long) {
        if (current?.requestId == requestId) current = null
    }

    private companion object {
        val REQUEST_IDS = AtomicLong()
    }
}
