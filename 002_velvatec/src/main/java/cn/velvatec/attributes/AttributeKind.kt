/*
 * Separates plain numeric attributes from resources, which validation restricts further.
 */
package cn.velvatec.attributes

enum class AttributeKind {
    /** 普通数值属性。 */
    ATTRIBUTE,

    /** 资源类数值，例如当前生命值。 */
    RESOURCE
}
