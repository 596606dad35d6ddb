/*
 * Maps animation graph node specs to editor display data: translation keys or readable labels,
 * categories, parameter order and hidden parameters, plus Chinese text for when no translation is
 * found. The shared node catalog seeds the sets of known node ids and field keys. Those sets
 * decide whether nodeName, nodeDescription and fieldLabel return a translation key or a humanized
 * literal. Hand-written tables keyed by full namespaced implId override catalog data for category,
 * parameter order and hidden parameters. chineseFallback first tries a bundled zh_cn JSON
 * resource, then builds text from explicit tables and a per-word dictionary after normalizing the
 * key. All tables are read-only; the two lazy sets and the resource map are built once, on first
 * use.
 */
package cn.velvatec.tools.blueprint.client.mgmc

import cn.velvatec.animation_graph.catalog.NodeSpecDto
import cn.velvatec.animation_graph.catalog.SparkNodeCatalog
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Holds no mutable state, so the public functions can be called in any order. The first call that
 * touches knownNodeIds, knownFieldKeys or zhCnLabels reads the catalog or the resource. Kotlin's
 * default lazy mode initializes each of these once, even under concurrent access.
 */
object AnimationNodeUiCatalog {
    /**
     * Root category key. localizationKeys adds it next to the same literal written out, and the
     * set keeps a single copy. Each Category key below equals this prefix plus a dot and the
     * lowercase entry name, but nothing derives the keys from it.
     */
    private const val CATEGORY_PREFIX = "node_category.sparkcore"

    /**
     * category() returns the key string rather than the enum, so callers get a translation key
     * directly. localizationKeys adds these keys in entry order through Category.entries.
     */
    enum class Category(val key: String) {
        SETTINGS("node_category.sparkcore.settings"),
        SOURCES("node_category.sparkcore.sources"),
        LOGIC("node_category.sparkcore.logic"),
        BLENDING("node_category.sparkcore.blending"),
        MODIFIERS("node_category.sparkcore.modifiers"),
        SKELETAL("node_category.sparkcore.skeletal"),
        STRUCTURE("node_category.sparkcore.structure"),
        RIGPASS("node_category.sparkcore.rigpass"),
        OUTPUTS("node_category.sparkcore.outputs"),
        SENSORS("node_category.sparkcore.sensors"),
        STATE("node_category.sparkcore.state"),
        UTILITIES("node_category.sparkcore.utilities"),
    }

    /**
     * Keeps only the part after the first colon of each catalog implId, so the namespace is
     * dropped. Any implId whose local part matches a catalog node counts as known, whatever its
     * namespace. The set is filled from getAllNodeSpecs on first access and then reused, so later
     * catalog changes are not seen.
     */
    private val knownNodeIds: Set<String> by lazy {
        SparkNodeCatalog.getAllNodeSpecs().map { it.implId.localId() }.toSet()
    }

    /**
     * Field names treated as having translation keys even when no catalog spec declares them. Both
     * snake_case and camelCase spellings are listed because fieldLabel compares names exactly.
     * Repeated literals collapse into one set element. The set is merged into knownFieldKeys and
     * read nowhere else.
     */
    private val staticFieldKeys: Set<String> = setOf(
        "graph_id", "skeleton_id", "parallelism", "parameters_json", "blend_profiles_json", "blend_spaces_json",
        "rig_pass_enabled", "rig_pass_graph_id", "rig_pass_budget_json", "metadata_json",
        "animation_name", "animationName", "default_animation", "play_speed", "playSpeed", "in_transition_time", "inTransitionTime",
        "out_transition_time", "outTransitionTime", "inertial_interrupt", "inertialInterrupt", "enable_inertial_interrupt", "enableInertialInterrupt",
        "transition_mode", "transitionMode", "request_transition_mode", "requestTransitionMode", "use_explicit_frame", "useExplicitFrame",
        "explicit_frame", "explicitFrame", "explicit_frame_rate", "explicitFrameRate", "fixed_sample_time", "fixedSampleTime",
        "fixed_sample_phase", "fixedSamplePhase", "teleport_to_explicit_time", "teleportToExplicitTime", "loop",
        "sync_group", "syncGroup", "sync_method", "syncMethod", "sync_role", "syncRole", "marker_name", "markerName",
        "previous_marker", "previousMarker", "next_marker", "nextMarker", "respect_marker_order", "respectMarkerOrder",
        "override_position_as_leader", "overridePositionAsLeader",
        "clip_tag", "clipTag", "trigger", "trigger_name", "triggerName", "source", "parameter_key", "parameterKey", "parameter_mode", "parameterMode",
        "trigger_on_initial", "triggerOnInitial", "request_name_key", "requestNameKey", "request_id_key", "requestIdKey",
        "request_nonce_key", "requestNonceKey", "request_payload_key", "requestPayloadKey",
        "event_key", "eventKey", "event_id_key", "eventIdKey", "event_payload_key", "eventPayloadKey",
        "priority", "enter_time", "enterTime", "exit_time", "exitTime", "max_weight", "maxWeight", "exit_mode", "exitMode",
        "exit_clip_tag", "exitClipTag", "exit_remaining", "exitRemaining", "exit_time_threshold", "exitTimeThreshold", "duration",
        "min_active_time", "minActiveTime", "max_duration", "maxDuration", "root_motion_source", "rootMotionSource",
        "strip_root_motion_pose_yaw", "stripRootMotionPoseYaw", "strip_root_motion_pose_yaw_bone", "stripRootMotionPoseYawBone",
        "axis_mask", "axisMask", "root_motion_weight", "rootMotionWeight", "animation_weight", "animationWeight", "rotation_scale", "rotationScale",
        "vanilla_movement_retention", "vanillaMovementRetention", "root_bone", "rootBone", "axis_x", "axisX", "axis_y", "axisY", "axis_z", "axisZ", "axis_yaw", "axisYaw",
        "inputPose", "sourcePose", "pose", "value", "weight", "result", "a", "b", "min", "max",
        "condition", "true_weight", "false_weight", "smooth_time", "enter_smooth_time", "exit_smooth_time", "true_value", "false_value",
        "poseA", "poseB", "basePose", "base", "action", "layer0", "layer1", "layer2", "layer3", "snapshot", "trigger",
        "in", "out", "table", "key", "default", "items", "fallback", "alpha", "alpha_source", "alpha_curve_name", "alpha_scale", "alpha_bias", "alpha_min", "alpha_max", "alpha_smooth_time",
        "always_update_children", "reset_child_on_activation", "root_motion_source",
        "blend_param", "thresholds", "wrap_input", "input_min", "input_max", "blend_param_smooth_time", "weight_smooth_time",
        "blend_space_id", "x", "y",
        "blend_profile_id", "layer0_weight", "layer0_mask", "layer0_mask_inverted", "layer1_weight", "layer1_mask", "layer1_mask_inverted",
        "layer2_weight", "layer2_mask", "layer2_mask_inverted", "layer3_weight", "layer3_mask", "layer3_mask_inverted",
        "force_update_layers", "mesh_space_rotation_blend", "mesh_space_scale_blend",
        "move_direction", "look_direction", "direction_mode", "rotation_interp_speed", "max_rotation_rate", "direction_change_threshold",
        "warp_yaw", "warp_intensity", "warp_bones", "spine_weights", "blend_in_time", "blend_out_time", "locomotion_direction", "locomotion_speed",
        "animated_speed", "stride_scale_mode", "manual_stride_scale", "pelvis_bone", "pelvis_ik_foot_solver", "left_foot_bone", "right_foot_bone",
        "left_thigh_bone", "right_thigh_bone", "stride_warping_blend_alpha", "floor_normal_direction", "gravity_direction", "direction_space",
        "compensate_ik_using_fk_thigh_rotation", "clamp_ik_using_fk_limits", "orient_stride_direction_using_floor_normal",
        "min_root_motion_speed_threshold",
        "script", "affected_bones", "intensity", "distance_traveled", "curve_type", "play_rate_clamp", "previous_time",
        "sub_graph_id", "param_bindings", "chain", "chain_id", "target_position", "effector_space", "vertical_only_target",
        "effector_reference_bone", "joint_target_space", "joint_target_reference_bone",
        "pole_target", "pole_target_bone", "pole_target_follow_chain", "pole_angle_deg", "joint_target", "joint_constraints", "solve_distance_threshold", "max_iteration_attempts",
        "influence", "allow_stretching", "start_stretch_ratio", "max_stretch_scale",
        "virtual_ik", "virtual_rig", "leg_side", "effector_id", "use_explicit_target",
        "foot_locking_enabled", "foot_locking_alpha", "foot_lock_angle_limit_deg",
        "soft_ik_enabled", "soft_ik_ratio",
        "ik_solver", "prefer_two_bone", "allow_two_bone_with_constraints",
        "ccdik_max_iterations", "ccdik_solve_distance_threshold", "ccdik_joint_angle_limits_deg",
        "bone_name", "target_space", "look_axis", "up_axis", "rotation_mode", "max_angle_deg", "interp_speed",
        "translation_mode", "translation", "rotation", "scale_mode", "scale",
        "space", "curve_map", "curve_names", "curve_values", "apply_mode",
        "trace_start_offset", "trace_end_offset", "sweep_radius",
        "ikEnv", "ik_env", "side", "group", "owner", "mode", "enabled", "clear", "clear_on_disable", "source",
        "request", "target_y_margin",
        "planner_key", "gait_policy",
        "speed_id", "start_multiplier", "end_multiplier", "duration_seconds",
    )

