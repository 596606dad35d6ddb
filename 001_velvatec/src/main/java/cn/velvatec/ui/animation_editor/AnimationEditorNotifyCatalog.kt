/*
 * Merges notify descriptors from three sources: action window types from the standard registry,
 * two action markers defined here, and the shared legacy catalog. The action maps are rebuilt on
 * every call, so results follow the registry at call time. Lookups try action windows, then
 * markers, then the legacy catalog, while the creation lists keep action and legacy entries apart.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.animation.playback.notify.AnimationNotifyCatalog
import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor
import cn.velvatec.animation.playback.notify.AnimationNotifyKind
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType

object AnimationEditorNotifyCatalog {
    /**
     * Each registry definition becomes a STATE descriptor in the "Action" category, keyed by its
     * id; if an id repeats, associate keeps the last definition.
     */
    private fun actionDescriptors(): Map<String, AnimationNotifyDescriptor> {
        return ActionWindowTypeRegistry.standard().definitions().associate { definition ->
            definition.id to AnimationNotifyDescriptor(
                type = definition.id,
                kind = AnimationNotifyKind.STATE,
                fields = definition.fields,
                displayName = definition.displayName,
                category = "Action",
                description = definition.description,
                iconKey = definition.iconId,
                emitsAnimationEndEvent = definition.id == "dbe:blade_trail_window" ||
                    definition.id == "dbe:particle_effect_window",
                animationEndFieldAliases = if (definition.id == "dbe:blade_trail_window") {
                    mapOf(
                        "planeLength" to listOf("length"),
                        "planeBandWidth" to listOf("width")
                    )
                } else {
                    emptyMap()
                }
            )
        }
    }

    private fun actionMarkerDescriptors(): Map<String, AnimationNotifyDescriptor> {
        // Reuses the legacy Footstep descriptor under the dbe: type; if the catalog has no
        // Footstep, listOfNotNull drops it from the map.
        val footstep = AnimationNotifyCatalog.descriptor("Footstep")
            ?.copy(type = "dbe:footstep")
        // A POINT marker whose nextSection field is shown only while endAction is false.
        val section = AnimationNotifyDescriptor(
            type = "dbe:section",
            kind = AnimationNotifyKind.POINT,
            fields = listOf(
                AuthoringFieldSchema(
                    name = "nextSection",
                    type = AuthoringFieldType.STRING,
                    defaultValue = "",
                    visibleWhen = mapOf("endAction" to setOf("false"))
                ),
                AuthoringFieldSchema(
                    name = "endAction",
                    type = AuthoringFieldType.BOOLEAN,
                    defaultValue = false
                )
            ),
            displayName = "Section",
            category = "Action",
            description = "Action 内可跳转的命名片段。",
            iconKey = "section"
        )
        return listOfNotNull(footstep, section).associateBy { descriptor ->
            descriptor.type
        }
    }

    fun descriptor(type: String): AnimationNotifyDescriptor? {
        // Action windows win over markers, and both win over a legacy entry of the same type; null
        // if none match.
        return actionDescriptors()[type]
            ?: actionMarkerDescriptors()[type]
            ?: AnimationNotifyCatalog.descriptor(type)
    }

    fun isActionType(type: String): Boolean {
        // Legacy types do not count, so "Footstep" gives false while "dbe:footstep" gives true
        // when the catalog has Footstep.
        return actionDescriptors().containsKey(type) ||
            actionMarkerDescriptors().containsKey(type)
    }

    fun descriptorsByCategory(
        kind: AnimationNotifyKind? = null,
        includeActionTypes: Boolean = false
    ): Map<String, List<AnimationNotifyDescriptor>> {
        // With includeActionTypes, legacy STATE entries are replaced by action windows; markers
        // never appear. For kind POINT, every action window is STATE and is filtered out.
        val legacyDescriptors = AnimationNotifyCatalog.editableDescriptors(kind)
            .filterNot { descriptor ->
                includeActionTypes && descriptor.kind == AnimationNotifyKind.STATE
            }
        val newActionDescriptors = actionDescriptors().values.filter { descriptor ->
            includeActionTypes && (kind == null || descriptor.kind == kind)
        }
        // distinctBy keeps the first entry per type, so a legacy descriptor beats an action one
        // with the same type.
        return (legacyDescriptors + newActionDescriptors)
            .distinctBy { descriptor -> descriptor.type }
            .groupBy { descriptor -> descriptor.category }
    }

    fun libraryCreationDescriptors(kind: AnimationNotifyKind): Map<String, List<AnimationNotifyDescriptor>> {
        // STATE lists every action window; POINT lists at most the footstep marker, since section
        // is excluded.
        return when (kind) {
            AnimationNotifyKind.STATE -> actionDescriptors().values
            AnimationNotifyKind.POINT -> actionMarkerDescriptors().values
                .filterNot { descriptor -> descriptor.type == "dbe:section" }
        }
            .groupBy { descriptor -> descriptor.category }
    }

    fun legacyTimelineCreationDescriptors(kind: AnimationNotifyKind): Map<String, List<AnimationNotifyDescriptor>> {
        return AnimationNotifyCatalog.editableDescriptors(kind)
            .filterNot { descriptor ->
                // Footstep 不作为普通标记创建。
                kind == AnimationNotifyKind.POINT &&
                    descriptor.type == "Footstep"
            }
            .groupBy { descriptor -> descriptor.category }
    }
}
