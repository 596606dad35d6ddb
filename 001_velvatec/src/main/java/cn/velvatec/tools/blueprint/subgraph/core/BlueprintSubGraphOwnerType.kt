package cn.velvatec.tools.blueprint.subgraph.core

/** What kind of element owns a sub graph, named by a stable id string. */
data class BlueprintSubGraphOwnerType(val id: String) {
    companion object {
        /**
         * Equality is by id, so BlueprintSubGraphOwnerType("state") equals STATE.
         */
        val STATE = BlueprintSubGraphOwnerType("state")
        val TRANSITION = BlueprintSubGraphOwnerType("transition")
    }
}