    /**
     * Keys are full namespaced implIds, unlike knownNodeIds, so hiddenParams must get the implId
     * with its prefix. This table is only a lookup; what happens to the listed params depends on
     * the caller.
     */
    private val hiddenParamsByNode: Map<String, Set<String>> = mapOf(
        "sparkcore:action_section_jump" to setOf("triggerKey", "trigger_key"),
        "sparkcore:ik" to setOf("pole_target", "joint_target", "joint_target_reference_bone"),
        "sparkcore:fabrik_ik" to setOf("pole_target", "joint_target", "joint_target_reference_bone"),
        "sparkcore:leg_ik" to setOf("pole_target", "target_position"),
        "sparkcore:layered_blend" to setOf(
            "layer_count",
            "layer0_weight",
            "layer0_mask",
            "layer0_mask_inverted",
            "layer1_weight",
            "layer1_mask",
            "layer1_mask_inverted",
            "layer2_weight",
            "layer2_mask",
            "layer2_mask_inverted",
            "layer3_weight",
            "layer3_mask",
            "layer3_mask_inverted",
            "mesh_space_rotation_blend",
            "mesh_space_scale_blend",
        ),
    )

    /**
     * category() reads this table first, and an entry here wins over logicNodes and over the
     * spec's type string. Matching is on the full implId, and more than one namespace appears
     * among the keys.
     */
    private val categoryByNode: Map<String, Category> = mapOf(
        "sparkcore:graph_settings" to Category.SETTINGS,
        "sparkcore:clip" to Category.SOURCES,
        "sparkcore:sequence_evaluator" to Category.SOURCES,
        "sparkcore:value" to Category.SOURCES,
        "sparkcore:dynamic_weight" to Category.BLENDING,
        "sparkcore:state_machine" to Category.SOURCES,
        "sparkcore:transition_pose_evaluator" to Category.SOURCES,
        "sparkcore:blend_2" to Category.BLENDING,
        "sparkcore:blend_1d" to Category.BLENDING,
        "sparkcore:blend_space_player" to Category.BLENDING,
        "sparkcore:blend_with_profile" to Category.BLENDING,
        "sparkcore:layered_blend" to Category.BLENDING,
        "sparkcore:orientation_warp" to Category.MODIFIERS,
        "sparkcore:stride_warp" to Category.MODIFIERS,
        "sparkcore:advance_time_by_distance" to Category.MODIFIERS,
        "sparkcore:modify_curve" to Category.MODIFIERS,
        "sparkcore:player_speed_transition" to Category.MODIFIERS,
        "sparkcore:ik" to Category.SKELETAL,
        "sparkcore:fabrik_ik" to Category.SKELETAL,
        "sparkcore:leg_ik" to Category.SKELETAL,
        "sparkcore:look_at" to Category.SKELETAL,
        "dbe_npc:target_height_align" to Category.SKELETAL,
        "sparkcore:root_motion" to Category.OUTPUTS,
        "sparkcore:modify_bone" to Category.SKELETAL,
        "sparkcore:movement_lean" to Category.SKELETAL,
        "sparkcore:sub_graph" to Category.STRUCTURE,
        "sparkcore:reroute" to Category.STRUCTURE,
        "sparkcore:sync" to Category.STRUCTURE,
        "sparkcore:action_trigger" to Category.STATE,
        "sparkcore:action_section_jump" to Category.STATE,
        "sparkcore:action_slot" to Category.SOURCES,
        "sparkcore:active_animation" to Category.STATE,
        "sparkcore:action_blend" to Category.BLENDING,
        "sparkcore:layer_mixer" to Category.BLENDING,
        "sparkcore:has_gameplay_tag" to Category.SENSORS,
        "sparkcore:rigpass_ik_env" to Category.RIGPASS,
        "sparkcore:rigpass_output" to Category.RIGPASS,
        "sparkcore:ik_foot_info" to Category.RIGPASS,
        "sparkcore:final_pose" to Category.OUTPUTS,
        "sparkcore:mesh_comp_output" to Category.OUTPUTS,
    )

    /**
     * Read only after categoryByNode misses. A node in this set gets LOGIC whatever its spec type
     * says.
     */
    private val logicNodes: Set<String> = setOf(
        "sparkcore:not",
        "sparkcore:add",
        "sparkcore:subtract",
        "sparkcore:multiply",
        "sparkcore:clamp",
        "sparkcore:max",
        "sparkcore:float_in_range",
        "sparkcore:select",
        "sparkcore:greater",
        "sparkcore:and",
        "sparkcore:or",
        "sparkcore:select_higher",
    )

    /**
     * Union of the static list with every catalog spec's input port names, output port names and
     * default parameter keys. It is built once, on first use by fieldLabel or localizationKeys.
     * Because it is one flat set, a name known for one node counts as known for every node.
     */
    private val knownFieldKeys: Set<String> by lazy {
        buildSet {
            addAll(staticFieldKeys)
            SparkNodeCatalog.getAllNodeSpecs().forEach { spec ->
                addAll(spec.input_ports.map { it.name })
                addAll(spec.output_ports.map { it.name })
                // Default parameter keys of catalog specs are included, so for a catalog spec
                // every name paramOrder returns gets a port key from fieldLabel.
                addAll(spec.default_params.keys)
            }
        }
    }

