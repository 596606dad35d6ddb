package cn.velvatec.animation_graph

import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorage

/** Writes [text] as [ref] of this pack and commits it, as the workspace's save does. */
internal fun LocalPackStorage.publish(ref: LocalStorageRef, text: String) {
    // check throws at the first failed write or commit, so a test stops at the pack file that went
    // wrong.
    check(writeDraft(ref, text).ok)
    check(commitDraft(ref).ok)
}
