/*
 * Defines a fixed catalog of animation notify types. Each type maps to a descriptor holding its
 * point-or-state kind, authoring field schemas with defaults, a category and an icon key. Lookups
 * by type string ignore case, so any casing of a type gives the same descriptor, kind or standard
 * check. Editor-facing lists are rebuilt on each call: non-editable and legacy descriptors are
 * filtered out, optionally filtered by kind, sorted by a fixed category order and then grouped by
 * category. The two particle effect types share one field builder, which adds state-only fields
 * for the ranged variant.
 */
package cn.velvatec.animation.playback.notify

import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType

/**
 * All data here is built once when the object initialises, and none of the functions below modify
 * it.
 */
object AnimationNotifyCatalog {
    /**
     * These strings serve as map keys and set members below, and the lookup functions compare them
     * ignoring case, so "footstep" matches FOOTSTEP.
     */
    const val FOOTSTEP = "Footstep"
    const val PARTICLE_EFFECT = "ParticleEffect"
    const val PARTICLE_EFFECT_STATE = "ParticleEffectState"
    const val MOTION_WARP = "MotionWarp"
    const val IK_LOCK = "IkLock"
    const val LEGACY_SCRIPT = "LegacyScript"

    /**
     * Every type except LEGACY_SCRIPT is included, so isStandard returns false for it even though
     * descriptor still finds a descriptor for it.
     */
    val standardTypes: Set<String> = linkedSetOf(
        FOOTSTEP,
        PARTICLE_EFFECT,
        PARTICLE_EFFECT_STATE,
        MOTION_WARP,
        IK_LOCK
    )

    /**
     * Holds the same five types as standardTypes in a different order, and LEGACY_SCRIPT is left
     * out here as well.
     */
    val editableTypes: List<String> = listOf(
        PARTICLE_EFFECT,
        PARTICLE_EFFECT_STATE,
        MOTION_WARP,
        IK_LOCK,
        FOOTSTEP
    )