    /**
     * Preferred display order per full implId. A list may name keys the node does not have,
     * including both spellings of one key. paramOrder drops any name not present in the spec's
     * defaults, so such extra names have no effect, and defaults not named here are appended
     * after.
     */
    private val paramOrderByNode: Map<String, List<String>> = mapOf(
        "sparkcore:clip" to listOf(
            "animation_name", "animationName", "play_speed", "playSpeed", "loop", "in_transition_time", "inTransitionTime",
            "out_transition_time", "outTransitionTime", "inertial_interrupt", "inertialInterrupt",
            "transition_mode", "transitionMode", "sync_group", "syncGroup", "sync_method", "syncMethod", "sync_role", "syncRole",
            "override_position_as_leader", "overridePositionAsLeader", "sync_marker_remap", "syncMarkerRemap", "clip_tag", "clipTag", "trigger_name", "triggerName", "request_transition_mode", "requestTransitionMode",
            "strip_root_motion_pose_yaw", "stripRootMotionPoseYaw", "strip_root_motion_pose_yaw_bone", "stripRootMotionPoseYawBone",
            "use_explicit_frame", "useExplicitFrame", "explicit_frame", "explicitFrame", "explicit_frame_rate", "explicitFrameRate",
            "fixed_sample_time", "fixedSampleTime", "fixed_sample_phase", "fixedSamplePhase", "teleport_to_explicit_time", "teleportToExplicitTime",
            "reinitialization_behavior", "reinitializationBehavior", "start_position", "startPosition",
        ),
        "sparkcore:action_slot" to listOf("slot_id", "slotId"),
        "sparkcore:damaged_animation_player" to listOf(
            "parameter_names", "default_animation", "play_speed", "loop", "in_transition_time", "out_transition_time", "inertial_interrupt",
            "transition_mode", "request_transition_mode", "sync_group", "sync_method", "sync_role",
            "override_position_as_leader", "sync_marker_remap", "clip_tag", "strip_root_motion_pose_yaw", "strip_root_motion_pose_yaw_bone",
        ),
        "sparkcore:sequence_evaluator" to listOf(
            "animation_name", "animationName", "use_explicit_frame", "useExplicitFrame", "explicit_frame", "explicitFrame", "explicit_frame_rate", "explicitFrameRate",
            "fixed_sample_time", "fixedSampleTime", "fixed_sample_phase", "fixedSamplePhase", "teleport_to_explicit_time", "teleportToExplicitTime",
            "reinitialization_behavior", "reinitializationBehavior", "start_position", "startPosition",
            "loop", "sync_group", "syncGroup", "sync_method", "syncMethod", "sync_role", "syncRole", "override_position_as_leader", "overridePositionAsLeader",
            "sync_marker_remap", "syncMarkerRemap", "clip_tag", "clipTag", "strip_root_motion_pose_yaw", "stripRootMotionPoseYaw", "strip_root_motion_pose_yaw_bone", "stripRootMotionPoseYawBone",
        ),
        "sparkcore:blend_2" to listOf(
            "alpha", "alpha_source", "alpha_curve_name", "alpha_scale", "alpha_bias", "alpha_min", "alpha_max", "alpha_smooth_time",
            "always_update_children", "reset_child_on_activation", "root_motion_source", "linear_rotation_bones",
        ),
        "sparkcore:dynamic_weight" to listOf(
            "condition", "true_weight", "false_weight", "enter_smooth_time", "exit_smooth_time",
        ),
        "sparkcore:has_gameplay_tag" to listOf("tag", "exact"),
        "sparkcore:action_trigger" to listOf(
            "trigger_name", "source", "parameter_key", "parameter_mode", "trigger_on_initial",
            "request_name_key", "request_id_key", "request_nonce_key", "request_payload_key",
            "event_key", "event_id_key", "event_payload_key",
        ),
        "sparkcore:action_section_jump" to listOf("action_id", "actionId", "pack_id", "packId", "section_name", "sectionName", "trigger", "trigger_edge", "triggerEdge"),
        "sparkcore:active_animation" to listOf(
            "priority", "enter_time", "exit_time", "max_weight", "exit_mode", "exit_remaining", "exit_clip_tag", "exit_time_threshold",
            "duration", "min_active_time", "max_duration",
        ),
        "sparkcore:action_blend" to listOf("max_weight", "root_motion_source"),
        "sparkcore:blend_1d" to listOf("blend_param", "thresholds", "wrap_input", "input_min", "input_max", "blend_param_smooth_time", "weight_smooth_time"),
        "sparkcore:blend_space_player" to listOf(
            "blend_space_id", "x", "y",
            "play_speed",
            "loop",
            "in_transition_time", "inTransitionTime", "out_transition_time", "outTransitionTime",
            "notify_trigger_mode", "notifyTriggerMode", "notify_trigger_weight_threshold", "notifyTriggerWeightThreshold",
            "sync_group", "sync_method", "sync_role",
            "override_position_as_leader", "sync_marker_remap", "clip_tag",
            "strip_root_motion_pose_yaw", "strip_root_motion_pose_yaw_bone",
        ),
        "sparkcore:blend_pose_by_enum" to listOf("enum", "cases", "default_port", "blend_time", "always_update_children"),
        "sparkcore:layered_blend" to listOf(
            "layer_count",
            "layer0_weight", "layer0_mask", "layer0_mask_inverted",
            "layer1_weight", "layer1_mask", "layer1_mask_inverted",
            "layer2_weight", "layer2_mask", "layer2_mask_inverted",
            "layer3_weight", "layer3_mask", "layer3_mask_inverted",
            "root_motion_source",
        ),
        "sparkcore:layer_mixer" to listOf(
            "entry_count",
            "entry0_layer",
            "entry0_additive",
            "entry0_weight_mode",
            "entry0_condition",
            "entry0_max_weight",
            "entry0_weight",
            "entry0_mask",
            "entry0_mask_inverted",
            "root_motion_source",
            "force_update_entries",
        ),
        "sparkcore:root_motion" to listOf(
            "enabled",
            "root_motion_weight",
            "rotation_scale",
            "vanilla_movement_retention",
            "root_bone",
            "axis_x",
            "axis_y",
            "axis_z",
            "axis_yaw",
        ),
        "sparkcore:blend_with_profile" to listOf("alpha", "blend_profile_id"),
        "sparkcore:stride_warp" to listOf(
            "locomotion_direction",
            "locomotion_speed",
            "animated_speed",
            "stride_scale_mode",
            "manual_stride_scale",
            "pelvis_bone",
            "pelvis_ik_foot_solver",
            "left_foot_bone",
            "right_foot_bone",
            "left_thigh_bone",
            "right_thigh_bone",
            "stride_warping_blend_alpha",
            "floor_normal_direction",
            "gravity_direction",
            "direction_space",
            "compensate_ik_using_fk_thigh_rotation",
            "clamp_ik_using_fk_limits",
            "orient_stride_direction_using_floor_normal",
            "min_root_motion_speed_threshold",
        ),
        "sparkcore:ik" to listOf(
            "chain", "chain_id", "target_position", "effector_space", "effector_reference_bone",
            "pole_target", "joint_target_space", "joint_target_reference_bone", "pole_angle_deg",
            "influence", "allow_stretching", "start_stretch_ratio", "max_stretch_scale", "virtual_ik", "virtual_rig",
        ),
        "sparkcore:fabrik_ik" to listOf(
            "chain", "chain_id", "target_position", "effector_space", "joint_target", "joint_target_space",
            "pole_angle_deg", "joint_constraints", "solve_distance_threshold", "max_iteration_attempts",
            "influence", "virtual_ik", "virtual_rig",
        ),
        "sparkcore:leg_ik" to listOf(
            "chain", "chain_id", "leg_side", "effector_id", "target_position", "effector_space", "vertical_only_target",
            "pelvis_bone", "pole_target", "pole_target_bone", "pole_target_follow_chain", "pole_angle_deg",
            "use_explicit_target", "foot_locking_enabled", "foot_locking_alpha", "foot_lock_angle_limit_deg",
            "soft_ik_enabled", "soft_ik_ratio",
        ),
        "sparkcore:stair_takeover_path" to listOf(
            "enabled", "planner_key", "gait_policy", "target_y_margin",
            "min_move_intent", "min_step_rise", "min_step_drop",
            "max_step_height", "max_step_drop", "minimum_speed_hint", "entry_lock_ticks",
        ),
        "sparkcore:locomotion_facing_owner" to listOf("owner", "enabled", "clear", "clear_on_disable", "source"),
        "sparkcore:head_look_control" to listOf("animation_weight"),
        "sparkcore:movement_lean" to listOf(
            "full_body_bone",
            "body_bone",
            "head_bone",
            "left_leg_bone",
            "right_leg_bone",
            "full_body_weight",
            "body_weight",
            "head_weight",
            "outside_leg_weight",
            "inside_leg_counter_weight",
            "disable_airborne",
            "max_lean_angle_deg",
            "full_lean_turn_speed_deg_per_second",
            "full_lean_movement_speed_blocks_per_second",
            "lean_speed_deg_per_second",
            "return_speed_deg_per_second",
            "alpha",
        ),
        "dbe_npc:target_height_align" to listOf(
            "body_bone",
            "head_bone",
            "body_weight",
            "head_weight",
            "max_up_angle_deg",
            "max_down_angle_deg",
            "interp_speed",
            "alpha",
        ),
        "sparkcore:player_speed_transition" to listOf("speed_id", "enabled", "start_multiplier", "end_multiplier", "duration_seconds"),
        "sparkcore:sub_graph" to listOf("sub_graph_id", "param_bindings"),
        "sparkcore:sync" to listOf(
            "sync_group", "syncGroup", "sync_method", "syncMethod",
            "sync_role", "syncRole", "override_position_as_leader", "overridePositionAsLeader",
        ),
        "sparkcore:rigpass_ik_env" to listOf("trace_start_offset", "trace_end_offset", "sweep_radius"),
    )

