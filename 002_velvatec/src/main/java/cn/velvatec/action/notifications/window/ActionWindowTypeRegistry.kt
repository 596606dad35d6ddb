/*
 * Holds the catalogue of action window types used by the authoring side. Each type is an
 * ActionWindowTypeDefinition that carries ids, editor text, default field schemas and a set of
 * ActionWindowCapability values. A registry is obtained only through standard() or empty().
 * standard() lazily builds one shared instance from the built-in list, and empty() builds a fresh
 * one. Both pass their definitions through register in the init block. register, find and
 * definitions are synchronized on the registry, and every other query goes through find or
 * definitions, so each answer comes from one locked read. Registration order is kept and shows up
 * in definitions, defaultTemplates and typesWith.
 */
package cn.velvatec.action.notifications.window

import cn.velvatec.tools.common.authoring.AuthoringFieldEditorPlacement
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType
import com.google.gson.JsonObject

/**
 * The constructor is private, so instances come only from standard() or empty(). A duplicate
 * inside initialDefinitions makes construction itself throw the IllegalArgumentException raised by
 * register.
 */
class ActionWindowTypeRegistry private constructor(
    initialDefinitions: Iterable<ActionWindowTypeDefinition>,
) {
    /**
     * Keyed by the full id. As a LinkedHashMap it iterates in insertion order, which is why
     * definitions() returns types in the order they were registered. Every access to it goes
     * through a synchronized member, including the registrations made from the init block.
     */
    private val definitionsById = linkedMapOf<String, ActionWindowTypeDefinition>()

    /**
     * Sits after definitionsById on purpose: property initialisers and init blocks run in
     * declaration order, so moving this block above the map would have register run before the map
     * exists.
     */
    init {
        // Each initial entry is checked by the same rules as a later register call, so the first
        // duplicate id or localId stops construction of the whole registry.
        initialDefinitions.forEach(::register)
    }

    /**
     * Rejects a definition whose id or localId is already taken, checking the id first. The map is
     * written only after both checks pass, so a rejected call leaves the registry unchanged.
     * Example: with fear_window registered, a definition with a new id but localId "fear_window"
     * passes the id check and then fails the localId check.
     */
    @Synchronized
    fun register(definition: ActionWindowTypeDefinition) {
        // The id is the map key, so this check is a single lookup.
        definitionsById[definition.id]?.let {
            throw IllegalArgumentException("Action window type already registered: ${definition.id}")
        }
        // localId is not a key, so its uniqueness is enforced by a linear scan over every
        // registered value; the cost grows with the number of types.
        definitionsById.values.firstOrNull { it.localId == definition.localId }?.let {
            throw IllegalArgumentException("Action window local id already registered: ${definition.localId}")
        }
        // A new id is appended at the end of iteration order. Existing entries can never be
        // replaced, so their positions never move.
        definitionsById[definition.id] = definition
    }

    /**
     * Returns null for an unknown id. The helpers below turn that null into false or skip it, so
     * an unknown id never throws.
     */
    @Synchronized
    fun find(typeId: String): ActionWindowTypeDefinition? = definitionsById[typeId]

    /**
     * Copies the values while holding the lock, so callers can iterate or filter the result while
     * other threads register, without touching the live map view.
     */
    @Synchronized
    fun definitions(): List<ActionWindowTypeDefinition> {
        return definitionsById.values.toList()
    }

    /**
     * Filters the copied list on installDefaultTemplate. In the standard list every type passes
     * true except DEFAULT_WINDOW, which does not pass the argument at all.
     */
    fun defaultTemplates(): List<ActionWindowTypeDefinition> {
        return definitions().filter(ActionWindowTypeDefinition::installDefaultTemplate)
    }

    /**
     * Reads the definition's supportsNotifyGraph flag, which is set independently of the
     * NOTIFY_GRAPH capability. In the standard list, COLLISION_WINDOW and DEFAULT_WINDOW declare
     * the capability without passing the flag, while INPUT_ROUTING_WINDOW passes the flag without
     * declaring the capability. Comparing with == true maps an unknown id (null) to false.
     */
    fun supportsNotifyGraph(typeId: String): Boolean {
        return find(typeId)?.supportsNotifyGraph == true
    }

    /**
     * Delegates to the definition's has method after the locked lookup. An unknown typeId yields
     * null, which == true turns into false rather than an exception.
     */
    fun hasCapability(typeId: String, capability: ActionWindowCapability): Boolean {
        return find(typeId)?.has(capability) == true
    }

    /**
     * Returns ids rather than definitions, collected into a LinkedHashSet so the result keeps
     * registration order. Filtering runs on the copied list, outside the lock. When no type
     * matches, the result is an empty set.
     */
    fun typesWith(capability: ActionWindowCapability): Set<String> {
        return definitions()
            .filter { it.has(capability) }
            .mapTo(linkedSetOf(), ActionWindowTypeDefinition::id)
    }

    /**
     * Holds the id constants, the particle field builder, the built-in definition list and the two
     * factories.
     */
    companion object {
        /**
         * Full type ids. Each standard definition pairs one of these with a localId equal to the
         * part after the colon. register only checks that both values are unique, not that they
         * correspond.
         */
        const val ATTACK_WINDOW = "dbe:attack_window"
        const val DEFENSE_WINDOW = "dbe:defense_window"
        const val COLLISION_WINDOW = "dbe:collision_window"
        const val PARTICLE_EFFECT_WINDOW = "dbe:particle_effect_window"
        const val VANILLA_PARTICLE_WINDOW = "dbe:vanilla_particle_window"
        const val SOUND_EFFECT_WINDOW = "dbe:sound_effect_window"
        const val ARROW_SPAWN_WINDOW = "dbe:arrow_spawn_window"
        const val BLADE_TRAIL_WINDOW = "dbe:blade_trail_window"
        const val CAMERA_SHAKE_WINDOW = "dbe:camera_shake_window"
        const val INPUT_ROUTING_WINDOW = "dbe:input_routing_window"
        const val PRE_INPUT_WINDOW = "dbe:pre_input_window"
        const val DEFAULT_WINDOW = "dbe:default_window"
        const val ATTACK_ATTRACTION_WINDOW = "dbe:attack_attraction_window"
        const val TARGET_ALIGNMENT_WINDOW = "dbe:target_alignment_window"
        const val FEAR_WINDOW = "dbe:fear_window"

        /**
         * Builds the field schema list for the two particle window types. includeSource = true
         * yields 16 fields: particle_source first, then the 14 common fields, then glow_override.
         * false yields only the 14 common fields. buildList makes a new list on each call, so the
         * two definitions never share one list instance.
         */
        private fun particleFields(includeSource: Boolean): List<AuthoringFieldSchema> {
            // The vanilla-only condition refers to particle_source, which exists only when
            // includeSource is true. With false the map is empty, so vanilla_options, spread and
            // speed carry no condition that points at an absent field.
            val vanillaOnly = if (includeSource) {
                mapOf("particle_source" to setOf("vanilla"))
            } else {
                emptyMap()
            }
            return buildList {
                if (includeSource) {
                    // The fourth argument lists the allowed values, and the default "custom" is
                    // among them. The vanillaOnly condition tests this field for the value
                    // "vanilla".
                    add(AuthoringFieldSchema("particle_source", AuthoringFieldType.ENUM, "custom", listOf("custom", "vanilla")))
                }
                // The common block starts here. It is identical in both variants except for the
                // visibleWhen maps passed to three of its fields.
                add(AuthoringFieldSchema("particle_id", AuthoringFieldType.STRING, ""))
                add(AuthoringFieldSchema("required_tag", AuthoringFieldType.GAMEPLAY_TAG, ""))
                // Example: with includeSource = true this condition is particle_source in
                // {vanilla}; with false it is emptyMap().
                add(AuthoringFieldSchema("vanilla_options", AuthoringFieldType.STRING, "", visibleWhen = vanillaOnly))
                add(AuthoringFieldSchema("count", AuthoringFieldType.INT, 1))
                // The default "world" is the first of the three listed options.
                add(
                    AuthoringFieldSchema(
                        "position_mode",
                        AuthoringFieldType.ENUM,
                        "world",
                        listOf("world", "follow_bone", "bone_fixed"),
                    ),
                )
                // VEC3 defaults are written as a list of three Double values.
                add(AuthoringFieldSchema("position", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)))
                add(AuthoringFieldSchema("bone", AuthoringFieldType.BONE, ""))
                add(AuthoringFieldSchema("offset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)))
                add(AuthoringFieldSchema("rotation", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)))
                // range is the only VEC3 here whose default is all ones rather than all zeros.
                add(AuthoringFieldSchema("range", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)))
                add(AuthoringFieldSchema("spread", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0), visibleWhen = vanillaOnly))
                add(AuthoringFieldSchema("speed", AuthoringFieldType.FLOAT, 0.0, visibleWhen = vanillaOnly))
                // As with the other ENUM fields, the default "once" appears in the option list
                // that follows.
                add(AuthoringFieldSchema("play_mode", AuthoringFieldType.ENUM, "once", listOf("once", "continuous")))
                // Three options with "remove" as the default, in the same positional form as
                // play_mode.
                add(
                    AuthoringFieldSchema(
                        "end_mode",
                        AuthoringFieldType.ENUM,
                        "remove",
                        listOf("remove", "stop_emitting", "let_finish"),
                    ),
                )
                // Added last and only in the variant with particle_source. It uses the DEDICATED
                // editor placement instead of the default one. A new JsonObject is created on each
                // call, so the two lists never share a default object.
                if (includeSource) {
                    add(AuthoringFieldSchema("glow_override", AuthoringFieldType.JSON, JsonObject(), editorPlacement = AuthoringFieldEditorPlacement.DEDICATED))
                }
            }
        }

        /**
         * Built-in definitions in registration order, which becomes the order returned by
         * definitions() and typesWith. Every id and localId here is distinct, since any clash
         * would make the lazy standardRegistry throw on first use. Some visibleWhen maps tie a
         * field to another field's value. In INPUT_ROUTING_WINDOW, routeTarget = action pairs with
         * targetPack, targetAction, targetSlot and startingSection, while internal_section pairs
         * only with targetSection. In TARGET_ALIGNMENT_WINDOW the condition value is the string
         * "true", not a Boolean. Entries that omit previewScale, installDefaultTemplate or
         * supportsNotifyGraph take the definition's defaults.
         */
        private val STANDARD_DEFINITIONS = listOf(
            ActionWindowTypeDefinition(
                id = FEAR_WINDOW,
                localId = "fear_window",
                displayName = "恐惧窗口",
                description = "窗口期间让范围内能够寻路的生物逃离执行者，离开范围或窗口结束后恢复原有行为。",
                icon = "range",
                defaultFields = listOf(
                    AuthoringFieldSchema("radius", AuthoringFieldType.FLOAT, 8.0),
                    AuthoringFieldSchema("fleeSpeed", AuthoringFieldType.FLOAT, 1.2),
                ),
                previewScale = 5.0,
                capabilities = setOf(ActionWindowCapability.FEAR),
                installDefaultTemplate = true,
            ),
            ActionWindowTypeDefinition(
                id = SOUND_EFFECT_WINDOW,
                localId = "sound_effect_window",
                displayName = "声音窗口",
                description = "在窗口起点播放一次声音资源。",
                icon = "sound",
                defaultFields = listOf(
                    AuthoringFieldSchema("sound_id", AuthoringFieldType.STRING, ""),
                    AuthoringFieldSchema("volume", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("pitch", AuthoringFieldType.FLOAT, 1.0),
                ),
                previewScale = 0.05,
                capabilities = setOf(ActionWindowCapability.SOUND_EFFECT),
                installDefaultTemplate = true,
            ),
            ActionWindowTypeDefinition(
                id = ARROW_SPAWN_WINDOW,
                localId = "arrow_spawn_window",
                displayName = "箭矢生成窗口",
                description = "在窗口起点生成一次箭矢或散射箭矢。",
                icon = "bow",
                defaultFields = listOf(
                    AuthoringFieldSchema("arrow_count", AuthoringFieldType.INT, 1),
                    AuthoringFieldSchema("horizontal_angle_step", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("vertical_angle_step", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("speed", AuthoringFieldType.FLOAT, 3.0),
                    AuthoringFieldSchema("inaccuracy", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("damage", AuthoringFieldType.FLOAT, 2.0),
                    AuthoringFieldSchema("forward_offset", AuthoringFieldType.FLOAT, 0.5),
                    AuthoringFieldSchema("vertical_offset", AuthoringFieldType.FLOAT, -0.15),
                    AuthoringFieldSchema("source_bone", AuthoringFieldType.BONE, "rightItem"),
                    AuthoringFieldSchema("aim_at_target", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("target_height_ratio", AuthoringFieldType.FLOAT, 0.65),
                    AuthoringFieldSchema("lead_seconds", AuthoringFieldType.FLOAT, 0.1),
                ),
                previewScale = 0.05,
                capabilities = setOf(ActionWindowCapability.ARROW_PROJECTILE),
                installDefaultTemplate = true,
            ),
            ActionWindowTypeDefinition(
                id = PARTICLE_EFFECT_WINDOW,
                localId = "particle_effect_window",
                displayName = "粒子效果窗口",
                description = "在 Action 时间范围内播放自定义或原版粒子。",
                icon = "particle",
                defaultFields = particleFields(includeSource = true),
                previewScale = 1.0,
                capabilities = setOf(ActionWindowCapability.PARTICLE_EFFECT),
                installDefaultTemplate = true,
            ),
            ActionWindowTypeDefinition(
                id = VANILLA_PARTICLE_WINDOW,
                localId = "vanilla_particle_window",
                displayName = "原版粒子窗口",
                description = "在 Action 时间范围内播放原版 Minecraft 粒子。",
                icon = "particle",
                defaultFields = particleFields(includeSource = false),
                previewScale = 1.0,
                capabilities = setOf(ActionWindowCapability.PARTICLE_EFFECT),
                installDefaultTemplate = true,
            ),
            ActionWindowTypeDefinition(
                id = BLADE_TRAIL_WINDOW,
                localId = "blade_trail_window",
                displayName = "轨迹效果窗口",
                description = "在 Action 时间范围内绘制平面刀光或立方体拖尾。",
                icon = "sword",
                defaultFields = listOf(
                    AuthoringFieldSchema("shape", AuthoringFieldType.ENUM, "plane", listOf("plane", "box")),
                    AuthoringFieldSchema("bone", AuthoringFieldType.BONE, "rightItem"),
                    AuthoringFieldSchema("texture", AuthoringFieldType.STRING, "dbe:textures/test.png"),
                    AuthoringFieldSchema("offsetForward", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("offsetRight", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("offsetUp", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("planeLength", AuthoringFieldType.FLOAT, 1.2, visibleWhen = mapOf("shape" to setOf("plane"))),
                    AuthoringFieldSchema("planeBandWidth", AuthoringFieldType.FLOAT, 0.25, visibleWhen = mapOf("shape" to setOf("plane"))),
                    AuthoringFieldSchema("boxLength", AuthoringFieldType.FLOAT, 0.6, visibleWhen = mapOf("shape" to setOf("box"))),
                    AuthoringFieldSchema("boxWidth", AuthoringFieldType.FLOAT, 0.6, visibleWhen = mapOf("shape" to setOf("box"))),
                    AuthoringFieldSchema("boxHeight", AuthoringFieldType.FLOAT, 0.6, visibleWhen = mapOf("shape" to setOf("box"))),
                    AuthoringFieldSchema("lifetime", AuthoringFieldType.INT, 15),
                ),
                previewScale = 0.3,
                capabilities = setOf(ActionWindowCapability.BLADE_TRAIL),
                installDefaultTemplate = true,
            ),
            ActionWindowTypeDefinition(
                id = CAMERA_SHAKE_WINDOW,
                localId = "camera_shake_window",
                displayName = "镜头抖动窗口",
                description = "在窗口时间内抖动动作执行者玩家的镜头。",
                icon = "camera",
                defaultFields = listOf(
                    AuthoringFieldSchema("strength", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("frequency", AuthoringFieldType.FLOAT, 3.0),
                    AuthoringFieldSchema(
                        "direction",
                        AuthoringFieldType.ENUM,
                        "all",
                        listOf("all", "yaw", "pitch", "roll"),
                    ),
                    AuthoringFieldSchema("onHitOnly", AuthoringFieldType.BOOLEAN, false),
                ),
                previewScale = 0.2,
                capabilities = setOf(ActionWindowCapability.CAMERA_SHAKE),
                installDefaultTemplate = true,
            ),
            ActionWindowTypeDefinition(
                id = ATTACK_WINDOW,
                localId = "attack_window",
                displayName = "攻击窗口",
                description = "用于攻击判定的定时窗口。",
                icon = "sword",
                defaultFields = listOf(
                    AuthoringFieldSchema("windowId", AuthoringFieldType.STRING, "default"),
                    AuthoringFieldSchema("hitOnce", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("auto_damage", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("damage", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("damage_type", AuthoringFieldType.STRING, "mob_attack"),
                    AuthoringFieldSchema("knockback_multiplier", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("ignore_hurt_invulnerability", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("max_targets", AuthoringFieldType.INT, 4),
                    AuthoringFieldSchema("sourceBone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("sourceSocket", AuthoringFieldType.SOCKET, ""),
                    AuthoringFieldSchema(
                        "hitboxShape",
                        AuthoringFieldType.VEC3,
                        listOf(1.0, 1.0, 1.0),
                    ),
                    AuthoringFieldSchema(
                        "hitboxOffset",
                        AuthoringFieldType.VEC3,
                        listOf(0.0, 0.0, 0.0),
                    ),
                    AuthoringFieldSchema("hit_sound_id", AuthoringFieldType.STRING, ""),
                    AuthoringFieldSchema("hit_sound_volume", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("hit_sound_pitch", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema(
                        "attackId",
                        AuthoringFieldType.STRING,
                        "",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED,
                    ),
                    AuthoringFieldSchema(
                        "enterTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.attack.hit_window.open",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED,
                    ),
                    AuthoringFieldSchema(
                        "exitTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.attack.hit_window.close",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED,
                    ),
                ),
                capabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.ATTACK_HITBOX,
                ),
                installDefaultTemplate = true,
                supportsNotifyGraph = true,
            ),
            ActionWindowTypeDefinition(
                id = COLLISION_WINDOW,
                localId = "collision_window",
                displayName = "独立碰撞框窗口",
                description = "在动作时间范围内检测接触，不参与伤害或防御结算。",
                icon = "box",
                defaultFields = listOf(
                    AuthoringFieldSchema("windowId", AuthoringFieldType.STRING, "default"),
                    AuthoringFieldSchema("hitOnce", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("sourceBone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("sourceSocket", AuthoringFieldType.SOCKET, ""),
                    AuthoringFieldSchema("hitboxShape", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
                    AuthoringFieldSchema("hitboxOffset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema("detectBody", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("detectAttackBox", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("detectDefenseBox", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("detectCollisionBox", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema(
                        "collisionId",
                        AuthoringFieldType.STRING,
                        "",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED,
                    ),
                ),
                capabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.COLLISION_HITBOX,
                ),
                installDefaultTemplate = true,
            ),
            ActionWindowTypeDefinition(
                id = DEFENSE_WINDOW,
                localId = "defense_window",
                displayName = "防御窗口",
                description = "在动作时间范围内提供格挡或招架碰撞框。",
                icon = "shield",
                defaultFields = listOf(
                    AuthoringFieldSchema("windowId", AuthoringFieldType.STRING, "default"),
                    AuthoringFieldSchema("sourceBone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("sourceSocket", AuthoringFieldType.SOCKET, ""),
                    AuthoringFieldSchema("hitboxShape", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
                    AuthoringFieldSchema("hitboxOffset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema(
                        "defenseId",
                        AuthoringFieldType.STRING,
                        "",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED,
                    ),
                    AuthoringFieldSchema(
                        "defenseMode",
                        AuthoringFieldType.ENUM,
                        "block",
                        listOf("block", "parry"),
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED,
                    ),
                    AuthoringFieldSchema("damageImmunity", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("immuneDamageType", AuthoringFieldType.STRING, ""),
                    AuthoringFieldSchema("invertDamageType", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("noVolume", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("cacheAttackPreview", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("ignoreProjectiles", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("tumbleProjectiles", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema(
                        "enterTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.defense.hit_window.open",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED,
                    ),
                    AuthoringFieldSchema(
                        "exitTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.defense.hit_window.close",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED,
                    ),
                ),
                capabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.DEFENSE_HITBOX,
                ),
                installDefaultTemplate = true,
                supportsNotifyGraph = true,
            ),
            ActionWindowTypeDefinition(
                id = INPUT_ROUTING_WINDOW,
                localId = "input_routing_window",
                displayName = "输入导向窗口",
                description = "直接接收窗口内输入，也可消费此前缓存，并导向 Section 或 Action。",
                icon = "route",
                defaultFields = listOf(
                    AuthoringFieldSchema("inputTag", AuthoringFieldType.GAMEPLAY_TAG, ""),
                    AuthoringFieldSchema(
                        "routeTarget",
                        AuthoringFieldType.ENUM,
                        "internal_section",
                        listOf("internal_section", "action", "external_section"),
                    ),
                    AuthoringFieldSchema(
                        "targetSection",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("internal_section", "external_section")),
                    ),
                    AuthoringFieldSchema(
                        "targetPack",
                        AuthoringFieldType.STRING,
                        "default",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section")),
                    ),
                    AuthoringFieldSchema(
                        "targetAction",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section")),
                    ),
                    AuthoringFieldSchema(
                        "targetSlot",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section")),
                    ),
                    AuthoringFieldSchema(
                        "startingSection",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action")),
                    ),
                    AuthoringFieldSchema("priority", AuthoringFieldType.INT, 0),
                ),
                capabilities = setOf(ActionWindowCapability.INPUT_ROUTING),
                installDefaultTemplate = true,
                supportsNotifyGraph = true,
            ),
            ActionWindowTypeDefinition(
                id = PRE_INPUT_WINDOW,
                localId = "pre_input_window",
                displayName = "预输入窗口",
                description = "缓存窗口内收到的所有映射输入，供后续导向窗口消费。",
                icon = "queue",
                defaultFields = listOf(
                    AuthoringFieldSchema("cacheSeconds", AuthoringFieldType.FLOAT, 0.5),
                    AuthoringFieldSchema("priority", AuthoringFieldType.INT, 0),
                ),
                capabilities = setOf(ActionWindowCapability.INPUT_BUFFER),
                installDefaultTemplate = true,
                supportsNotifyGraph = true,
            ),
            ActionWindowTypeDefinition(
                id = DEFAULT_WINDOW,
                localId = "default_window",
                displayName = "基础窗口",
                description = "执行通知子图的基础窗口。",
                icon = "range",
                capabilities = setOf(ActionWindowCapability.NOTIFY_GRAPH),
            ),
            ActionWindowTypeDefinition(
                id = ATTACK_ATTRACTION_WINDOW,
                localId = "attack_attraction_window",
                displayName = "攻击吸附窗口",
                description = "窗口持续期间按剩余距离和剩余时间补足攻击位移。",
                icon = "magnet",
                defaultFields = listOf(
                    AuthoringFieldSchema("attractionDistance", AuthoringFieldType.FLOAT, 2.5),
                ),
                capabilities = setOf(ActionWindowCapability.ATTACK_ATTRACTION),
                installDefaultTemplate = true,
                supportsNotifyGraph = true,
            ),
            ActionWindowTypeDefinition(
                id = TARGET_ALIGNMENT_WINDOW,
                localId = "target_alignment_window",
                displayName = "目标对齐窗口",
                description = "窗口期间持续朝向目标；开启仅对齐一次后，进入时对齐并保持方向。",
                icon = "crosshair",
                defaultFields = listOf(
                    AuthoringFieldSchema("alignOnce", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema(
                        "transitionSeconds",
                        AuthoringFieldType.FLOAT,
                        0.1,
                        visibleWhen = mapOf("alignOnce" to setOf("true")),
                    ),
                ),
                capabilities = setOf(ActionWindowCapability.TARGET_ALIGNMENT),
                installDefaultTemplate = true,
                supportsNotifyGraph = true,
            ),
        )

        /**
         * Built on the first call to standard(). Kotlin's default lazy mode synchronizes
         * initialisation, so concurrent first calls construct it only once. An
         * IllegalArgumentException from register would surface from that first call rather than
         * when the companion is loaded.
         */
        private val standardRegistry: ActionWindowTypeRegistry by lazy {
            ActionWindowTypeRegistry(STANDARD_DEFINITIONS)
        }

        /**
         * Returns the same shared instance on every call, so a register call made through it is
         * seen by every other caller of standard().
         */
        fun standard(): ActionWindowTypeRegistry = standardRegistry

        /**
         * Creates a new, unshared registry on each call. It holds no types until register is
         * called on it, so every query returns null, false or an empty collection until then.
         */
        fun empty(): ActionWindowTypeRegistry = ActionWindowTypeRegistry(emptyList())
    }
}
