/*
 * Lays out a notify node's typed fields in the inspector as a vertical stack of labelled controls.
 * startY finds where the stack begins below the built-in node fields. controls walks the
 * descriptor's visible fields and gives each one a label row and a field rect. contentBottom and
 * textFieldBindings both rerun that same pass, so no layout state is kept between calls.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor
import cn.velvatec.tools.common.authoring.AuthoringFieldEditorPlacement
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType

internal object AnimationEditorTypedNotifyFieldLayout {
    fun controls(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
        libraryTemplate: Boolean = false,
    ): List<TypedNotifyFieldControl> {
        // Controls are inset 8 on each side, and the width is kept at least 1 for very narrow
        // panels.
        val left = rect.x + 8
        val width = (rect.width - 16).coerceAtLeast(1)
        var y = startY(rect, node, descriptor, libraryTemplate)
        return visibleFields(descriptor, node).map { schema ->
            val labelY = y
            // The field sits 12 below its label (9 plus a 3 gap), and VEC3 adds 11 more. With
            // labelY 100, a float field starts at 112 and a VEC3 at 123.
            val fieldY = labelY + 9 + 3 + if (schema.type == AuthoringFieldType.VEC3) 11 else 0
            val fieldRect = Rect(left, fieldY, width, 16)
            val bottom = fieldRect.bottom + 8
            // y carries into the next iteration, so each label begins at the previous control's
            // bottom, which already includes an 8 gap.
            y = bottom
            TypedNotifyFieldControl(
                schema = schema,
                kind = controlKind(schema.type),
                labelY = labelY,
                rect = fieldRect,
                componentRects = if (schema.type == AuthoringFieldType.VEC3) vec3Rects(fieldRect) else listOf(fieldRect),
                bottom = bottom,
            )
        }
    }

    /**
     * With no visible fields, the content ends where the typed fields would start.
     */
    fun contentBottom(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
        libraryTemplate: Boolean = false,
    ): Int =
        controls(rect, node, descriptor, libraryTemplate).lastOrNull()?.bottom
            ?: startY(rect, node, descriptor, libraryTemplate)

    /**
     * Yields one binding per text or number field with a null component index, three per VEC3 with
     * indices 0 to 2, and none for boolean or enum controls.
     */
    fun textFieldBindings(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
        libraryTemplate: Boolean = false,
    ): List<TypedNotifyTextFieldBinding> =
        controls(rect, node, descriptor, libraryTemplate).flatMap { control ->
            when (control.kind) {
                TypedNotifyFieldControlKind.TEXT,
                TypedNotifyFieldControlKind.NUMBER,
                -> listOf(TypedNotifyTextFieldBinding(control.schema.name, control.schema.type, null, control.rect))
                TypedNotifyFieldControlKind.VEC3 -> control.componentRects.mapIndexed { index, componentRect ->
                    TypedNotifyTextFieldBinding(control.schema.name, control.schema.type, index, componentRect)
                }
                TypedNotifyFieldControlKind.BOOLEAN,
                TypedNotifyFieldControlKind.ENUM,
                -> emptyList()
            }
        }

    fun startY(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor? = null,
        libraryTemplate: Boolean = false,
    ): Int {
        val nodeFields = AnimationEditorInspectorLayout.nodeFields(rect, node, descriptor, libraryTemplate)
        // Typed fields start below the last built-in inspector field shown for this node.
        val anchorBottom = when {
            // In library templates the anchor is the payload, or the duration for notify states,
            // or else the name, never triggerWeight.
            libraryTemplate -> when {
                node.usesRawPayloadEditor -> nodeFields.payload.bottom
                node.nodeType == AnimationEditorNodeType.NOTIFY_STATE -> nodeFields.durationSeconds.bottom
                else -> nodeFields.name.bottom
            }
            // This is checked before usesRawPayloadEditor, so a sync marker with a raw payload
            // editor still anchors on triggerWeight.
            node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> nodeFields.triggerWeight.bottom
            node.usesRawPayloadEditor -> nodeFields.payload.bottom
            else -> nodeFields.triggerWeight.bottom
        }
        return anchorBottom + 8
    }

    private fun controlKind(type: AuthoringFieldType): TypedNotifyFieldControlKind =
        when (type) {
            AuthoringFieldType.FLOAT,
            AuthoringFieldType.INT,
            -> TypedNotifyFieldControlKind.NUMBER
            AuthoringFieldType.BOOLEAN -> TypedNotifyFieldControlKind.BOOLEAN
            AuthoringFieldType.ENUM -> TypedNotifyFieldControlKind.ENUM
            AuthoringFieldType.VEC3 -> TypedNotifyFieldControlKind.VEC3
            AuthoringFieldType.STRING,
            AuthoringFieldType.GAMEPLAY_TAG,
            AuthoringFieldType.BONE,
            AuthoringFieldType.SOCKET,
            AuthoringFieldType.JSON,
            -> TypedNotifyFieldControlKind.TEXT
        }

    private fun visibleFields(
        descriptor: AnimationNotifyDescriptor,
        node: AnimationEditorNotifyNode,
    ): List<AuthoringFieldSchema> {
        // Node values override the descriptor defaults, so visibility rules see a value for every
        // defaulted field even when the node has not set it.
        val values = descriptor.defaultFields().also { it.putAll(node.typedFields) }
        return descriptor.fields.filter { field ->
            field.editorPlacement == AuthoringFieldEditorPlacement.STANDARD && field.isVisible(values)
        }
    }

    private fun vec3Rects(rect: Rect): List<Rect> {
        val gap = 6
        // Two 6-wide gaps are subtracted before dividing. With a width of 100, each part is 29
        // wide and starts at offsets 0, 35 and 70.
        val componentWidth = ((rect.width - gap * 2) / 3).coerceAtLeast(1)
        return (0 until 3).map { index ->
            val x = rect.x + index * (componentWidth + gap)
            // The third part runs to rect.right instead of using componentWidth.
            val width = if (index == 2) rect.right - x else componentWidth
            Rect(x, rect.y, width.coerceAtLeast(1), rect.height)
        }
    }
}
