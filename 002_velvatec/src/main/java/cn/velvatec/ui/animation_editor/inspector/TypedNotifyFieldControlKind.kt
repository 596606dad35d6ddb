/*
 * Lists the control kinds a typed notify field can use.
 */
package cn.velvatec.ui.animation_editor
enum class TypedNotifyFieldControlKind {
	TEXT,
	NUMBER,
	BOOLEAN,
	ENUM,
	VEC3,
}
