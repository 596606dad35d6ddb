/*
 * The two editor placements a field can have; schemas default to STANDARD.
 */
package cn.velvatec.tools.common.authoring

enum class AuthoringFieldEditorPlacement {
    STANDARD,
    DEDICATED
}
