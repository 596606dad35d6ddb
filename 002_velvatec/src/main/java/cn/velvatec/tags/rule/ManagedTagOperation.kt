/*
 * Node kinds for ManagedTagRule; validate checks the shape each kind requires.
 */
package cn.velvatec.tags.rule

/** 托管标签规则节点类型。 */
enum class ManagedTagOperation {
    ALL,
    ANY,
    NOT,
    CONDITION,
    TAG,
    SLOT,
    ITEM,
}