    /**
     * Insertion order is kept, which decides the entry a case-insensitive lookup meets first and
     * the tie order of the stable sort in editableDescriptors. Each ENUM default below is one of
     * its listed options. LEGACY_SCRIPT is the only entry with editable = false and legacy = true,
     * so descriptor() can reach it but editableDescriptors cannot.
     */
    val descriptors: Map<String, AnimationNotifyDescriptor> = linkedMapOf(
        FOOTSTEP to AnimationNotifyDescriptor(
            type = FOOTSTEP,
            kind = AnimationNotifyKind.POINT,
            fields = listOf(
                AuthoringFieldSchema("foot", AuthoringFieldType.ENUM, "left", listOf("left", "right")),
                AuthoringFieldSchema("surface", AuthoringFieldType.STRING, ""),
                AuthoringFieldSchema("effectTag", AuthoringFieldType.GAMEPLAY_TAG, "ability.footstep"),
                AuthoringFieldSchema("volume", AuthoringFieldType.FLOAT, 1.0)
            ),
            category = "Effects",
            description = "Point event for footstep effects and surface-aware audio.",
            iconKey = "footstep"
        ),
        PARTICLE_EFFECT to AnimationNotifyDescriptor(
            type = PARTICLE_EFFECT,
            kind = AnimationNotifyKind.POINT,
            fields = particleEffectFields(includeStateFields = false),
            category = "Effects",
            description = "Spawn a particle effect at a point in the animation.",
            iconKey = "particle"
        ),
        PARTICLE_EFFECT_STATE to AnimationNotifyDescriptor(
            type = PARTICLE_EFFECT_STATE,
            kind = AnimationNotifyKind.STATE,
            fields = particleEffectFields(includeStateFields = true),
            category = "Effects",
            description = "Spawn and control a particle effect during an animation time range.",
            iconKey = "particle_range"
        ),
        MOTION_WARP to AnimationNotifyDescriptor(
            type = MOTION_WARP,
            kind = AnimationNotifyKind.STATE,
            fields = listOf(
                AuthoringFieldSchema("mode", AuthoringFieldType.ENUM, "rotation", listOf("rotation", "skew")),
                AuthoringFieldSchema("id", AuthoringFieldType.STRING, "MotionWarp"),
                AuthoringFieldSchema("rootBoneName", AuthoringFieldType.BONE, "root"),
                AuthoringFieldSchema("warpTargetName", AuthoringFieldType.STRING, "target"),
                AuthoringFieldSchema("warpTranslation", AuthoringFieldType.BOOLEAN, true),
                AuthoringFieldSchema("ignoreYAxis", AuthoringFieldType.BOOLEAN, false),
                AuthoringFieldSchema("warpRotation", AuthoringFieldType.BOOLEAN, true),
                AuthoringFieldSchema("rotationType", AuthoringFieldType.ENUM, "default", listOf("default", "facing")),
                AuthoringFieldSchema("rotationMethod", AuthoringFieldType.ENUM, "slerp", listOf("slerp", "slerp_clamped", "constant_rate")),
                AuthoringFieldSchema("warpRotationTimeMultiplier", AuthoringFieldType.FLOAT, 1.0),
                AuthoringFieldSchema("maxRotationRate", AuthoringFieldType.FLOAT, 0.0),
                AuthoringFieldSchema("warpPointAnimProvider", AuthoringFieldType.ENUM, "none", listOf("none", "static", "bone")),
                AuthoringFieldSchema("warpPointBoneName", AuthoringFieldType.BONE, ""),
                AuthoringFieldSchema("addTranslationEasing", AuthoringFieldType.ENUM, "linear", listOf("linear", "ease_in", "ease_out", "ease_in_out")),
                AuthoringFieldSchema("clampTargetByCollision", AuthoringFieldType.BOOLEAN, false),
                AuthoringFieldSchema("pathMode", AuthoringFieldType.ENUM, "direct", listOf("direct", "avoid_obstacles"))
            ),
            category = "Motion",
            description = "Motion warping window for rotation or skew adjustment.",
            iconKey = "warp"
        ),
        IK_LOCK to AnimationNotifyDescriptor(
            type = IK_LOCK,
            kind = AnimationNotifyKind.STATE,
            fields = listOf(
                AuthoringFieldSchema("boneName", AuthoringFieldType.BONE, "leftFoot"),
                AuthoringFieldSchema("amount", AuthoringFieldType.FLOAT, 1.0)
            ),
            category = "Motion",
            description = "Timed IK lock amount for a named bone.",
            iconKey = "anchor"
        ),
        LEGACY_SCRIPT to AnimationNotifyDescriptor(
            type = LEGACY_SCRIPT,
            kind = AnimationNotifyKind.POINT,
            fields = listOf(
                AuthoringFieldSchema("script", AuthoringFieldType.STRING, "")
            ),
            category = "Legacy",
            description = "Legacy raw timeline metadata. It is parsed as data and never executed.",
            iconKey = "script",
            editable = false,
            legacy = true
        )
    )

    /**
     * Uses a linear scan with case-insensitive equality. For example, isStandard("ikLock") is true
     * and isStandard("LegacyScript") is false.
     */
    fun isStandard(type: String): Boolean {
        return standardTypes.any { it.equals(type, ignoreCase = true) }
    }

    /**
     * Scans the entries instead of calling get so that casing is ignored, and returns null for an
     * unknown type. If two keys ever differed only by case, the earlier-inserted one would win.
     */
    fun descriptor(type: String): AnimationNotifyDescriptor? {
        return descriptors.entries.firstOrNull { it.key.equals(type, ignoreCase = true) }?.value
    }

    /**
     * Unknown types fall back to POINT, so kindFor("Foo") is POINT while kindFor("motionwarp") is
     * STATE.
     */
    fun kindFor(type: String): AnimationNotifyKind {
        return descriptor(type)?.kind ?: AnimationNotifyKind.POINT
    }

