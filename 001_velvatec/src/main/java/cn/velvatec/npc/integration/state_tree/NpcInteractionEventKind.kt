/*
 * The two interaction kinds; a stored kind and a new, differing kind count as a pair.
 */
package cn.velvatec.npc.integration.state_tree

enum class NpcInteractionEventKind {
    ENTITY,
    ENTITY_SPECIFIC
}