    /**
     * Covers numbered entry fields for any index, such as entry0 or entry12_mask_inverted, which
     * cannot be listed in advance. fieldLabel applies it with matches(), so the whole name must
     * fit. Under whole-string matching, the alternation backtracks from mask to mask_inverted, and
     * from weight_mode on to weight, when the first choice fails. dynamicEntryFieldName uses the
     * same alternatives with capture groups.
     */
    private val dynamicFieldKeyPattern = Regex("entry\\d+(?:_(?:layer|additive|weight_mode|condition|max_weight|weight|mask|mask_inverted))?")

    /**
     * Chinese node names keyed by the normalized local id: lowercase, underscores, no namespace.
     * This is the form chineseNodeName looks up, and a match here wins over the word-by-word
     * phrase built from chineseTerms.
     */
    private val explicitNodeNamesZh: Map<String, String> = mapOf(
        "mc_tick_gate" to "MC Tick 门控",
        "action_slot" to "Action 插槽",
        "action_trigger" to "活动动画触发器",
        "action_section_jump" to "跳转到 Section",
        "active_animation" to "主动动画",
        "action_blend" to "活动动画混合",
        "mesh_buffer_envelope" to "网格缓冲包络",
        "mesh_comp_output" to "网格补偿输出",
        "mesh_offset_output" to "网格偏移输出",
        "movement_constraint_output" to "移动约束输出",
        "network_prediction_output" to "网络预测输出",
        "path_closest_point" to "路径最近点",
        "path_length" to "路径长度",
        "path_project_progress" to "路径投影进度",
        "path_sample" to "路径采样",
        "move_intent_resolver" to "移动意图解析",
        "list_filter" to "列表过滤",
        "list_sort" to "列表排序",
        "list_first" to "取列表首项",
        "predict_ik_planner_profile" to "PredictIK 规划配置",
        "predict_ik_support_profile" to "PredictIK 支撑配置",
        "predict_ik_support_select" to "PredictIK 支撑选择",
        "predict_ik_support_target" to "PredictIK 支撑目标",
        "predict_ik_step_path" to "PredictIK 步路径",
        "stair_probe" to "台阶探测",
        "stair_takeover_path" to "台阶接管路径",
        "recent_step_up_reducer" to "最近上台阶状态",
        "sync_group_phase_reset" to "同步组相位重置",
        "sync" to "同步作用域",
        "sequence_evaluator" to "序列求值器",
        "select_higher" to "选择较大值",
        "head_look_control" to "头部看向控制",
        "movement_lean" to "转弯倾斜",
        "player_speed_transition" to "设置玩家速度过渡",
        "blend_2" to "两动画混合",
        "dynamic_weight" to "动态权重",
        "layered_blend" to "分层动画混合",
        "layer_mixer" to "图层混合中心",
        "blend_pose_by_enum" to "按值选择姿势",
        "multi_way_blend" to "多路混合",
        "read_entity_motion" to "读取实体运动",
        "read_input_intent" to "读取输入意图",
        "read_bone_transform" to "读取骨骼变换",
        "read_root_motion_config" to "读取根运动配置",
        "read_root_motion_delta" to "读取根运动增量",
        "read_runtime_state" to "读取运行状态",
        "write_runtime_state" to "写入运行状态",
        "read_graph_param" to "读取图参数",
        "damaged_animation_player" to "受伤动画播放器",
        "read_parameter_channel" to "读取参数通道",
        "read_sync_marker_phase" to "读取同步标记相位",
        "sync_marker_time_to_closest" to "同步标记最近时间",
        "sync_marker_hit_this_frame" to "同步标记本帧命中",
        "sync_group_between_markers" to "同步组标记区间",
        "read_gameplay_tags" to "读取玩法标签",
        "has_gameplay_tag" to "角色标签权重",
        "is_notify_state_active" to "通知状态是否激活",
        "was_notify_triggered" to "通知是否触发",
        "debug_draw_output" to "调试绘制输出",
        "gameplay_event_output" to "玩法事件输出",
        "sample_time_output" to "采样时间输出",
        "sample_time_override" to "采样时间覆盖",
        "play_rate_output" to "播放速率输出",
        "root_motion_override_output" to "根运动覆盖输出",
        "root_motion" to "根运动",
        "root_bone_warp" to "根骨骼扭曲",
        "two_bone_ik" to "双骨骼 IK",
        "look_at" to "看向",
        "target_height_align" to "目标高低对齐",
    )