    /**
     * With kind = null this yields MotionWarp and IkLock (Motion, index 0) before Footstep,
     * ParticleEffect and ParticleEffectState (Effects, index 1), with each group ordered by
     * displayName. LegacyScript never appears because it fails both the editable and the legacy
     * checks. The list is filtered and sorted again on every call.
     */
    fun editableDescriptors(kind: AnimationNotifyKind? = null): List<AnimationNotifyDescriptor> {
        // Categories missing from categoryOrder sort after the known ones.
        return descriptors.values
            .filter { it.editable && !it.legacy && (kind == null || it.kind == kind) }
            .sortedWith(compareBy<AnimationNotifyDescriptor> { categoryOrder.indexOf(it.category).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
                .thenBy { it.category }
                .thenBy { it.displayName })
    }

    /**
     * groupBy keeps the first-seen order of keys and of items, so the map lists categories in the
     * sorted order from editableDescriptors. With kind = STATE it holds Motion with two
     * descriptors, then Effects with only ParticleEffectState. If nothing matches, the result is
     * an empty map.
     */
    fun descriptorsByCategory(kind: AnimationNotifyKind? = null): Map<String, List<AnimationNotifyDescriptor>> {
        return editableDescriptors(kind).groupBy { it.category }
    }

    /**
     * The point variant returns twelve fields with binding defaulting to detached. The state
     * variant defaults binding to bound_to_anchor and appends five more fields, giving seventeen.
     */
    private fun particleEffectFields(includeStateFields: Boolean): List<AuthoringFieldSchema> {
        val fields = mutableListOf(
            AuthoringFieldSchema("effectId", AuthoringFieldType.STRING, ""),
            AuthoringFieldSchema("effectAlias", AuthoringFieldType.STRING, ""),
            AuthoringFieldSchema("anchorType", AuthoringFieldType.ENUM, "entity", listOf("entity", "locator", "bone", "socket", "world")),
            AuthoringFieldSchema("locator", AuthoringFieldType.STRING, ""),
            AuthoringFieldSchema("boneName", AuthoringFieldType.BONE, ""),
            AuthoringFieldSchema("socketName", AuthoringFieldType.SOCKET, ""),
            AuthoringFieldSchema("offset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
            AuthoringFieldSchema("offsetSpace", AuthoringFieldType.ENUM, "anchor", listOf("anchor", "world")),
            AuthoringFieldSchema("rotationMode", AuthoringFieldType.ENUM, "anchor_plus_custom", listOf("none", "anchor", "custom", "anchor_plus_custom")),
            AuthoringFieldSchema("rotation", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
            AuthoringFieldSchema("scale", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
            AuthoringFieldSchema("binding", AuthoringFieldType.ENUM, if (includeStateFields) "bound_to_anchor" else "detached", listOf("detached", "bound_to_entity", "bound_to_anchor"))
        )
        // The state-only fields are appended after the shared ones, so each shared field keeps the
        // same position in both variants.
        if (includeStateFields) {
            fields += AuthoringFieldSchema("updateTransform", AuthoringFieldType.BOOLEAN, true)
            fields += AuthoringFieldSchema("stopOnEnd", AuthoringFieldType.BOOLEAN, true)
            fields += AuthoringFieldSchema("stopMode", AuthoringFieldType.ENUM, "remove_immediately", listOf("remove_immediately", "stop_emitting", "let_particles_finish"))
            fields += AuthoringFieldSchema("restartPolicy", AuthoringFieldType.ENUM, "restart", listOf("restart", "reuse_existing", "ignore_if_active"))
            fields += AuthoringFieldSchema("instanceKey", AuthoringFieldType.STRING, "")
        }
        return fields
    }

    /**
     * A category's position in this list is the primary sort key in editableDescriptors, so
     * reordering it reorders the category groups that descriptorsByCategory returns.
     */
    private val categoryOrder = listOf("Motion", "Effects", "Legacy")
}
