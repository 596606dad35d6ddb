/*
 * The value kinds an authoring field can declare in its schema type.
 */
package cn.velvatec.tools.common.authoring

enum class AuthoringFieldType {
    STRING,
    FLOAT,
    INT,
    BOOLEAN,
    ENUM,
    GAMEPLAY_TAG,
    BONE,
    SOCKET,
    VEC3,
    JSON
}
