/*
 * Fills the shared NodeRegistry with the built-in ParallelGraph node classes, pairing each string
 * implementation ID with the Kotlin class that implements it. registerAll makes one
 * registerIfAbsent call per ID, and registerIfAbsent asks NodeRegistry.isRegistered before calling
 * NodeRegistry.register. An ID that is already present therefore keeps whatever class it had, and
 * this object's class for it is skipped. The object holds no state besides its logger; everything
 * it changes lives in NodeRegistry. Some classes are listed under two IDs, which gives a node two
 * independent names in the registry.
 */
package cn.velvatec.animation_graph.registry

import cn.velvatec.action.graph.nodes.ActionSectionJumpNode
import cn.velvatec.action.graph.nodes.ActionSlotNode
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.nodes.ActiveAnimationBlendNode
import cn.velvatec.animation_graph.nodes.ActiveAnimationNode
import cn.velvatec.animation_graph.nodes.ActiveAnimationTriggerNode
import cn.velvatec.animation_graph.nodes.AddNode
import cn.velvatec.animation_graph.nodes.AdvanceTimeByDistanceMatchingNode
import cn.velvatec.animation_graph.nodes.AndNode
import cn.velvatec.animation_graph.nodes.AppendPathPointNode
import cn.velvatec.animation_graph.nodes.AxisMaskApplyNode
import cn.velvatec.animation_graph.nodes.AxisMaskMakeNode
import cn.velvatec.animation_graph.nodes.BezierSegmentNode
import cn.velvatec.animation_graph.nodes.Blend1DNode
import cn.velvatec.animation_graph.nodes.Blend2Node
import cn.velvatec.animation_graph.nodes.BlendPoseByEnumNode
import cn.velvatec.animation_graph.nodes.BlendScoresNode
import cn.velvatec.animation_graph.nodes.BlendSpacePlayerNode
import cn.velvatec.animation_graph.nodes.BlendWithProfileNode
import cn.velvatec.animation_graph.nodes.BreakVec3Node
import cn.velvatec.animation_graph.nodes.CapsuleHeightPlanNode
import cn.velvatec.animation_graph.nodes.ClampNode
import cn.velvatec.animation_graph.nodes.ClearanceTestNode
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.animation_graph.nodes.CollisionMaskSelectNode
import cn.velvatec.animation_graph.nodes.CooldownNode
import cn.velvatec.animation_graph.nodes.DamagedAnimationPlayerNode
import cn.velvatec.animation_graph.nodes.DebounceNode
import cn.velvatec.animation_graph.nodes.DebugDrawOutputNode
import cn.velvatec.animation_graph.nodes.DistanceMatchTimeNode
import cn.velvatec.animation_graph.nodes.DynamicWeightNode
import cn.velvatec.animation_graph.nodes.EdgeTriggerNode
import cn.velvatec.animation_graph.nodes.EmaFilterNode
import cn.velvatec.animation_graph.nodes.EntityHeightOverrideOutputNode
import cn.velvatec.animation_graph.nodes.EntityMotionSnapshotNode
import cn.velvatec.animation_graph.nodes.EulerToQuatNode
import cn.velvatec.animation_graph.nodes.ExpiryWindowNode
import cn.velvatec.animation_graph.nodes.FabrikIkNode
import cn.velvatec.animation_graph.nodes.FilterCandidatesNode
import cn.velvatec.animation_graph.nodes.FinalPoseNode
import cn.velvatec.animation_graph.nodes.FloatInRangeNode
import cn.velvatec.animation_graph.nodes.FootAlignToSurfaceNode
import cn.velvatec.animation_graph.nodes.FootLockNode
import cn.velvatec.animation_graph.nodes.FootLockOutputNode
import cn.velvatec.animation_graph.nodes.FootPlantedDetectorNode
import cn.velvatec.animation_graph.nodes.ForwardObstacleProbeNode
import cn.velvatec.animation_graph.nodes.GameplayEventOutputNode
import cn.velvatec.animation_graph.nodes.GraphParamWriteNode
import cn.velvatec.animation_graph.nodes.GreaterNode
import cn.velvatec.animation_graph.nodes.GroundProbeNode
import cn.velvatec.animation_graph.nodes.HasGameplayTagNode
import cn.velvatec.animation_graph.nodes.HeadLookControlNode
import cn.velvatec.animation_graph.nodes.HeadroomTestNode
import cn.velvatec.animation_graph.nodes.HoldLastValidNode
import cn.velvatec.animation_graph.nodes.HysteresisNode
import cn.velvatec.animation_graph.nodes.IkFootInfoNode
import cn.velvatec.animation_graph.nodes.IkNode
import cn.velvatec.animation_graph.nodes.IkTargetFromSurfaceNode
import cn.velvatec.animation_graph.nodes.IkTargetOutputNode
import cn.velvatec.animation_graph.nodes.IntegratorNode
import cn.velvatec.animation_graph.nodes.InverseTransformPointNode
import cn.velvatec.animation_graph.nodes.IsNotifyStateActiveNode
import cn.velvatec.animation_graph.nodes.LatchNode
import cn.velvatec.animation_graph.nodes.LayerMixerNode
import cn.velvatec.animation_graph.nodes.LayeredBlendNode
import cn.velvatec.animation_graph.nodes.LegIkNode
import cn.velvatec.animation_graph.nodes.ListFilterNode
import cn.velvatec.animation_graph.nodes.ListFirstNode
import cn.velvatec.animation_graph.nodes.ListSortNode
import cn.velvatec.animation_graph.nodes.LocomotionFacingOwnerNode
import cn.velvatec.animation_graph.nodes.LocomotionStateOutputNode
import cn.velvatec.animation_graph.nodes.LookAtNode
import cn.velvatec.animation_graph.nodes.MakeCandidateNode
import cn.velvatec.animation_graph.nodes.MakePathNode
import cn.velvatec.animation_graph.nodes.MakeVec3Node
import cn.velvatec.animation_graph.nodes.MaxNode
import cn.velvatec.animation_graph.nodes.McTickGateNode
import cn.velvatec.animation_graph.nodes.MeshBufferEnvelopeNode
import cn.velvatec.animation_graph.nodes.MeshCompOutputNode
import cn.velvatec.animation_graph.nodes.ModifyBoneNode
import cn.velvatec.animation_graph.nodes.ModifyCurveNode
import cn.velvatec.animation_graph.nodes.MoveIntentResolverNode
import cn.velvatec.animation_graph.nodes.MovementConstraintOutputNode
import cn.velvatec.animation_graph.nodes.MovementLeanNode
import cn.velvatec.animation_graph.nodes.MultiWayBlendNode
import cn.velvatec.animation_graph.nodes.MultiplyNode
import cn.velvatec.animation_graph.nodes.NetworkPredictionOutputNode
import cn.velvatec.animation_graph.nodes.NotNode
import cn.velvatec.animation_graph.nodes.OrNode
import cn.velvatec.animation_graph.nodes.OrientationWarpNode
import cn.velvatec.animation_graph.nodes.PathClosestPointNode
import cn.velvatec.animation_graph.nodes.PathLengthNode
import cn.velvatec.animation_graph.nodes.PathProjectProgressNode
import cn.velvatec.animation_graph.nodes.PathSampleNode
import cn.velvatec.animation_graph.nodes.PathSmoothNode
import cn.velvatec.animation_graph.nodes.PathTangentNode
import cn.velvatec.animation_graph.nodes.PelvisOffsetNode
import cn.velvatec.animation_graph.nodes.PhasePlayRateNode
import cn.velvatec.animation_graph.nodes.PhaseWindowNode
import cn.velvatec.animation_graph.nodes.PlayRateOutputNode
import cn.velvatec.animation_graph.nodes.PlayerSpeedTransitionNode
import cn.velvatec.animation_graph.nodes.PoseCacheNode
import cn.velvatec.animation_graph.nodes.PoseSpaceConvertNode
import cn.velvatec.animation_graph.nodes.PredictIkPlannerProfileNode
import cn.velvatec.animation_graph.nodes.PredictIkStepPathNode
import cn.velvatec.animation_graph.nodes.PredictIkSupportProfileNode
import cn.velvatec.animation_graph.nodes.PredictIkSupportSelectNode
import cn.velvatec.animation_graph.nodes.PredictIkSupportTargetNode
import cn.velvatec.animation_graph.nodes.PreserveWorldTransformNode
import cn.velvatec.animation_graph.nodes.PrevValueNode
import cn.velvatec.animation_graph.nodes.PrioritySelectNode
import cn.velvatec.animation_graph.nodes.ProjectToSurfaceNode
import cn.velvatec.animation_graph.nodes.QuatFromAxesNode
import cn.velvatec.animation_graph.nodes.QuatSlerpNode
import cn.velvatec.animation_graph.nodes.QuatToEulerNode
import cn.velvatec.animation_graph.nodes.RateLimitNode
import cn.velvatec.animation_graph.nodes.RaycastNode
import cn.velvatec.animation_graph.nodes.ReadBoneTransformNode
import cn.velvatec.animation_graph.nodes.ReadCapsuleNode
import cn.velvatec.animation_graph.nodes.ReadCurveNode
import cn.velvatec.animation_graph.nodes.ReadDistanceCurveNode
import cn.velvatec.animation_graph.nodes.ReadEntityMotionNode
import cn.velvatec.animation_graph.nodes.ReadGameplayTagsNode
import cn.velvatec.animation_graph.nodes.ReadGraphParamNode
import cn.velvatec.animation_graph.nodes.ReadIkEnvironmentNode
import cn.velvatec.animation_graph.nodes.ReadInputIntentNode
import cn.velvatec.animation_graph.nodes.ReadNetworkRoleNode
import cn.velvatec.animation_graph.nodes.ReadParameterChannelNode
import cn.velvatec.animation_graph.nodes.ReadRootMotionConfigNode
import cn.velvatec.animation_graph.nodes.ReadRootMotionDeltaNode
import cn.velvatec.animation_graph.nodes.ReadRuntimeStateNode
import cn.velvatec.animation_graph.nodes.ReadSyncMarkerPhaseNode
import cn.velvatec.animation_graph.nodes.RecentStepUpReducerNode
import cn.velvatec.animation_graph.nodes.RejectRecentCandidateNode
import cn.velvatec.animation_graph.nodes.RerouteNode
import cn.velvatec.animation_graph.nodes.RigPassIkEnvironmentNode
import cn.velvatec.animation_graph.nodes.RigPassOutputNode
import cn.velvatec.animation_graph.nodes.RootBoneWarpNode
import cn.velvatec.animation_graph.nodes.RootMotionApplyNode
import cn.velvatec.animation_graph.nodes.RootMotionOverrideOutputNode
import cn.velvatec.animation_graph.nodes.RootMotionSweepNode
import cn.velvatec.animation_graph.nodes.SampleTimeOutputNode
import cn.velvatec.animation_graph.nodes.SampleTimeOverrideNode
import cn.velvatec.animation_graph.nodes.ScoreCandidateNode
import cn.velvatec.animation_graph.nodes.SelectCandidateNode
import cn.velvatec.animation_graph.nodes.SelectHigherNode
import cn.velvatec.animation_graph.nodes.SelectNode
import cn.velvatec.animation_graph.nodes.ShapeCastNode
import cn.velvatec.animation_graph.nodes.SignatureHashNode
import cn.velvatec.animation_graph.nodes.SingleWriterResolverNode
import cn.velvatec.animation_graph.nodes.SlideAlongSurfaceNode
import cn.velvatec.animation_graph.nodes.SmoothDampNode
import cn.velvatec.animation_graph.nodes.SortCandidatesNode
import cn.velvatec.animation_graph.nodes.SpaceConvertPositionNode
import cn.velvatec.animation_graph.nodes.SpaceConvertRotationNode
import cn.velvatec.animation_graph.nodes.StairProbeNode
import cn.velvatec.animation_graph.nodes.StairTakeoverPathNode
import cn.velvatec.animation_graph.nodes.StateMachineNode
import cn.velvatec.animation_graph.nodes.StepDownPrimitiveTemplateSliceNode
import cn.velvatec.animation_graph.nodes.StepDownTemplateCommandOutputNode
import cn.velvatec.animation_graph.nodes.StepDownTemplateFootLockNode
import cn.velvatec.animation_graph.nodes.StepDownTemplateIkTargetNode
import cn.velvatec.animation_graph.nodes.StepDownTemplateMeshEnvelopeNode
import cn.velvatec.animation_graph.nodes.StepDownTemplatePathNode
import cn.velvatec.animation_graph.nodes.StepDownTemplateStairPathStateNode
import cn.velvatec.animation_graph.nodes.StepHeightProbeNode
import cn.velvatec.animation_graph.nodes.StepUpPrimitiveTemplateSliceNode
import cn.velvatec.animation_graph.nodes.StepUpTemplateCommandOutputNode
import cn.velvatec.animation_graph.nodes.StepUpTemplateFootLockNode
import cn.velvatec.animation_graph.nodes.StepUpTemplateIkTargetNode
import cn.velvatec.animation_graph.nodes.StepUpTemplateMeshEnvelopeNode
import cn.velvatec.animation_graph.nodes.StepUpTemplatePathNode
import cn.velvatec.animation_graph.nodes.StepUpTemplateStairPathStateNode
import cn.velvatec.animation_graph.nodes.StrideScaleFromTargetNode
import cn.velvatec.animation_graph.nodes.StrideScaleOutputNode
import cn.velvatec.animation_graph.nodes.StrideWarpNode
import cn.velvatec.animation_graph.nodes.SubGraphNode
import cn.velvatec.animation_graph.nodes.SubtractNode
import cn.velvatec.animation_graph.nodes.SupportGeometryOutputNode
import cn.velvatec.animation_graph.nodes.SurfaceFrameNode
import cn.velvatec.animation_graph.nodes.SyncGroupPhaseResetNode
import cn.velvatec.animation_graph.nodes.TableGetNode
import cn.velvatec.animation_graph.nodes.TableSetNode
import cn.velvatec.animation_graph.nodes.TargetHeightAlignNode
import cn.velvatec.animation_graph.nodes.TargetLatchNode
import cn.velvatec.animation_graph.nodes.TelemetryOutputNode
import cn.velvatec.animation_graph.nodes.TemplateComparisonDebugNode
import cn.velvatec.animation_graph.nodes.TemplateComparisonNode
import cn.velvatec.animation_graph.nodes.TimerNode
import cn.velvatec.animation_graph.nodes.TransformBreakNode
import cn.velvatec.animation_graph.nodes.TransformMakeNode
import cn.velvatec.animation_graph.nodes.TransformPointNode
import cn.velvatec.animation_graph.nodes.TransitionPoseEvaluatorNode
import cn.velvatec.animation_graph.nodes.TwoBoneIkNode
import cn.velvatec.animation_graph.nodes.ValueNode
import cn.velvatec.animation_graph.nodes.VecCrossNode
import cn.velvatec.animation_graph.nodes.VecDistanceNode
import cn.velvatec.animation_graph.nodes.VecDotNode
import cn.velvatec.animation_graph.nodes.VecLengthNode
import cn.velvatec.animation_graph.nodes.VecLerpNode
import cn.velvatec.animation_graph.nodes.VecNormalizeNode
import cn.velvatec.animation_graph.nodes.VecProjectNode
import cn.velvatec.animation_graph.nodes.VecProjectOnPlaneNode
import cn.velvatec.animation_graph.nodes.WalkableSurfaceProbeNode
import cn.velvatec.animation_graph.nodes.WasNotifyTriggeredNode
import cn.velvatec.animation_graph.nodes.WriteRuntimeStateNode
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Registers the built-in ParallelGraph node implementations in [NodeRegistry] under their
 * implementation IDs. IDs that are already registered are left untouched; some IDs are aliases
 * that map to the same runtime implementation.
 */
