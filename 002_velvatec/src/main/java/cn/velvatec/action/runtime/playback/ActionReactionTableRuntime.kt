/*
 * Picks an animation for each segment of an action asset that uses a reaction table, then writes
 * those picks back into a copy of the asset. `resolve` matches the given fields against each
 * segment's table and returns a map from segment id to animation name. That map is meant for
 * `applyResolved`, which checks it against the asset and swaps each table reference for the chosen
 * animation. Both calls report any failure as a failed `Result` carrying a short reason string.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.sheet.reaction.CombatReactionTableMatcher
import java.util.UUID

object ActionReactionTableRuntime {
    /**
     * Both functions enforce this cap on the number of resolved segments.
     */
    const val MAX_RESOLVED_SEGMENTS = 256
    /**
     * Limit on an animation name's length after trimming.
     */
    const val MAX_RESOLVED_ANIMATION_LENGTH = 256

    fun resolve(
        asset: ActionAsset,
        fields: Map<String, Any?>,
        loadTable: (String) -> Result<CombatReactionTableAsset?>,
    ): Result<Map<UUID, String>> = runCatching {
        val tables = mutableMapOf<String, CombatReactionTableAsset>()
        val segments = asset.segments.filter(ActionAnimationSegment::usesReactionTable)
        // The count is checked before any table is loaded, so an oversized asset fails without
        // calling `loadTable`.
        require(segments.size <= MAX_RESOLVED_SEGMENTS) { "resolved_segments_too_many" }
        buildMap {
            segments.forEach { segment ->
                val tableId = segment.reactionTableId?.trim().orEmpty()
                // Each trimmed id is loaded at most once per call, so segments sharing a table
                // reuse it; a failed load throws out of `getOrPut`, so nothing is cached.
                val table = tables.getOrPut(tableId) {
                    val loaded = loadTable(tableId)
                    // A failed load is rethrown with the original error as its cause, while a
                    // successful load that returns null is reported as a missing table.
                    loaded.exceptionOrNull()?.let { throw IllegalArgumentException("reaction_table_load_failed", it) }
                    loaded.getOrNull() ?: throw IllegalArgumentException("reaction_table_missing")
                }
                val output = CombatReactionTableMatcher.match(table, fields)?.output
                // A missing match, missing output, or a name that is blank after trimming all fail
                // as `reaction_table_no_match`.
                val animation = output?.animationId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException("reaction_table_no_match")
                require(animation.length <= MAX_RESOLVED_ANIMATION_LENGTH) { "resolved_animation_too_long" }
                // Keyed by segment id, so two segments with the same id keep only the later
                // animation.
                put(segment.id, animation)
            }
        }
    }

    fun applyResolved(
        asset: ActionAsset,
        resolvedAnimations: Map<UUID, String>,
    ): Result<ActionAsset> = runCatching {
        require(resolvedAnimations.size <= MAX_RESOLVED_SEGMENTS) { "resolved_segments_too_many" }
        val dynamicSegmentIds = asset.segments
            .filter(ActionAnimationSegment::usesReactionTable)
            .mapTo(LinkedHashSet(), ActionAnimationSegment::id)
        // Every key must name a segment that uses a reaction table; segments with no entry are
        // caught later as unresolved.
        require(resolvedAnimations.keys.all(dynamicSegmentIds::contains)) { "reaction_segment_override_invalid" }
        asset.copy(segments = asset.segments.map { segment ->
            if (!segment.usesReactionTable) {
                segment
            } else {
                val animation = resolvedAnimations[segment.id]?.trim()?.takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException("reaction_segment_unresolved")
                require(animation.length <= MAX_RESOLVED_ANIMATION_LENGTH) { "resolved_animation_too_long" }
                // Each table-driven segment is rewritten to store the animation name and drop its
                // table id; other segments pass through unchanged.
                segment.copy(reactionTableId = null, animationName = animation)
            }
        })
    }
}