    /**
     * chineseFieldName reads this table after the numbered-entry check and before the per-word
     * fallback, with the name already normalized. For example, IKEnv normalizes to ikenv, because
     * the camelCase split only fires on a lowercase letter or digit followed by a capital.
     */
    private val explicitFieldNamesZh: Map<String, String> = mapOf(
        "input_pose" to "输入姿势",
        "full_body_bone" to "全身骨骼",
        "body_bone" to "身体骨骼",
        "left_leg_bone" to "左腿骨骼",
        "right_leg_bone" to "右腿骨骼",
        "full_body_weight" to "全身倾斜占比",
        "outside_leg_weight" to "外侧腿倾斜占比",
        "inside_leg_counter_weight" to "内侧腿反向倾斜占比",
        "disable_airborne" to "空中禁用",
        "max_lean_angle_deg" to "最大转弯倾角",
        "full_lean_turn_speed_deg_per_second" to "达到最大倾角的转速",
        "full_lean_movement_speed_blocks_per_second" to "达到最大倾角的移动速度",
        "lean_speed_deg_per_second" to "倾斜追赶速度",
        "return_speed_deg_per_second" to "回正速度",
        "head_bone" to "头部骨骼",
        "body_weight" to "身体占比",
        "head_weight" to "头部占比",
        "max_up_angle_deg" to "最大上仰角度",
        "max_down_angle_deg" to "最大下俯角度",
        "interp_speed" to "平滑速度",
        "source_pose" to "源姿势",
        "pose_a" to "原动画",
        "pose_b" to "目标动画",
        "base_pose" to "基础动画",
        "base" to "持续动画",
        "action" to "主动动画",
        "action_id" to "Action",
        "actionId" to "Action",
        "triggerEdge" to "触发方式",
        "trigger_edge" to "触发方式",
        "pack_id" to "资源包",
        "packId" to "资源包",
        "ik_env" to "IK 环境",
        "ikenv" to "IK 环境",
        "root_motion" to "根运动",
        "root_motion_source" to "根运动来源",
        "root_motion_weight" to "根运动比例",
        "rootmotion_weight" to "根运动比例",
        "animation_weight" to "动画占比",
        "animationweight" to "动画占比",
        "speed_id" to "速度控制ID",
        "start_multiplier" to "初始速度倍率",
        "end_multiplier" to "最终速度倍率",
        "duration_seconds" to "变化时间（秒）",
        "rotation_scale" to "RootYaw 比例",
        "vanilla_movement_retention" to "原版移动保留率",
        "root_bone" to "根骨骼",
        "axis_x" to "X 轴",
        "axis_y" to "Y 轴",
        "axis_z" to "Z 轴",
        "axis_yaw" to "Yaw 轴",
        "axis_mask" to "轴遮罩",
        "axismask" to "轴遮罩",
        "animation_name" to "动画名称",
        "animationName" to "动画名称",
        "default_animation" to "默认动画",
        "parameter_names" to "参数列表",
        "loop" to "是否循环",
        "strip_root_motion_pose_yaw" to "Strip根运动姿势Yaw",
        "stripRootMotionPoseYaw" to "Strip根运动姿势Yaw",
        "strip_root_motion_pose_yaw_bone" to "清理RootYaw骨骼",
        "stripRootMotionPoseYawBone" to "清理RootYaw骨骼",
        "sync_group" to "同步组",
        "sync_method" to "同步方法",
        "sync_role" to "同步角色",
        "sync_marker_remap" to "同步标记映射",
        "syncMarkerRemap" to "同步标记映射",
        "marker_name" to "标记名称",
        "previous_marker" to "前一标记",
        "next_marker" to "后一标记",
        "respect_marker_order" to "遵循标记顺序",
        "override_position_as_leader" to "作为 Leader 覆盖相位",
        "clip_tag" to "片段标签",
        "trigger" to "触发包",
        "trigger_name" to "触发名称",
        "triggerName" to "触发名称",
        "source" to "触发来源",
        "parameter_key" to "参数名",
        "parameterKey" to "参数名",
        "parameter_mode" to "参数模式",
        "parameterMode" to "参数模式",
        "trigger_on_initial" to "初始也触发",
        "triggerOnInitial" to "初始也触发",
        "request_name_key" to "请求名称参数",
        "requestNameKey" to "请求名称参数",
        "request_id_key" to "请求ID参数",
        "requestIdKey" to "请求ID参数",
        "request_nonce_key" to "请求编号参数",
        "requestNonceKey" to "请求编号参数",
        "request_payload_key" to "请求负载参数",
        "requestPayloadKey" to "请求负载参数",
        "event_key" to "事件名称参数",
        "eventKey" to "事件名称参数",
        "event_id_key" to "事件ID参数",
        "eventIdKey" to "事件ID参数",
        "event_payload_key" to "事件负载参数",
        "eventPayloadKey" to "事件负载参数",
        "priority" to "优先级",
        "enter_time" to "淡入时间",
        "enterTime" to "淡入时间",
        "exit_time" to "淡出时间",
        "exitTime" to "淡出时间",
        "max_weight" to "最大权重",
        "maxWeight" to "最大权重",
        "exit_mode" to "退出条件",
        "exitMode" to "退出条件",
        "exit_clip_tag" to "指定动画",
        "exitClipTag" to "指定动画",
        "exit_remaining" to "结尾容差",
        "exitRemaining" to "结尾容差",
        "exit_time_threshold" to "播放到时间",
        "exitTimeThreshold" to "播放到时间",
        "duration" to "固定持续时间",
        "min_active_time" to "最小激活时间",
        "max_duration" to "最大持续时间",
        "play_rate" to "播放速率",
        "play_speed" to "播放速度",
        "in_transition_time" to "进入时间",
        "inTransitionTime" to "进入时间",
        "out_transition_time" to "退出时间",
        "outTransitionTime" to "退出时间",
        "inertial_interrupt" to "惯性打断",
        "inertialInterrupt" to "惯性打断",
        "enable_inertial_interrupt" to "惯性打断",
        "enableInertialInterrupt" to "惯性打断",
        "transition_mode" to "普通过渡模式",
        "transitionMode" to "普通过渡模式",
        "request_transition_mode" to "触发过渡模式",
        "requestTransitionMode" to "触发过渡模式",
        "use_explicit_frame" to "使用显式帧",
        "useExplicitFrame" to "使用显式帧",
        "explicit_frame" to "显式帧",
        "explicitFrame" to "显式帧",
        "explicit_frame_rate" to "显式帧率",
        "explicitFrameRate" to "显式帧率",
        "fixed_sample_time" to "固定采样时间",
        "fixedSampleTime" to "固定采样时间",
        "fixed_sample_phase" to "固定采样相位",
        "fixedSamplePhase" to "固定采样相位",
        "teleport_to_explicit_time" to "显式时间跳转",
        "teleportToExplicitTime" to "显式时间跳转",
        "reinitialization_behavior" to "重初始化行为",
        "reinitializationBehavior" to "重初始化行为",
        "start_position" to "起始位置",
        "startPosition" to "起始位置",
        "sample_time" to "采样时间",
        "blend_alpha" to "混合 Alpha",
        "clear_on_disable" to "禁用时清除",
        "clear_missing" to "清除缺失项",
        "true_weight" to "满足时权重",
        "false_weight" to "未满足时权重",
        "enter_smooth_time" to "进入平滑时间",
        "exit_smooth_time" to "退出平滑时间",
        "smooth_time" to "平滑时间",
        "enum" to "选择值",
        "enum_value" to "选择值",
        "default_port" to "未匹配时使用",
        "defaultport" to "未匹配时使用",
        "blend_time" to "切换时间",
        "blendtime" to "切换时间",
        "cases" to "匹配表",
        "pose0" to "姿势 1",
        "pose1" to "姿势 2",
        "pose2" to "姿势 3",
        "pose3" to "姿势 4",
        "pose4" to "姿势 5",
        "pose5" to "姿势 6",
        "pose6" to "姿势 7",
        "pose7" to "姿势 8",
        "max_step_height" to "最大台阶高度",
        "min_step_height" to "最小台阶高度",
        "max_step_drop" to "最大下落高度",
        "min_step_drop" to "最小下落高度",
        "min_step_rise" to "最小上升高度",
        "forward_dir_world" to "世界前向",
        "support_ground_anchor" to "支撑地面锚点",
        "current_foot_world" to "当前足部世界位置",
        "target_ground" to "目标地面点",
        "start_ground" to "起始地面点",
        "path_result" to "路径结果",
        "stride_scale_mode" to "步幅缩放模式",
        "manual_stride_scale" to "手动步幅缩放",
        "pelvis_ik_foot_solver" to "骨盆 IK 求解器",
        "vertical_only_target" to "仅垂直目标",
        "pole_target_bone" to "极向目标骨骼",
        "pole_target_follow_chain" to "极向跟随链",
        "virtual_ik" to "虚拟 IK",
        "virtual_rig" to "虚拟 IK 骨架配置",
        "target_y_margin" to "目标 Y 余量",
        "planner_key" to "规划器键",
        "gait_policy" to "步态策略",
        "posea" to "原动画",
        "poseb" to "目标动画",
        "basepose" to "基础动画",
        "entry_count" to "条目数",
        "layer_count" to "替换层数",
        "layer0" to "替换动画 1",
        "layer0_weight" to "替换强度 1",
        "layer0_mask" to "覆盖范围 1",
        "layer0_mask_inverted" to "排除所填范围 1",
        "layer1" to "替换动画 2",
        "layer1_weight" to "替换强度 2",
        "layer1_mask" to "覆盖范围 2",
        "layer1_mask_inverted" to "排除所填范围 2",
        "layer2" to "替换动画 3",
        "layer2_weight" to "替换强度 3",
        "layer2_mask" to "覆盖范围 3",
        "layer2_mask_inverted" to "排除所填范围 3",
        "layer3" to "替换动画 4",
        "layer3_weight" to "替换强度 4",
        "layer3_mask" to "覆盖范围 4",
        "layer3_mask_inverted" to "排除所填范围 4",
        "force_update_layers" to "持续更新图层",
        "force_update_entries" to "持续更新条目",
        "alpha" to "混合强度",
        "alpha_source" to "强度来源",
        "alpha_curve_name" to "强度曲线",
        "alpha_smooth_time" to "强度平滑时间",
        "mode" to "模式",
    )