object ParallelGraphBuiltinNodes {

    /**
     * Named after this object's class, so the debug lines written by registerIfAbsent can be
     * switched on or filtered under that logger name; nothing else in this object logs.
     */
    private val logger: Logger = LoggerFactory.getLogger(ParallelGraphBuiltinNodes::class.java)

    /**
     * Registers every built-in ID in one pass and returns nothing, so a caller cannot tell from
     * the result which IDs were added and which were skipped. A second call changes nothing
     * through this object: each ID added by the first call now passes the isRegistered check, so
     * no class is replaced and no debug line is written. For example, after the first call
     * "sparkcore:clip" maps to ClipNode, and a second call reaches
     * registerIfAbsent("sparkcore:clip", ClipNode::class), finds the key, and returns. Any other
     * class meant to sit under one of these IDs has to be registered before this method runs.
     */
    fun registerAll() {
        // Control / logic / state / blending
        registerIfAbsent("sparkcore:clip", ClipNode::class)
        // ActionSlotNode is imported from the action graph package, not the animation_graph nodes
        // package, but it sits under the same sparkcore namespace. The key handed to the registry
        // is only this string, so the package a class comes from plays no part in the check.
        registerIfAbsent("sparkcore:action_slot", ActionSlotNode::class)
        // Only a class reference is passed for each ID. No node instance is built here, so
        // constructor side effects and constructor failures happen wherever the registry or its
        // callers create instances, not during registerAll.
        registerIfAbsent("sparkcore:value", ValueNode::class)
        // The KClass<out NodeInstance> parameter means any class listed here must extend or
        // implement NodeInstance, or this file does not compile. A wrong class type is caught at
        // build time rather than at registration.
        registerIfAbsent("sparkcore:dynamic_weight", DynamicWeightNode::class)
        // The ID string is the whole key. Renaming the part after the colon, here or anywhere
        // below, registers the class under the new key, and this method no longer registers the
        // old one.
        registerIfAbsent("sparkcore:not", NotNode::class)
        registerIfAbsent("sparkcore:greater", GreaterNode::class)
        registerIfAbsent("sparkcore:and", AndNode::class)
        registerIfAbsent("sparkcore:or", OrNode::class)
        // "sparkcore:select" and "sparkcore:select_higher" below are separate full strings with
        // separate checks. Having one of them already registered does not stop the other from
        // being added.
        registerIfAbsent("sparkcore:select", SelectNode::class)
        registerIfAbsent("sparkcore:add", AddNode::class)
        registerIfAbsent("sparkcore:subtract", SubtractNode::class)
        registerIfAbsent("sparkcore:multiply", MultiplyNode::class)
        registerIfAbsent("sparkcore:clamp", ClampNode::class)
        registerIfAbsent("sparkcore:max", MaxNode::class)
        registerIfAbsent("sparkcore:float_in_range", FloatInRangeNode::class)
        registerIfAbsent("sparkcore:select_higher", SelectHigherNode::class)
        // StateMachineNode and TransitionPoseEvaluatorNode get one ID each here, and neither class
        // is listed under a second ID anywhere in this method.
        registerIfAbsent("sparkcore:state_machine", StateMachineNode::class)
        registerIfAbsent("sparkcore:transition_pose_evaluator", TransitionPoseEvaluatorNode::class)
        // The blend IDs in this group each map to their own class. Changing the class for one key
        // does not affect the others, because every call is checked and registered independently.
        registerIfAbsent("sparkcore:blend_2", Blend2Node::class)
        registerIfAbsent("sparkcore:blend_1d", Blend1DNode::class)
        registerIfAbsent("sparkcore:blend_space_player", BlendSpacePlayerNode::class)
        registerIfAbsent("sparkcore:blend_pose_by_enum", BlendPoseByEnumNode::class)
        registerIfAbsent("sparkcore:multi_way_blend", MultiWayBlendNode::class)
        registerIfAbsent("sparkcore:blend_with_profile", BlendWithProfileNode::class)
        // RerouteNode closes the first group. The grouping comments only organise the source;
        // registration treats every call the same way no matter which group it sits in.
        registerIfAbsent("sparkcore:reroute", RerouteNode::class)

        // Layering / warping / control-bus helpers
        registerIfAbsent("sparkcore:layered_blend", LayeredBlendNode::class)
        // Layering, warping and sub-graph nodes follow the same rule as everything else: each is
        // added only if its ID is still free when this call runs.
        registerIfAbsent("sparkcore:layer_mixer", LayerMixerNode::class)
        registerIfAbsent("sparkcore:orientation_warp", OrientationWarpNode::class)
        registerIfAbsent("sparkcore:stride_warp", StrideWarpNode::class)
        // The ID here is shorter than the class name (it has no "matching" suffix). A search for
        // the class name will not find the registry key, so look for the ID string when tracing
        // which node a graph uses.
        registerIfAbsent("sparkcore:advance_time_by_distance", AdvanceTimeByDistanceMatchingNode::class)
        // SubGraphNode is registered like any leaf node. Only the ID-to-class pairing is recorded
        // here, and how a sub-graph is resolved is up to the class itself.
        registerIfAbsent("sparkcore:sub_graph", SubGraphNode::class)

        // Pose / IK / modifiers
        registerIfAbsent("sparkcore:pelvis_offset", PelvisOffsetNode::class)
        // "sparkcore:ik", "sparkcore:fabrik_ik" and "sparkcore:leg_ik" are three distinct classes
        // under three distinct keys. "sparkcore:two_bone_ik", further down, is a fourth class and
        // is not an alias of any of these.
        registerIfAbsent("sparkcore:ik", IkNode::class)
        registerIfAbsent("sparkcore:fabrik_ik", FabrikIkNode::class)
        registerIfAbsent("sparkcore:leg_ik", LegIkNode::class)
        registerIfAbsent("sparkcore:modify_bone", ModifyBoneNode::class)
        // MovementLeanNode and ModifyCurveNode sit in the pose-modifier group alongside the IK
        // nodes, but the registry makes no distinction between groups.
        registerIfAbsent("sparkcore:movement_lean", MovementLeanNode::class)
        registerIfAbsent("sparkcore:modify_curve", ModifyCurveNode::class)
        registerIfAbsent("sparkcore:look_at", LookAtNode::class)
        // This is the only ID in the method outside the sparkcore namespace. Because the check
        // uses the full string, a "sparkcore:target_height_align" registered elsewhere would not
        // block this entry, and the other way round.
        registerIfAbsent("dbe_npc:target_height_align", TargetHeightAlignNode::class)

        // Dataflow / event / tick / graph helpers
        registerIfAbsent("sparkcore:entity_motion_snapshot", EntityMotionSnapshotNode::class)
        registerIfAbsent("sparkcore:move_intent_resolver", MoveIntentResolverNode::class)
        // PrevValueNode, like HoldLastValidNode below, is registered here as a class only. Any
        // per-frame memory it keeps belongs to instances created later, not to this registration
        // step.
        registerIfAbsent("sparkcore:prev_value", PrevValueNode::class)
        registerIfAbsent("sparkcore:mc_tick_gate", McTickGateNode::class)
        registerIfAbsent("sparkcore:edge_trigger", EdgeTriggerNode::class)
        // The ID says "action_trigger" while the class is ActiveAnimationTriggerNode. The same
        // naming split applies to "sparkcore:action_blend" and ActiveAnimationBlendNode, whereas
        // "sparkcore:active_animation" keeps the class's own wording.
        registerIfAbsent("sparkcore:action_trigger", ActiveAnimationTriggerNode::class)
        // ActionSectionJumpNode comes from the action graph package, like ActionSlotNode above,
        // and is registered under the sparkcore namespace all the same.
        registerIfAbsent("sparkcore:action_section_jump", ActionSectionJumpNode::class)
        registerIfAbsent("sparkcore:active_animation", ActiveAnimationNode::class)
        // Keep "sparkcore:action_blend" and "sparkcore:active_animation" apart: they are different
        // keys bound to different classes, even though their names overlap.
        registerIfAbsent("sparkcore:action_blend", ActiveAnimationBlendNode::class)
        registerIfAbsent("sparkcore:hold_last_valid", HoldLastValidNode::class)
        registerIfAbsent("sparkcore:graph_param_write", GraphParamWriteNode::class)
        registerIfAbsent("sparkcore:locomotion_facing_owner", LocomotionFacingOwnerNode::class)
        registerIfAbsent("sparkcore:head_look_control", HeadLookControlNode::class)
        // This is the first of two IDs bound to SyncGroupPhaseResetNode;
        // "sparkcore:sync_phase_output" in the output group is the second. Each ID is checked on
        // its own, so if this key was already taken by another class, the other alias can still
        // end up pointing at SyncGroupPhaseResetNode.
        registerIfAbsent("sparkcore:sync_group_phase_reset", SyncGroupPhaseResetNode::class)

        // Lists / paths
        registerIfAbsent("sparkcore:table_get", TableGetNode::class)
        // TableGetNode and TableSetNode are a matched read/write pair, but they are registered
        // independently. If either key is already taken, only that one is skipped.
        registerIfAbsent("sparkcore:table_set", TableSetNode::class)
        registerIfAbsent("sparkcore:list_filter", ListFilterNode::class)
        registerIfAbsent("sparkcore:list_sort", ListSortNode::class)
        registerIfAbsent("sparkcore:list_first", ListFirstNode::class)
        registerIfAbsent("sparkcore:path_length", PathLengthNode::class)
        registerIfAbsent("sparkcore:path_project_progress", PathProjectProgressNode::class)
        // The path helpers here and the path geometry nodes in the math group are all plain
        // registrations. Which group a path node is listed under makes no difference to the
        // registry.
        registerIfAbsent("sparkcore:path_sample", PathSampleNode::class)

        // Predict/IK support paths
        registerIfAbsent("sparkcore:predict_ik_planner_profile", PredictIkPlannerProfileNode::class)
        // Each predict/IK support-path class has its own key with a shared "predict_ik_" prefix.
        // The prefix is just part of the string and is not a namespace the registry looks at.
        registerIfAbsent("sparkcore:predict_ik_support_profile", PredictIkSupportProfileNode::class)
        registerIfAbsent("sparkcore:predict_ik_support_select", PredictIkSupportSelectNode::class)
        registerIfAbsent("sparkcore:predict_ik_support_target", PredictIkSupportTargetNode::class)
        registerIfAbsent("sparkcore:predict_ik_step_path", PredictIkStepPathNode::class)
        registerIfAbsent("sparkcore:stair_probe", StairProbeNode::class)
        registerIfAbsent("sparkcore:stair_takeover_path", StairTakeoverPathNode::class)
        // RecentStepUpReducerNode closes the support-path group. The stair and step-up IDs here
        // are separate from the step-up template IDs further down, and no key is shared between
        // them.
        registerIfAbsent("sparkcore:recent_step_up_reducer", RecentStepUpReducerNode::class)

        // Mesh/component helpers
        registerIfAbsent("sparkcore:mesh_buffer_envelope", MeshBufferEnvelopeNode::class)
        // This is the first of two IDs bound to MeshCompOutputNode; "sparkcore:mesh_offset_output"
        // in the output group is the second. Each ID gets its own isRegistered check, so the two
        // names can end up pointing at different classes if one was registered beforehand.
        registerIfAbsent("sparkcore:mesh_comp_output", MeshCompOutputNode::class)

        // Contexts / probes
        registerIfAbsent("sparkcore:read_entity_motion", ReadEntityMotionNode::class)
        registerIfAbsent("sparkcore:read_input_intent", ReadInputIntentNode::class)
        // The read_* IDs in this group each map to their own reader class. None of them is listed
        // twice, so every one of them is decided by a single check.
        registerIfAbsent("sparkcore:read_capsule", ReadCapsuleNode::class)
        registerIfAbsent("sparkcore:read_bone_transform", ReadBoneTransformNode::class)
        registerIfAbsent("sparkcore:read_root_motion_delta", ReadRootMotionDeltaNode::class)
        registerIfAbsent("sparkcore:read_root_motion_config", ReadRootMotionConfigNode::class)
        registerIfAbsent("sparkcore:read_distance_curve", ReadDistanceCurveNode::class)
        registerIfAbsent("sparkcore:read_curve", ReadCurveNode::class)
        registerIfAbsent("sparkcore:read_sync_marker_phase", ReadSyncMarkerPhaseNode::class)
        registerIfAbsent("sparkcore:read_ik_environment", ReadIkEnvironmentNode::class)
        registerIfAbsent("sparkcore:read_network_role", ReadNetworkRoleNode::class)
        registerIfAbsent("sparkcore:read_gameplay_tags", ReadGameplayTagsNode::class)
        // HasGameplayTagNode and ReadGameplayTagsNode are separate classes under separate keys,
        // even though both deal with gameplay tags.
        registerIfAbsent("sparkcore:has_gameplay_tag", HasGameplayTagNode::class)
        registerIfAbsent("sparkcore:was_notify_triggered", WasNotifyTriggeredNode::class)
        registerIfAbsent("sparkcore:is_notify_state_active", IsNotifyStateActiveNode::class)
        registerIfAbsent("sparkcore:read_runtime_state", ReadRuntimeStateNode::class)
        // WriteRuntimeStateNode is the write side of "sparkcore:read_runtime_state", one call
        // above. The two are added independently, so if either key was already taken, only that
        // one keeps its earlier class.
        registerIfAbsent("sparkcore:write_runtime_state", WriteRuntimeStateNode::class)
        registerIfAbsent("sparkcore:read_graph_param", ReadGraphParamNode::class)
        // DamagedAnimationPlayerNode is listed in the context/probe group, but its position in the
        // list has no effect on how it is registered.
        registerIfAbsent("sparkcore:damaged_animation_player", DamagedAnimationPlayerNode::class)
        registerIfAbsent("sparkcore:read_parameter_channel", ReadParameterChannelNode::class)
        // Raycast, shape cast, sweep and the surface probes that follow are only registered here.
        // No world query runs during registerAll.
        registerIfAbsent("sparkcore:raycast", RaycastNode::class)
        registerIfAbsent("sparkcore:shape_cast", ShapeCastNode::class)
        registerIfAbsent("sparkcore:root_motion_sweep", RootMotionSweepNode::class)
        registerIfAbsent("sparkcore:slide_along_surface", SlideAlongSurfaceNode::class)
        registerIfAbsent("sparkcore:ground_probe", GroundProbeNode::class)
        registerIfAbsent("sparkcore:walkable_surface_probe", WalkableSurfaceProbeNode::class)
        registerIfAbsent("sparkcore:forward_obstacle_probe", ForwardObstacleProbeNode::class)
        registerIfAbsent("sparkcore:clearance_test", ClearanceTestNode::class)
        registerIfAbsent("sparkcore:headroom_test", HeadroomTestNode::class)
        // CollisionMaskSelectNode is registered next to the probes. Like every entry, it is
        // skipped without notice if its ID is already present.
        registerIfAbsent("sparkcore:collision_mask_select", CollisionMaskSelectNode::class)
        registerIfAbsent("sparkcore:step_height_probe", StepHeightProbeNode::class)
        registerIfAbsent("sparkcore:project_to_surface", ProjectToSurfaceNode::class)
        registerIfAbsent("sparkcore:surface_frame", SurfaceFrameNode::class)

        // Math / geometry
        registerIfAbsent("sparkcore:make_vec3", MakeVec3Node::class)
        registerIfAbsent("sparkcore:break_vec3", BreakVec3Node::class)
        registerIfAbsent("sparkcore:vec_length", VecLengthNode::class)
        registerIfAbsent("sparkcore:vec_normalize", VecNormalizeNode::class)
        registerIfAbsent("sparkcore:vec_dot", VecDotNode::class)
        registerIfAbsent("sparkcore:vec_cross", VecCrossNode::class)
        registerIfAbsent("sparkcore:vec_distance", VecDistanceNode::class)
        registerIfAbsent("sparkcore:vec_project", VecProjectNode::class)
        registerIfAbsent("sparkcore:vec_project_on_plane", VecProjectOnPlaneNode::class)
        registerIfAbsent("sparkcore:vec_lerp", VecLerpNode::class)
        registerIfAbsent("sparkcore:quat_from_axes", QuatFromAxesNode::class)
        registerIfAbsent("sparkcore:quat_slerp", QuatSlerpNode::class)
        registerIfAbsent("sparkcore:axis_mask_make", AxisMaskMakeNode::class)
        registerIfAbsent("sparkcore:axis_mask_apply", AxisMaskApplyNode::class)
        // "sparkcore:quat_to_euler" and "sparkcore:euler_to_quat" are two one-way conversions with
        // separate classes, not a single node under two names.
        registerIfAbsent("sparkcore:quat_to_euler", QuatToEulerNode::class)
        registerIfAbsent("sparkcore:euler_to_quat", EulerToQuatNode::class)
        registerIfAbsent("sparkcore:transform_make", TransformMakeNode::class)
        registerIfAbsent("sparkcore:transform_break", TransformBreakNode::class)
        registerIfAbsent("sparkcore:transform_point", TransformPointNode::class)
        registerIfAbsent("sparkcore:inverse_transform_point", InverseTransformPointNode::class)
        // The position and rotation space converters have separate classes and keys.
        // "sparkcore:pose_space_convert", in the foot/bone group, is a third class.
        registerIfAbsent("sparkcore:space_convert_position", SpaceConvertPositionNode::class)
        registerIfAbsent("sparkcore:space_convert_rotation", SpaceConvertRotationNode::class)
        registerIfAbsent("sparkcore:make_path", MakePathNode::class)
        registerIfAbsent("sparkcore:append_path_point", AppendPathPointNode::class)
        registerIfAbsent("sparkcore:path_closest_point", PathClosestPointNode::class)
        registerIfAbsent("sparkcore:path_tangent", PathTangentNode::class)
        registerIfAbsent("sparkcore:path_smooth", PathSmoothNode::class)
        // BezierSegmentNode closes the geometry group. MakePathNode and AppendPathPointNode above
        // it sit here rather than in the earlier path group, and the registry does not care which
        // group holds them.
        registerIfAbsent("sparkcore:bezier_segment", BezierSegmentNode::class)

        // Scoring / target latch
        registerIfAbsent("sparkcore:make_candidate", MakeCandidateNode::class)
        // The candidate nodes (make, score, blend scores, reject, filter, sort, select) are
        // registered in the order a pipeline would suggest. Registration itself does not depend on
        // that order, because each call checks only its own ID.
        registerIfAbsent("sparkcore:score_candidate", ScoreCandidateNode::class)
        registerIfAbsent("sparkcore:blend_scores", BlendScoresNode::class)
        registerIfAbsent("sparkcore:reject_recent_candidate", RejectRecentCandidateNode::class)
        registerIfAbsent("sparkcore:filter_candidates", FilterCandidatesNode::class)
        registerIfAbsent("sparkcore:sort_candidates", SortCandidatesNode::class)
        registerIfAbsent("sparkcore:select_candidate", SelectCandidateNode::class)
        registerIfAbsent("sparkcore:target_latch", TargetLatchNode::class)
        // SignatureHashNode sits with the scoring nodes but has its own key. Nothing here connects
        // it to TargetLatchNode or to any other class.
        registerIfAbsent("sparkcore:signature_hash", SignatureHashNode::class)

        // Temporal / timing / control wrappers
        registerIfAbsent("sparkcore:latch", LatchNode::class)
        // The timing wrappers in this group, from LatchNode through SingleWriterResolverNode, each
        // get one ID. Any timers or history they keep exist per instance and are not created here.
        registerIfAbsent("sparkcore:hysteresis", HysteresisNode::class)
        registerIfAbsent("sparkcore:debounce", DebounceNode::class)
        registerIfAbsent("sparkcore:cooldown", CooldownNode::class)
        registerIfAbsent("sparkcore:timer", TimerNode::class)
        registerIfAbsent("sparkcore:phase_window", PhaseWindowNode::class)
        registerIfAbsent("sparkcore:phase_play_rate", PhasePlayRateNode::class)
        registerIfAbsent("sparkcore:stride_scale_from_target", StrideScaleFromTargetNode::class)
        registerIfAbsent("sparkcore:distance_match_time", DistanceMatchTimeNode::class)
        registerIfAbsent("sparkcore:sample_time_override", SampleTimeOverrideNode::class)
        registerIfAbsent("sparkcore:smooth_damp", SmoothDampNode::class)
        registerIfAbsent("sparkcore:ema_filter", EmaFilterNode::class)
        registerIfAbsent("sparkcore:rate_limit", RateLimitNode::class)
        registerIfAbsent("sparkcore:integrator", IntegratorNode::class)
        // PrioritySelectNode is a different class from SelectNode and SelectCandidateNode, with
        // its own key that does not overlap with theirs.
        registerIfAbsent("sparkcore:priority_select", PrioritySelectNode::class)
        registerIfAbsent("sparkcore:expiry_window", ExpiryWindowNode::class)
        registerIfAbsent("sparkcore:single_writer_resolver", SingleWriterResolverNode::class)

        // Foot / surface / bone-space helpers
        registerIfAbsent("sparkcore:foot_lock", FootLockNode::class)
        // The foot, surface and bone-space helpers are plain registrations. FootLockNode here and
        // FootLockOutputNode in the output group are different classes under different keys.
        registerIfAbsent("sparkcore:preserve_world_transform", PreserveWorldTransformNode::class)
        registerIfAbsent("sparkcore:foot_align_to_surface", FootAlignToSurfaceNode::class)
        registerIfAbsent("sparkcore:ik_target_from_surface", IkTargetFromSurfaceNode::class)
        registerIfAbsent("sparkcore:foot_planted_detector", FootPlantedDetectorNode::class)
        registerIfAbsent("sparkcore:two_bone_ik", TwoBoneIkNode::class)
        registerIfAbsent("sparkcore:pose_space_convert", PoseSpaceConvertNode::class)
        // PoseCacheNode is registered once under a single key; any cache it holds belongs to its
        // instances.
        registerIfAbsent("sparkcore:pose_cache", PoseCacheNode::class)
        registerIfAbsent("sparkcore:root_bone_warp", RootBoneWarpNode::class)

        // Movement / capsule / sampling controls
        registerIfAbsent("sparkcore:player_speed_transition", PlayerSpeedTransitionNode::class)
        // "sparkcore:root_motion" is bound to RootMotionApplyNode. The ID drops the "apply" part,
        // so search for the ID string rather than the class name when tracing this node.
        registerIfAbsent("sparkcore:root_motion", RootMotionApplyNode::class)
        // CapsuleHeightPlanNode closes the movement group. It has a different key from
        // "sparkcore:read_capsule" and a different class from ReadCapsuleNode.
        registerIfAbsent("sparkcore:capsule_height_plan", CapsuleHeightPlanNode::class)

        // Output boundaries
        registerIfAbsent("sparkcore:root_motion_override_output", RootMotionOverrideOutputNode::class)
        // The three output-boundary IDs here each map to a class of their own. The longer output
        // list further down is registered separately and reuses none of these keys.
        registerIfAbsent("sparkcore:movement_constraint_output", MovementConstraintOutputNode::class)
        registerIfAbsent("sparkcore:foot_lock_output", FootLockOutputNode::class)

        // Step-up primitive templates
        registerIfAbsent("sparkcore:step_up_template_slice", StepUpPrimitiveTemplateSliceNode::class)
        // The ID is "step_up_template_slice", while the class carries "Primitive" in its name. Use
        // the ID string when matching graph data to this class.
        registerIfAbsent("sparkcore:step_up_template_command_output", StepUpTemplateCommandOutputNode::class)
        registerIfAbsent("sparkcore:step_up_template_path", StepUpTemplatePathNode::class)
        registerIfAbsent("sparkcore:step_up_template_foot_lock", StepUpTemplateFootLockNode::class)
        registerIfAbsent("sparkcore:step_up_template_ik_target", StepUpTemplateIkTargetNode::class)
        registerIfAbsent("sparkcore:step_up_template_mesh_envelope", StepUpTemplateMeshEnvelopeNode::class)
        // The step-up group has seven IDs, and the step-down group below has the same seven
        // suffixes, each bound to its own StepDown class. A change to one family's suffixes has to
        // be repeated in the other for the keys to stay parallel.
        registerIfAbsent("sparkcore:step_up_template_stair_path_state", StepUpTemplateStairPathStateNode::class)

        // Step-down primitive templates
        registerIfAbsent("sparkcore:step_down_template_slice", StepDownPrimitiveTemplateSliceNode::class)
        // The step-down family mirrors the step-up family: its slice ID also leaves "primitive"
        // out of the key while the class name keeps it.
        registerIfAbsent("sparkcore:step_down_template_command_output", StepDownTemplateCommandOutputNode::class)
        registerIfAbsent("sparkcore:step_down_template_path", StepDownTemplatePathNode::class)
        registerIfAbsent("sparkcore:step_down_template_foot_lock", StepDownTemplateFootLockNode::class)
        registerIfAbsent("sparkcore:step_down_template_ik_target", StepDownTemplateIkTargetNode::class)
        registerIfAbsent("sparkcore:step_down_template_mesh_envelope", StepDownTemplateMeshEnvelopeNode::class)
        // StepDownTemplateStairPathStateNode closes the step-down family. Neither family shares a
        // key or a class with the other.
        registerIfAbsent("sparkcore:step_down_template_stair_path_state", StepDownTemplateStairPathStateNode::class)

        // Template routing / diagnostics / outputs
        registerIfAbsent("sparkcore:template_comparison", TemplateComparisonNode::class)
        // TemplateComparisonDebugNode is a separate class from TemplateComparisonNode. Registering
        // one has no effect on whether the other is added.
        registerIfAbsent("sparkcore:template_comparison_debug", TemplateComparisonDebugNode::class)
        registerIfAbsent("sparkcore:ik_target_output", IkTargetOutputNode::class)
        registerIfAbsent("sparkcore:support_geometry_output", SupportGeometryOutputNode::class)
        registerIfAbsent("sparkcore:play_rate_output", PlayRateOutputNode::class)
        registerIfAbsent("sparkcore:stride_scale_output", StrideScaleOutputNode::class)
        registerIfAbsent("sparkcore:sample_time_output", SampleTimeOutputNode::class)
        // EntityHeightOverrideOutputNode and the other *_output entries here are independent keys.
        // None of them is an alias, apart from the last two calls in this group.
        registerIfAbsent("sparkcore:entity_height_override_output", EntityHeightOverrideOutputNode::class)
        registerIfAbsent("sparkcore:gameplay_event_output", GameplayEventOutputNode::class)
        registerIfAbsent("sparkcore:network_prediction_output", NetworkPredictionOutputNode::class)
        registerIfAbsent("sparkcore:debug_draw_output", DebugDrawOutputNode::class)
        registerIfAbsent("sparkcore:telemetry_output", TelemetryOutputNode::class)
        registerIfAbsent("sparkcore:locomotion_state_output", LocomotionStateOutputNode::class)
        // This is the second ID for MeshCompOutputNode, after "sparkcore:mesh_comp_output".
        // Because it is checked separately, it is added even if "sparkcore:mesh_comp_output"
        // already belonged to another class, so the two names can end up pointing at different
        // classes.
        registerIfAbsent("sparkcore:mesh_offset_output", MeshCompOutputNode::class)
        // This is the second ID for SyncGroupPhaseResetNode, after
        // "sparkcore:sync_group_phase_reset", and it follows the same independent-check rule as
        // the MeshCompOutputNode alias above.
        registerIfAbsent("sparkcore:sync_phase_output", SyncGroupPhaseResetNode::class)

        // RigPass nodes
        registerIfAbsent("sparkcore:rigpass_ik_env", RigPassIkEnvironmentNode::class)
        // IkFootInfoNode is grouped with the RigPass nodes but has no "rigpass" prefix in its key,
        // unlike the two entries around it.
        registerIfAbsent("sparkcore:ik_foot_info", IkFootInfoNode::class)
        // RigPassOutputNode has a different key and class from "sparkcore:rigpass_ik_env" and
        // RigPassIkEnvironmentNode, so the two entries are checked and added one at a time.
        registerIfAbsent("sparkcore:rigpass_output", RigPassOutputNode::class)

        // Final pose assembly node
        registerIfAbsent("sparkcore:final_pose", FinalPoseNode::class)
    }

    /**
     * All registration goes through this one path. It adds an ID only when NodeRegistry reports it
     * absent, and it quietly skips an ID that is already present, with no log line and no error.
     * For example, if "sparkcore:ik" was registered with some other class before registerAll, the
     * call for IkNode does nothing and the earlier class stays.
     */
    private fun registerIfAbsent(implId: String, nodeClass: KClass<out NodeInstance>) {
        // The check comes first so that built-in classes never replace a registration made before
        // this call.
        if (!NodeRegistry.isRegistered(implId)) {
            // Reached only for IDs that are not yet registered, so this call always adds a new key
            // rather than replacing one as far as this method is concerned.
            NodeRegistry.register(implId, nodeClass)
            // Logged at debug level, and only for IDs actually added, so skipped IDs leave no
            // trace. The {} placeholder is SLF4J parameter syntax, which fills in the ID only when
            // debug output is enabled for this logger.
            logger.debug("Registered ParallelGraph builtin node: {}", implId)
        }
    }
}
