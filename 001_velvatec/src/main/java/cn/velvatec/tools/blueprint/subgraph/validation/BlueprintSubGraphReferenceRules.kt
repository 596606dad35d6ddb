/*
 * Checks subgraph references by owner and id: one test compares a possibly null reference with an
 * owner type, owner id and subgraph id, the other passes both ids to
 * BlueprintSubGraphNameRules.isSafeId; every string is trimmed first.
 */
package cn.velvatec.tools.blueprint.subgraph.validation

import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphReference
import cn.velvatec.tools.blueprint.subgraph.storage.BlueprintSubGraphNameRules

object BlueprintSubGraphReferenceRules {
    @JvmStatic
    fun matchesOwnerAndId(
        reference: BlueprintSubGraphReference?,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        subGraphId: String
    ): Boolean {
        if (reference == null) {
            return false
        }
        // Owner types are compared by their trimmed id strings rather than as objects, so " a "
        // matches "a".
        return reference.subGraphId.trim() == subGraphId.trim()
            && reference.owner.ownerType.id.trim() == ownerType.id.trim()
            && reference.owner.ownerId.trim() == ownerId.trim()
    }

    @JvmStatic
    fun hasSafeOwnerAndId(
        ownerId: String,
        subGraphId: String
    ): Boolean {
        return BlueprintSubGraphNameRules.isSafeId(ownerId.trim())
            && BlueprintSubGraphNameRules.isSafeId(subGraphId.trim())
    }
}
