/*
 * Keeps a catalogue of action window type definitions keyed by namespaced id, and ships a built-in
 * set of fourteen of them that describe each window's editable fields, default length,
 * capabilities and flags. Definitions enter through register, which rejects a repeated id or a
 * repeated local id. Every query reads the same insertion-ordered map under the instance lock,
 * either directly or through a snapshot from definitions(). The companion builds the built-in list
 * eagerly and wraps it in one lazily created shared registry returned by standard(). It also hands
 * out fresh empty registries from empty(), and the two particle window types share one field
 * builder that differs only in whether a source selector and its dependent visibility rules are
 * included.
 */
package cn.velvatec.action.notifications.window

import cn.velvatec.tools.common.authoring.AuthoringFieldEditorPlacement
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType
import com.google.gson.JsonObject

/**
 * Only the companion can construct instances, so a registry is either the shared standard one or a
 * new empty one. Further types can still be added to either through the public register method,
 * and additions to the standard instance are seen by every later caller of standard().
 */
class ActionWindowTypeRegistry private constructor(
    initialDefinitions: Iterable<ActionWindowTypeDefinition>,
) {
    /**
     * Insertion order is kept, so definitions(), defaultTemplates() and typesWith() list types in
     * the order they were registered. For the standard registry that order starts with the sound
     * window and ends with the target alignment window. Keys are the full namespaced ids, while
     * local id uniqueness is checked by scanning the values.
     */
    private val definitionsById = LinkedHashMap<String, ActionWindowTypeDefinition>()

    /**
     * This block must stay below the map declaration. Kotlin runs property initializers and init
     * blocks top to bottom, so moving it above would call register before definitionsById has been
     * assigned.
     */
    init {
        // Each initial definition passes through the same checks as a later register call, so a
        // duplicate inside the starting list throws IllegalArgumentException from the constructor.
        // For the standard registry that exception would surface from the lazy initializer on the
        // first standard() call.
        initialDefinitions.forEach(::register)
    }

    /**
     * Locked on the registry instance, like find and definitions, so a registration and a read
     * never interleave on the map. Both requirements are checked before the write, so a rejected
     * definition leaves the map unchanged.
     */
    @Synchronized
    fun register(definition: ActionWindowTypeDefinition) {
        // Exact match on the full id. For example, registering another definition with id
        // "dbe:attack_window" into the standard registry throws, and the message names that id.
        require(definitionsById[definition.id] == null) {
            "Action window type already registered: ${definition.id}"
        }
        // Local ids must also be distinct across namespaces. A definition with id
        // "other:attack_window" and local id "attack_window" passes the id check above but fails
        // here against the built-in attack window. The check is a linear scan over every
        // registered definition.
        require(definitionsById.values.none { it.localId == definition.localId }) {
            "Action window local id already registered: ${definition.localId}"
        }
        // Reached only when both requirements hold, so the map never holds two entries sharing an
        // id or a local id.
        definitionsById[definition.id] = definition
    }

    /**
     * Looks up by the full namespaced id, not the local id, and returns null for an unknown type.
     * The helpers below turn that null into false.
     */
    @Synchronized
    fun find(typeId: String): ActionWindowTypeDefinition? = definitionsById[typeId]

    /**
     * Returns a new list copied under the lock, so callers can iterate it while other threads
     * register types. Later registrations do not appear in a list that has already been returned.
     */
    @Synchronized
    fun definitions(): List<ActionWindowTypeDefinition> = definitionsById.values.toList()

    /**
     * Works on a snapshot from definitions(), so it needs no lock of its own. Every standard
     * definition except the default window sets installDefaultTemplate = true explicitly, while
     * the default window relies on the constructor's default value for that flag.
     */
    fun defaultTemplates(): List<ActionWindowTypeDefinition> = definitions().filter { it.installDefaultTemplate }

    /**
     * Reads the definition's supportsNotifyGraph flag rather than its capability set, so this and
     * hasCapability(typeId, NOTIFY_GRAPH) are separate answers. For example, the standard
     * collision window lists the NOTIFY_GRAPH capability but does not pass supportsNotifyGraph. An
     * unknown id gives null, and null == true is false.
     */
    fun supportsNotifyGraph(typeId: String): Boolean = find(typeId)?.supportsNotifyGraph == true

    /**
     * The ?. call yields null for an unknown type, and comparing with true turns that into false
     * instead of throwing.
     */
    fun hasCapability(typeId: String, capability: ActionWindowCapability): Boolean = find(typeId)?.has(capability) == true

    /**
     * Takes a snapshot, keeps only the types whose has(capability) returns true, and collects
     * their ids into a LinkedHashSet. The result therefore keeps registration order and holds each
     * id once, and it is empty for an empty registry.
     */
    fun typesWith(capability: ActionWindowCapability): Set<String> =
        definitions()
            .asSequence()
            .filter { it.has(capability) }
            .mapTo(LinkedHashSet()) { it.id }

    /**
     * Holds the built-in type ids, the built-in definition list, the shared registry and the two
     * factories. Each constant is the id of one standard definition, and each standard local id is
     * that id with the "dbe:" prefix removed. STANDARD_DEFINITIONS, including its two
     * particleFields calls, is built when the companion is initialized, while the registry
     * wrapping it waits for the first standard() call.
     */
    companion object {
        /** 攻击窗口插件的唯一命名空间标识。 */
        const val ATTACK_WINDOW = "dbe:attack_window"

        /** 防御窗口插件的唯一命名空间标识。 */
        const val DEFENSE_WINDOW = "dbe:defense_window"

        /** 独立碰撞框窗口插件的唯一命名空间标识。 */
        const val COLLISION_WINDOW = "dbe:collision_window"

        /** 粒子特效窗口插件的唯一命名空间标识；源可选 custom/vanilla。 */
        const val PARTICLE_EFFECT_WINDOW = "dbe:particle_effect_window"

        /** 原版粒子窗口插件的唯一命名空间标识。 */
        const val VANILLA_PARTICLE_WINDOW = "dbe:vanilla_particle_window"

        /** 声音窗口插件的唯一命名空间标识。 */
        const val SOUND_EFFECT_WINDOW = "dbe:sound_effect_window"

        /** 箭矢生成窗口插件的唯一命名空间标识。 */
        const val ARROW_SPAWN_WINDOW = "dbe:arrow_spawn_window"

        /** 轨迹窗口插件的唯一命名空间标识。 */
        const val BLADE_TRAIL_WINDOW = "dbe:blade_trail_window"

        /** 镜头震动窗口插件的唯一命名空间标识。 */
        const val CAMERA_SHAKE_WINDOW = "dbe:camera_shake_window"

        /** 输入导向窗口插件的唯一命名空间标识。 */
        const val INPUT_ROUTING_WINDOW = "dbe:input_routing_window"

        /** 预输入缓冲窗口插件的唯一命名空间标识。 */
        const val PRE_INPUT_WINDOW = "dbe:pre_input_window"

        /** 默认基础窗口插件的唯一命名空间标识。 */
        const val DEFAULT_WINDOW = "dbe:default_window"

        /** 攻击吸附窗口插件的唯一命名空间标识。 */
        const val ATTACK_ATTRACTION_WINDOW = "dbe:attack_attraction_window"

        /** 目标对齐窗口插件的唯一命名空间标识。 */
        const val TARGET_ALIGNMENT_WINDOW = "dbe:target_alignment_window"

        /** 标准窗口插件定义列表。 */
        private val STANDARD_DEFINITIONS: List<ActionWindowTypeDefinition> = listOf(
            ActionWindowTypeDefinition(
                id = SOUND_EFFECT_WINDOW,
                localId = "sound_effect_window",
                displayName = "声音窗口",
                description = "在窗口起点播放一次声音资源。",
                iconId = "sound",
                fields = listOf(
                    AuthoringFieldSchema("sound_id", AuthoringFieldType.STRING, ""),
                    AuthoringFieldSchema("volume", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("pitch", AuthoringFieldType.FLOAT, 1.0)
                ),
                defaultLengthSeconds = 0.05,
                defaultCapabilities = setOf(ActionWindowCapability.SOUND_EFFECT),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = ARROW_SPAWN_WINDOW,
                localId = "arrow_spawn_window",
                displayName = "箭矢生成窗口",
                description = "在窗口起点生成一次箭矢或散射箭矢。",
                iconId = "bow",
                fields = listOf(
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
                    AuthoringFieldSchema("lead_seconds", AuthoringFieldType.FLOAT, 0.1)
                ),
                defaultLengthSeconds = 0.05,
                defaultCapabilities = setOf(ActionWindowCapability.ARROW_PROJECTILE),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = PARTICLE_EFFECT_WINDOW,
                localId = "particle_effect_window",
                displayName = "粒子效果窗口",
                description = "在 Action 时间范围内播放自定义或原版粒子。",
                iconId = "particle",
                fields = particleFields(includeSource = true),
                defaultLengthSeconds = 1.0,
                defaultCapabilities = setOf(ActionWindowCapability.PARTICLE_EFFECT),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = VANILLA_PARTICLE_WINDOW,
                localId = "vanilla_particle_window",
                displayName = "原版粒子窗口",
                description = "在 Action 时间范围内播放原版 Minecraft 粒子。",
                iconId = "particle",
                fields = particleFields(includeSource = false),
                defaultLengthSeconds = 1.0,
                defaultCapabilities = setOf(ActionWindowCapability.PARTICLE_EFFECT),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = BLADE_TRAIL_WINDOW,
                localId = "blade_trail_window",
                displayName = "轨迹效果窗口",
                description = "在 Action 时间范围内绘制平面刀光或立方体拖尾。",
                iconId = "sword",
                fields = listOf(
                    AuthoringFieldSchema("shape", AuthoringFieldType.ENUM, "plane", listOf("plane", "box")),
                    AuthoringFieldSchema("bone", AuthoringFieldType.BONE, "rightItem"),
                    AuthoringFieldSchema("texture", AuthoringFieldType.STRING, "dbe:textures/test.png"),
                    AuthoringFieldSchema("offsetForward", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("offsetRight", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema("offsetUp", AuthoringFieldType.FLOAT, 0.0),
                    AuthoringFieldSchema(
                        "planeLength",
                        AuthoringFieldType.FLOAT,
                        1.2,
                        visibleWhen = mapOf("shape" to setOf("plane"))
                    ),
                    AuthoringFieldSchema(
                        "planeBandWidth",
                        AuthoringFieldType.FLOAT,
                        0.25,
                        visibleWhen = mapOf("shape" to setOf("plane"))
                    ),
                    AuthoringFieldSchema(
                        "boxLength",
                        AuthoringFieldType.FLOAT,
                        0.6,
                        visibleWhen = mapOf("shape" to setOf("box"))
                    ),
                    AuthoringFieldSchema(
                        "boxWidth",
                        AuthoringFieldType.FLOAT,
                        0.6,
                        visibleWhen = mapOf("shape" to setOf("box"))
                    ),
                    AuthoringFieldSchema(
                        "boxHeight",
                        AuthoringFieldType.FLOAT,
                        0.6,
                        visibleWhen = mapOf("shape" to setOf("box"))
                    ),
                    AuthoringFieldSchema("lifetime", AuthoringFieldType.INT, 15)
                ),
                defaultLengthSeconds = 0.3,
                defaultCapabilities = setOf(ActionWindowCapability.BLADE_TRAIL),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = CAMERA_SHAKE_WINDOW,
                localId = "camera_shake_window",
                displayName = "镜头抖动窗口",
                description = "在窗口时间内抖动动作执行者玩家的镜头。",
                iconId = "camera",
                fields = listOf(
                    AuthoringFieldSchema("strength", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("frequency", AuthoringFieldType.FLOAT, 3.0),
                    AuthoringFieldSchema(
                        "direction",
                        AuthoringFieldType.ENUM,
                        "all",
                        listOf("all", "yaw", "pitch", "roll")
                    ),
                    AuthoringFieldSchema("onHitOnly", AuthoringFieldType.BOOLEAN, false)
                ),
                defaultLengthSeconds = 0.2,
                defaultCapabilities = setOf(ActionWindowCapability.CAMERA_SHAKE),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = ATTACK_WINDOW,
                localId = "attack_window",
                displayName = "攻击窗口",
                description = "用于攻击判定的定时窗口。",
                iconId = "sword",
                fields = listOf(
                    AuthoringFieldSchema("windowId", AuthoringFieldType.STRING, "default"),
                    AuthoringFieldSchema("hitOnce", AuthoringFieldType.BOOLEAN, true),
                    AuthoringFieldSchema("sourceBone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("sourceSocket", AuthoringFieldType.SOCKET, ""),
                    AuthoringFieldSchema("hitboxShape", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
                    AuthoringFieldSchema("hitboxOffset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema("hit_sound_id", AuthoringFieldType.STRING, ""),
                    AuthoringFieldSchema("hit_sound_volume", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("hit_sound_pitch", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema(
                        "attackId",
                        AuthoringFieldType.STRING,
                        "",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema(
                        "enterTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.attack.hit_window.open",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema(
                        "exitTag",
                        AuthoringFieldType.GAMEPLAY_TAG,
                        "ability.attack.hit_window.close",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    )
                ),
                defaultCapabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.ATTACK_HITBOX
                ),
                installDefaultTemplate = true,
                supportsNotifyGraph = true
            ),
            ActionWindowTypeDefinition(
                id = COLLISION_WINDOW,
                localId = "collision_window",
                displayName = "独立碰撞框窗口",
                description = "在动作时间范围内检测接触，不参与伤害或防御结算。",
                iconId = "box",
                fields = listOf(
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
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    )
                ),
                defaultCapabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.COLLISION_HITBOX
                ),
                installDefaultTemplate = true
            ),
            ActionWindowTypeDefinition(
                id = DEFENSE_WINDOW,
                localId = "defense_window",
                displayName = "防御窗口",
                description = "在动作时间范围内提供格挡或招架碰撞框。",
                iconId = "shield",
                fields = listOf(
                    AuthoringFieldSchema("windowId", AuthoringFieldType.STRING, "default"),
                    AuthoringFieldSchema("sourceBone", AuthoringFieldType.BONE, ""),
                    AuthoringFieldSchema("sourceSocket", AuthoringFieldType.SOCKET, ""),
                    AuthoringFieldSchema("hitboxShape", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
                    AuthoringFieldSchema("hitboxOffset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
                    AuthoringFieldSchema(
                        "defenseId",
                        AuthoringFieldType.STRING,
                        "",
                        editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema(
                        "defenseMode",
                        AuthoringFieldType.ENUM,
                        "block",
                        listOf("block", "parry"),
                        AuthoringFieldEditorPlacement.DEDICATED
                    ),
                    AuthoringFieldSchema("damageImmunity", AuthoringFieldType.FLOAT, 1.0),
                    AuthoringFieldSchema("noVolume", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("cacheAttackPreview", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("ignoreProjectiles", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("tumbleProjectiles", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema("enterTag", AuthoringFieldType.GAMEPLAY_TAG, "ability.defense.hit_window.open", editorPlacement = AuthoringFieldEditorPlacement.DEDICATED),
                    AuthoringFieldSchema("exitTag", AuthoringFieldType.GAMEPLAY_TAG, "ability.defense.hit_window.close", editorPlacement = AuthoringFieldEditorPlacement.DEDICATED)
                ),
                defaultCapabilities = setOf(
                    ActionWindowCapability.NOTIFY_GRAPH,
                    ActionWindowCapability.DEFENSE_HITBOX
                ),
                installDefaultTemplate = true,
                supportsNotifyGraph = true
            ),
            ActionWindowTypeDefinition(
                id = INPUT_ROUTING_WINDOW,
                localId = "input_routing_window",
                displayName = "输入导向窗口",
                description = "直接接收窗口内输入，也可消费此前缓存，并导向 Section 或 Action。",
                iconId = "route",
                fields = listOf(
                    AuthoringFieldSchema("inputTag", AuthoringFieldType.GAMEPLAY_TAG, ""),
                    AuthoringFieldSchema(
                        "routeTarget",
                        AuthoringFieldType.ENUM,
                        "internal_section",
                        listOf("internal_section", "action", "external_section")
                    ),
                    AuthoringFieldSchema(
                        "targetSection",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("internal_section", "external_section"))
                    ),
                    AuthoringFieldSchema(
                        "targetPack",
                        AuthoringFieldType.STRING,
                        "default",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section"))
                    ),
                    AuthoringFieldSchema(
                        "targetAction",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section"))
                    ),
                    AuthoringFieldSchema(
                        "targetSlot",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action", "external_section"))
                    ),
                    AuthoringFieldSchema(
                        "startingSection",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = mapOf("routeTarget" to setOf("action"))
                    ),
                    AuthoringFieldSchema("priority", AuthoringFieldType.INT, 0)
                ),
                defaultCapabilities = setOf(ActionWindowCapability.INPUT_ROUTING),
                installDefaultTemplate = true,
                supportsNotifyGraph = true
            ),
            ActionWindowTypeDefinition(
                id = PRE_INPUT_WINDOW,
                localId = "pre_input_window",
                displayName = "预输入窗口",
                description = "缓存窗口内收到的所有映射输入，供后续导向窗口消费。",
                iconId = "queue",
                fields = listOf(
                    AuthoringFieldSchema("cacheSeconds", AuthoringFieldType.FLOAT, 0.5),
                    AuthoringFieldSchema("priority", AuthoringFieldType.INT, 0)
                ),
                defaultCapabilities = setOf(ActionWindowCapability.INPUT_BUFFER),
                installDefaultTemplate = true,
                supportsNotifyGraph = true
            ),
            ActionWindowTypeDefinition(
                id = DEFAULT_WINDOW,
                localId = "default_window",
                displayName = "基础窗口",
                description = "执行通知子图的基础窗口。",
                iconId = "range",
                defaultCapabilities = setOf(ActionWindowCapability.NOTIFY_GRAPH)
            ),
            ActionWindowTypeDefinition(
                id = ATTACK_ATTRACTION_WINDOW,
                localId = "attack_attraction_window",
                displayName = "攻击吸附窗口",
                description = "窗口持续期间按剩余距离和剩余时间补足攻击位移。",
                iconId = "magnet",
                fields = listOf(
                    AuthoringFieldSchema("attractionDistance", AuthoringFieldType.FLOAT, 2.5)
                ),
                defaultCapabilities = setOf(ActionWindowCapability.ATTACK_ATTRACTION),
                installDefaultTemplate = true,
                supportsNotifyGraph = true
            ),
            ActionWindowTypeDefinition(
                id = TARGET_ALIGNMENT_WINDOW,
                localId = "target_alignment_window",
                displayName = "目标对齐窗口",
                description = "窗口期间持续朝向目标；开启仅对齐一次后，进入时对齐并保持方向。",
                iconId = "crosshair",
                fields = listOf(
                    AuthoringFieldSchema("alignOnce", AuthoringFieldType.BOOLEAN, false),
                    AuthoringFieldSchema(
                        "transitionSeconds",
                        AuthoringFieldType.FLOAT,
                        0.1,
                        visibleWhen = mapOf("alignOnce" to setOf("true"))
                    )
                ),
                defaultCapabilities = setOf(ActionWindowCapability.TARGET_ALIGNMENT),
                installDefaultTemplate = true,
                supportsNotifyGraph = true
            )
        )

        /** 标准注册表的惰性单例实例。 */
        private val standardRegistry: ActionWindowTypeRegistry by lazy {
            // Built on the first standard() call and then shared. Kotlin's lazy uses synchronized
            // initialization by default, so concurrent first calls receive the same instance.
            // Construction runs every built-in definition through register, so the fourteen ids
            // and the fourteen local ids must stay pairwise distinct or standard() will throw.
            ActionWindowTypeRegistry(STANDARD_DEFINITIONS)
        }

        /**
         * 构建粒子窗口字段列表。
         *
         * @param includeSource 是否包含粒子源选择字段（自定义 vs 原版）
         * @return 字段模式列表
         */
        private fun particleFields(includeSource: Boolean): List<AuthoringFieldSchema> {
            // Only the variant with a source selector gates fields on it. With includeSource, the
            // vanilla-specific fields depend on particle_source being "vanilla". Without it, they
            // receive an empty condition map, because that list has no particle_source field to
            // refer to.
            val vanillaOnly = if (includeSource) mapOf("particle_source" to setOf("vanilla")) else emptyMap()
            // The returned order follows the add calls. With includeSource the list has sixteen
            // entries, beginning with particle_source and ending with glow_override. Without it
            // there are fourteen, beginning with particle_id and ending with end_mode.
            return buildList {
                // The selector is added first for the custom/vanilla particle window. Its default
                // "custom" does not match the "vanilla" value that the gated fields name in their
                // visibleWhen condition.
                if (includeSource) {
                    add(
                        AuthoringFieldSchema(
                            "particle_source",
                            AuthoringFieldType.ENUM,
                            "custom",
                            listOf("custom", "vanilla")
                        )
                    )
                }
                // particle_id and required_tag appear in both variants, each with an empty-string
                // default and no visibility condition.
                add(AuthoringFieldSchema("particle_id", AuthoringFieldType.STRING, ""))
                add(AuthoringFieldSchema("required_tag", AuthoringFieldType.GAMEPLAY_TAG, ""))
                // This is the first of three fields gated by vanillaOnly; spread and speed are the
                // other two.
                add(
                    AuthoringFieldSchema(
                        "vanilla_options",
                        AuthoringFieldType.STRING,
                        "",
                        visibleWhen = vanillaOnly
                    )
                )
                // count, position_mode, play_mode and end_mode are shared by both variants, and
                // none of them carries a visibleWhen condition.
                add(AuthoringFieldSchema("count", AuthoringFieldType.INT, 1))
                // Offers world, follow_bone and bone_fixed. The position, bone and offset fields
                // that follow are listed unconditionally and have no visibleWhen tied to this
                // choice.
                add(
                    AuthoringFieldSchema(
                        "position_mode",
                        AuthoringFieldType.ENUM,
                        "world",
                        listOf("world", "follow_bone", "bone_fixed")
                    )
                )
                add(AuthoringFieldSchema("position", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)))
                add(AuthoringFieldSchema("bone", AuthoringFieldType.BONE, ""))
                add(AuthoringFieldSchema("offset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)))
                add(AuthoringFieldSchema("rotation", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)))
                add(AuthoringFieldSchema("range", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)))
                add(
                    AuthoringFieldSchema(
                        "spread",
                        AuthoringFieldType.VEC3,
                        listOf(0.0, 0.0, 0.0),
                        visibleWhen = vanillaOnly
                    )
                )
                // This particle speed field belongs to the particle definitions' own field lists.
                // The arrow spawn window has a separate speed field of the same name in its list,
                // with a different default.
                add(
                    AuthoringFieldSchema(
                        "speed",
                        AuthoringFieldType.FLOAT,
                        0.0,
                        visibleWhen = vanillaOnly
                    )
                )
                add(
                    AuthoringFieldSchema(
                        "play_mode",
                        AuthoringFieldType.ENUM,
                        "once",
                        listOf("once", "continuous")
                    )
                )
                add(
                    AuthoringFieldSchema(
                        "end_mode",
                        AuthoringFieldType.ENUM,
                        "remove",
                        listOf("remove", "stop_emitting", "let_finish")
                    )
                )
                // Only the variant with a source selector gets glow_override, so the vanilla
                // particle window has no such field. Each particleFields call creates its own
                // JsonObject default.
                if (includeSource) {
                    // Uses DEDICATED placement, like the id and tag fields of the attack,
                    // collision and defense windows, whereas all other particle fields leave the
                    // placement argument at its default.
                    add(
                        AuthoringFieldSchema(
                            "glow_override",
                            AuthoringFieldType.JSON,
                            JsonObject(),
                            editorPlacement = AuthoringFieldEditorPlacement.DEDICATED
                        )
                    )
                }
            }
        }

        /**
         * 获取标准注册表实例。
         *
         * @return 包含所有内置动作窗口插件的注册表
         */
        fun standard(): ActionWindowTypeRegistry = standardRegistry

        /**
         * 创建空白注册表实例。
         *
         * @return 不包含任何插件的空注册表
         */
        fun empty(): ActionWindowTypeRegistry = ActionWindowTypeRegistry(emptyList())
    }
}