    /**
     * Per-word dictionary for chinesePhrase. Tokens are looked up exactly after normalization, so
     * only lowercase keys can match. Where a word appears twice, mapOf keeps the later pair, so
     * the second value is the one used.
     */
    private val chineseTerms: Map<String, String> = mapOf(
        "read" to "读取", "write" to "写入", "make" to "创建", "break" to "拆分", "append" to "追加",
        "project" to "投影", "closest" to "最近", "smooth" to "平滑", "filter" to "过滤", "sort" to "排序",
        "select" to "选择", "reject" to "拒绝", "latch" to "锁存", "hash" to "哈希", "edge" to "边沿",
        "trigger" to "触发", "hold" to "保持", "last" to "最后", "valid" to "有效", "prev" to "上一帧",
        "previous" to "上一值", "hysteresis" to "滞回", "debounce" to "防抖", "cooldown" to "冷却",
        "timer" to "计时器", "window" to "窗口", "scale" to "缩放", "time" to "时间", "override" to "覆盖",
        "damp" to "阻尼", "rate" to "速率", "limit" to "限制", "integrator" to "积分器",
        "priority" to "优先级", "single" to "单一", "writer" to "写入者", "resolver" to "解析",
        "resolve" to "解析", "foot" to "足部", "lock" to "锁定", "pelvis" to "骨盆", "offset" to "偏移",
        "preserve" to "保持", "world" to "世界", "align" to "对齐", "surface" to "表面",
        "target" to "目标", "planted" to "着地", "detector" to "检测", "two" to "双", "bone" to "骨骼",
        "pose" to "姿势", "space" to "空间", "cache" to "缓存", "root" to "根", "capsule" to "胶囊体",
        "height" to "高度",
        "plan" to "规划", "motion" to "运动", "sweep" to "扫掠", "constraint" to "约束",
        "output" to "输出", "template" to "模板", "slice" to "切片", "command" to "命令",
        "step" to "台阶", "up" to "上", "down" to "下", "path" to "路径", "ik" to "IK",
        "mesh" to "网格", "envelope" to "包络", "stair" to "台阶", "state" to "状态",
        "comparison" to "比较", "debug" to "调试", "support" to "支撑", "geometry" to "几何",
        "stride" to "步幅", "gameplay" to "玩法", "event" to "事件", "network" to "网络",
        "prediction" to "预测", "telemetry" to "遥测", "locomotion" to "移动", "phase" to "相位",
        "sync" to "同步", "group" to "组", "entity" to "实体", "input" to "输入", "intent" to "意图",
        "buffer" to "缓冲", "comp" to "补偿", "mc" to "MC", "tick" to "Tick", "gate" to "门控",
        "length" to "长度", "progress" to "进度", "sample" to "采样", "first" to "首项",
        "list" to "列表", "planner" to "规划", "profile" to "配置", "recent" to "最近",
        "reducer" to "状态", "higher" to "较大值", "point" to "点", "tangent" to "切线",
        "bezier" to "贝塞尔", "segment" to "段", "candidate" to "候选", "score" to "评分",
        "scores" to "评分", "raycast" to "射线检测", "shape" to "形状", "cast" to "检测",
        "slide" to "滑移", "along" to "沿", "ground" to "地面", "probe" to "探测",
        "walkable" to "可行走", "forward" to "前向", "obstacle" to "障碍", "clearance" to "净空",
        "test" to "测试", "headroom" to "头顶空间", "collision" to "碰撞", "mask" to "遮罩",
        "frame" to "坐标系", "vec" to "向量", "vector" to "向量", "normalize" to "归一化",
        "dot" to "点乘", "cross" to "叉乘", "distance" to "距离", "lerp" to "插值",
        "quat" to "四元数", "slerp" to "球面插值", "axis" to "轴", "apply" to "应用",
        "blend" to "混合", "enum" to "枚举", "by" to "按", "notify" to "通知",
        "triggered" to "触发", "delta" to "增量", "draw" to "绘制", "graph" to "图",
        "rootmotion" to "根运动", "alpha" to "Alpha", "layered" to "分层", "layer" to "层",
        "way" to "路", "multi" to "多", "final" to "最终", "clip" to "动画片段", "facing" to "朝向",
        "owner" to "拥有者", "head" to "头部", "look" to "看向", "at" to "于",
        "yaw" to "Yaw", "pitch" to "Pitch", "roll" to "Roll", "euler" to "欧拉角",
        "transform" to "变换", "inverse" to "逆", "convert" to "转换", "position" to "位置",
        "rotation" to "旋转", "parameter" to "参数", "param" to "参数", "channel" to "通道",
        "runtime" to "运行时", "config" to "配置", "curve" to "曲线", "marker" to "标记",
        "environment" to "环境", "role" to "角色", "tags" to "标签", "table" to "表",
        "key" to "键", "default" to "默认值", "name" to "名称", "names" to "名称列表",
        "mode" to "模式", "expected" to "期望值", "min" to "最小值", "max" to "最大值",
        "descending" to "降序", "value" to "值", "fallback" to "回退值", "items" to "列表",
        "enabled" to "启用", "active" to "激活", "clear" to "清除", "source" to "来源",
        "authority" to "权威端", "preserve" to "保持", "local" to "本地", "timeout" to "超时",
        "seconds" to "秒", "color" to "颜色", "lifetime" to "生命周期", "stage" to "阶段",
        "reason" to "原因", "throttle" to "限流", "metadata" to "元数据", "payload" to "载荷",
        "emit" to "发送", "tag" to "标签", "exact" to "精确匹配", "vertical" to "垂直",
        "owner" to "所有者", "scope" to "作用域", "play" to "播放", "rate" to "速率",
        "keep" to "保持", "top" to "顶部", "smooth" to "平滑", "custom" to "自定义",
        "freeze" to "冻结", "vanilla" to "原版", "suppress" to "抑制", "missing" to "缺失",
        "side" to "方位", "front" to "前", "rear" to "后", "effector" to "效应器",
        "id" to "ID", "speed" to "速度", "hint" to "提示", "ticks" to "Tick 数",
        "remaining" to "剩余", "entry" to "进入", "movement" to "移动", "contact" to "接触",
        "fraction" to "比例", "lower" to "下方", "press" to "压低", "duration" to "持续时间",
        "slope" to "坡面", "drop" to "下降", "rise" to "上升", "lead" to "提前",
        "continuous" to "连续", "release" to "释放", "hold" to "保持", "body" to "身体",
        "gait" to "步态", "policy" to "策略", "anchor" to "锚点", "advance" to "推进",
        "threshold" to "阈值", "dir" to "方向", "current" to "当前", "preferred" to "偏好",
        "selection" to "选择", "lane" to "通道", "radius" to "半径", "margin" to "边距",
        "merge" to "合并", "gap" to "间隙", "span" to "跨度",
    )

