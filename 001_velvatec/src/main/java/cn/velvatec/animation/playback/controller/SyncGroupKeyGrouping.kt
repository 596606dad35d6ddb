/*
 * Lets Grouping operations such as eachCount bucket instances by sync group name, with null or
 * blank names under the literal key "null".
 */
package cn.velvatec.animation.playback.controller

/** 按同步组名分组；空或空白组名归入 "null"。 */
internal class SyncGroupKeyGrouping(
    private val source: Iterable<AnimationPlaybackInstance>,
) : Grouping<AnimationPlaybackInstance, String> {
    override fun sourceIterator(): Iterator<AnimationPlaybackInstance> = source.iterator()
    override fun keyOf(element: AnimationPlaybackInstance): String =
        element.syncGroupName?.takeIf { it.isNotBlank() } ?: "null"
}