    /**
     * Flat key-to-text map read from the bundled zh_cn language resource and parsed with Gson. A
     * missing resource leaves the map empty. Any exception while reading, such as a non-object
     * root or a non-string value, makes runCatching drop everything read so far and yield an empty
     * map rather than a partial one.
     */
    private val zhCnLabels: Map<String, String> by lazy {
        runCatching {
            // The resource is found through this object's class loader, by a path from the
            // classpath root.
            val loader = AnimationNodeUiCatalog::class.java.classLoader
            // The fold merges the files in list order into one LinkedHashMap, so a later file
            // would overwrite keys from an earlier one. With a single path, it simply fills the
            // map.
            listOf("assets/dbe_npc/lang/zh_cn.json").fold(linkedMapOf<String, String>()) { labels, path ->
                loader.getResourceAsStream(path)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                    val json = JsonParser.parseReader(reader).asJsonObject
                    for ((key, value) in json.entrySet()) {
                        // Gson's asString throws for arrays and objects. The throw escapes the
                        // fold and is caught by runCatching above.
                        labels[key] = value.asString
                    }
                }
                // Returned even when the resource is absent, because the ?. chain then skips the
                // reading block entirely.
                labels
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * substringAfter returns the whole string when there is no colon, so an id without a namespace
     * is its own local id. When there are several colons, only the first one splits.
     */
    private fun String.localId(): String = substringAfter(':')

    private fun zhCnOrKey(keyOrLiteral: String): String {
        return zhCnLabels[keyOrLiteral] ?: keyOrLiteral
    }

    /**
     * Turns a translation key or a plain literal into Chinese text without using the resource. The
     * port prefix is tested before the node prefix because every port key also starts with the
     * node prefix and would otherwise be read as a node name. For example, a port key ending in
     * blend_time yields the explicit field name for blend_time, and a description key yields the
     * node name followed by a fixed suffix.
     */
    private fun chineseFallbackText(keyOrLiteral: String): String {
        // Text that already contains CJK ideographs is returned unchanged.
        if (keyOrLiteral.any { it.code in 0x4E00..0x9FFF }) return keyOrLiteral
        // These prefixes must match the key formats built by nodeName, nodeDescription and
        // fieldLabel, or their keys fall to the literal branch.
        val nodePrefix = "node.sparkcore.animation."
        val portPrefix = "node.sparkcore.animation.port."
        return when {
            keyOrLiteral.startsWith(portPrefix) -> chineseFieldName(keyOrLiteral.removePrefix(portPrefix))
            // Node keys that end in neither .name nor .description, and all non-key literals,
            // reach the else branch and are treated as node names.
            keyOrLiteral.startsWith(nodePrefix) && keyOrLiteral.endsWith(".name") -> {
                chineseNodeName(keyOrLiteral.removePrefix(nodePrefix).removeSuffix(".name"))
            }
            keyOrLiteral.startsWith(nodePrefix) && keyOrLiteral.endsWith(".description") -> {
                "${chineseNodeName(keyOrLiteral.removePrefix(nodePrefix).removeSuffix(".description"))}节点。"
            }
            else -> chineseNodeName(keyOrLiteral)
        }
    }

    /**
     * The explicit table is tried before the phrase. Normalizing first lets camelCase or spaced
     * input reach the same table entry: SelectHigher becomes select_higher.
     */
    private fun chineseNodeName(raw: String): String {
        val normalized = normalizeLabelId(raw)
        return explicitNodeNamesZh[normalized] ?: chinesePhrase(normalized)
    }

    /**
     * Numbered entry names are handled before the explicit table, so entryN variants need no table
     * rows. entry_count has an underscore rather than a digit after entry, so it fails the entry
     * pattern and reaches the table.
     */
    private fun chineseFieldName(raw: String): String {
        val normalized = normalizeLabelId(raw)
        return dynamicEntryFieldName(normalized)
            ?: explicitFieldNamesZh[normalized]
            ?: chinesePhrase(normalized)
    }

    /**
     * Returns null for anything that is not exactly entryN with an optional known suffix, which
     * lets the caller fall through. The number shown is N plus one: entry0 gives 1, entry4_layer
     * gives 5. Only the bare entry and the layer suffix include the number; every other suffix
     * gives the same label for all entries.
     */
    private fun dynamicEntryFieldName(normalized: String): String? {
        val match = Regex("entry(\\d+)(?:_(layer|additive|weight_mode|condition|max_weight|weight|mask|mask_inverted))?")
            .matchEntire(normalized) ?: return null
        // toIntOrNull fails for a digit run beyond Int range, such as entry99999999999. The whole
        // name then falls through to the explicit table and the phrase builder.
        val index = match.groupValues[1].toIntOrNull()?.plus(1) ?: return null
        // An optional group that did not take part in the match yields an empty string in
        // groupValues, and that selects the bare-entry label.
        return when (match.groupValues.getOrNull(2).orEmpty()) {
            "" -> "动画条目 $index"
            "layer" -> "图层 $index 等级"
            "additive" -> "是否叠加"
            "weight_mode" -> "权重方式"
            "condition" -> "启用条件"
            "max_weight" -> "最大权重"
            "weight" -> "权重"
            "mask" -> "覆盖范围"
            "mask_inverted" -> "排除所填范围"
            else -> null
        }
    }

    /**
     * Splits on the four separators, translates each known word, passes unknown words through
     * preserveToken, and joins the results without spaces. For example, foo_xy_123, with none of
     * its words in the dictionary, becomes FooXY123.
     */
    private fun chinesePhrase(normalized: String): String {
        val translated = normalized
            .split('_', '-', '.', ' ')
            .filter { it.isNotBlank() }
            .joinToString(separator = "") { token ->
                chineseTerms[token] ?: preserveToken(token)
            }
        // If every token is blank, for example when the input is only separators, the joined text
        // is empty and the normalized string is returned instead.
        return translated.ifBlank { normalized }
    }

    /**
     * Produces the lowercase snake form used as table keys. It inserts an underscore between a
     * lowercase letter or digit and a capital, and replaces any character other than letters,
     * digits, underscore, hyphen, dot and space with an underscore. It then trims separators from
     * both ends, turns inner spaces into underscores, and lowercases with Locale.ROOT. For
     * example, rootMotionWeight becomes root_motion_weight, and Blend Time! becomes blend_time. A
     * colon turns into an underscore, so a namespace stays attached.
     */
    private fun normalizeLabelId(raw: String): String {
        return raw
            .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
            .replace(Regex("[^A-Za-z0-9_\\-. ]"), "_")
            .trim('_', '-', '.', ' ')
            .replace(' ', '_')
            .lowercase(Locale.ROOT)
    }

    /**
     * Tokens of one or two characters are uppercased (xy becomes XY), so the digit branch only
     * ever sees tokens of three or more characters. Longer words get only their first letter
     * capitalized.
     */
    private fun preserveToken(token: String): String {
        return when {
            token.length <= 2 -> token.uppercase(Locale.ROOT)
            token.all { it.isDigit() } -> token
            else -> token.replaceFirstChar { it.uppercaseChar() }
        }
    }

    /**
     * Readable fallback for names that have no translation key. Colons become separators, and the
     * pieces are capitalized and joined with spaces, so ns:my_node becomes Ns My Node. camelCase
     * is not split, so rootBone stays RootBone. An empty or separator-only input gives an empty
     * string.
     */
    private fun humanize(raw: String): String {
        return raw
            .replace(':', '_')
            .split('_', '-', '.')
            .filter { it.isNotBlank() }
            .joinToString(" ") { part ->
                part.replaceFirstChar { it.uppercaseChar() }
            }
    }

    /**
     * Precedence is fixed: the per-node table first, then the logic set, then spec.type compared
     * against exact lowercase strings. Any other type, including one with different casing, lands
     * in UTILITIES. The state and reducer types share STATE.
     */
    fun category(spec: NodeSpecDto): String {
        categoryByNode[spec.implId]?.let { return it.key }
        return when {
            spec.implId in logicNodes -> Category.LOGIC.key
            spec.type == "sensor" -> Category.SENSORS.key
            spec.type == "state" || spec.type == "reducer" -> Category.STATE.key
            spec.type == "output" -> Category.OUTPUTS.key
            spec.type == "source" -> Category.SOURCES.key
            spec.type == "blend" -> Category.BLENDING.key
            spec.type == "modifier" -> Category.MODIFIERS.key
            else -> Category.UTILITIES.key
        }
    }

    /**
     * Delegates unchanged, as does each ForMc variant below, so each gives the same result as its
     * plain counterpart.
     */
    fun categoryForMc(spec: NodeSpecDto): String = category(spec)

    /**
     * Returns a translation key for catalog nodes and a humanized literal otherwise, so the caller
     * gets either a key or display text in the same String type. For example, an implId whose
     * local part foo_bar is not in the catalog returns Foo Bar.
     */
    fun nodeName(implId: String): String {
        val localId = implId.localId()
        if (localId !in knownNodeIds) return humanize(localId)
        // chineseFallbackText strips this exact prefix and suffix, and localizationKeys builds the
        // same form; changing one without the others breaks the match.
        return "node.sparkcore.animation.$localId.name"
    }

    fun nodeNameForMc(implId: String): String = nodeName(implId)

    /**
     * Uses the same known/unknown split as nodeName. For an unknown node, the description is just
     * its humanized local id, the same text nodeName returns.
     */
    fun nodeDescription(implId: String): String {
        val localId = implId.localId()
        if (localId !in knownNodeIds) return humanize(localId)
        return "node.sparkcore.animation.$localId.description"
    }

    fun nodeDescriptionForMc(implId: String): String = nodeDescription(implId)

    /**
     * A name gets a port key when it is in knownFieldKeys or fits the numbered-entry pattern;
     * otherwise it is humanized. So entry3_mask yields a key even if no spec declares it, while an
     * unlisted name such as fooBar returns FooBar.
     */
    fun fieldLabel(name: String): String {
        return if (name in knownFieldKeys || dynamicFieldKeyPattern.matches(name)) {
            "node.sparkcore.animation.port.$name"
        } else {
            humanize(name)
        }
    }

    fun fieldLabelForMc(name: String): String = fieldLabel(name)

    /**
     * An exact lookup in the loaded resource comes first, so resource entries override every
     * derived label. Only on a miss is text built from the tables. The method accepts both keys
     * from nodeName or fieldLabel and the humanized literals they return.
     */
    fun chineseFallback(keyOrLiteral: String): String {
        return zhCnLabels[keyOrLiteral] ?: chineseFallbackText(keyOrLiteral)
    }

    /**
     * Lists the keys the other functions emit from catalog and static data: every category key,
     * name and description keys for each known node, and a port key for each known field. Numbered
     * entry keys that fieldLabel accepts through the pattern appear only if they are also in
     * knownFieldKeys. Calling this forces both lazy sets to be built.
     */
    fun localizationKeys(): Set<String> {
        return buildSet {
            add(CATEGORY_PREFIX)
            add("node_category.sparkcore")
            Category.entries.forEach { add(it.key) }
            knownNodeIds.forEach { id ->
                add("node.sparkcore.animation.$id.name")
                add("node.sparkcore.animation.$id.description")
            }
            knownFieldKeys.forEach { add("node.sparkcore.animation.port.$it") }
        }
    }

    /**
     * Keys come only from default_params, so any preferred name missing from the defaults is
     * dropped. Preferred names keep their list order, and the rest keep the defaults' iteration
     * order. For example, a clip node with defaults loop, custom_x, animation_name gives preferred
     * animation_name, loop, and the result animation_name, loop, custom_x. A node without a
     * preferred list gets its defaults unchanged.
     */
    fun paramOrder(spec: NodeSpecDto): List<String> {
        val defaults = spec.default_params.keys.toList()
        val preferred = paramOrderByNode[spec.implId].orEmpty().filter { it in defaults }
        return preferred + defaults.filterNot { it in preferred }
    }

    /**
     * Expects the full namespaced implId; an id not in the table gets an empty set.
     */
    fun hiddenParams(implId: String): Set<String> = hiddenParamsByNode[implId].orEmpty()
}
