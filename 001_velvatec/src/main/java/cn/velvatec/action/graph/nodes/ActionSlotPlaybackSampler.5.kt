package cn.velvatec.action.graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.action.graph.support.suppressInactiveActionTail
import cn.velvatec.action.graph.support.toRuntimeConfig
import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackSubmission
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.action.trigger.input.ActionInputRouteTarget
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.HeadLookControlData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.gas.hitbox.HitboxAttackPreviewCache
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.slf4j.Logger
import java.lang.ref.WeakReference
import java.util.UUID

open class ActionSlotPlaybackSampler : ClipNode {
  private val actionLogger: Logger = DbeCore.logger("ActionSlotSampler")

  private var slotPlaybackRequest: ActionSlotPlaybackRequest? = null
  private var playbackInstanceId: UUID? = null
  private var playbackInstanceOwner: WeakReference<Any>? = null
  private var resolvedPackId: String = ""
  private var resolvedActionId: String = ""
  private var actionRootMotionModelIndex: ModelIndex? = null
  private var clipUpdateEvaluationDelegating: Boolean = false

  // Dispatches a mapped input route consumed for this playback instance (server side only).
  private fun routeMappedInput(context: GraphContext): Boolean {
    val entity = context.animatable.animatable as? Entity ?: return false
    if (entity.level().isClientSide) {
      return false
    } else {
      // Consuming the route removes it, so a decision is dispatched only once; with no pending
      // route nothing is traced.
      val decision = ActionPlaybackManager.consumeMappedInputRoute(entity, this.playbackInstanceId, entity.level().getGameTime()) ?: return false
      val route = decision.route
      var failureReason = ""
      var targetRequestId = ""
      var targetRequestSequence = 0L

      val accepted = when (route.target) {
        ActionInputRouteTarget.INTERNAL_SECTION -> {
          val result = ActionPlaybackController.jumpToSectionFromSource(entity, this, this.resolvedPackId, this.resolvedActionId, route.targetSection)
          failureReason = result.failure.name
          result.accepted
        }

        ActionInputRouteTarget.ACTION, ActionInputRouteTarget.EXTERNAL_SECTION -> {
          val controller = context.animController.graphAnimationController
          if (controller == null) {
            failureReason = "CONTROLLER_UNAVAILABLE"
            false
          } else {
            // Forward the cached attack preview as a "be_parried" event payload while a caching defense window is active.
            val previewFields = if (defenseWindowCachesAttackPreview()) HitboxAttackPreviewCache.peekLatest(entity) else emptyMap()
            // An empty preview map yields no payload rather than an event with no fields.
            val previewEventPayload = previewFields.takeIf { it.isNotEmpty() }?.let { fields ->
              ActionEventPayload("be_parried", null, fields.mapValues { it.value?.toString() ?: "" })
            }
            val slotId = this.slotPlaybackRequest?.slotId ?: ""
            val submission = submitActionInputRoute(route, slotId, previewEventPayload) { target ->
              submitToController(controller, target)
            } ?: ActionSlotPlaybackSubmission(accepted = false, failureReason = "invalid_route_target")

            // A blank failure reason is filled from the outcome, so the trace never shows an empty
            // failure field.
            failureReason = submission.failureReason.ifBlank {
              if (submission.accepted) "NONE" else "SUBMISSION_REJECTED"
            }
            targetRequestId = submission.requestId
            targetRequestSequence = submission.request?.sequence ?: 0L
            submission.accepted
          }
        }
      }

      // Internal section jumps happen in place and count as accepted; action and external section
      // routes only hand a request to the controller, so they count as submitted.
      val routeDecision = if (!accepted) {
        "rejected"
      } else if (route.target == ActionInputRouteTarget.INTERNAL_SECTION) {
        "accepted"
      } else {
        "submitted"
      }

      if (DbeRuntimeDiagnostics.actionTraceEnabled() && this.actionLogger.isInfoEnabled) {
        this.actionLogger.info(
          "[ActionInputTrace] stage=route_dispatch decision={} failure={} entity={} source_action={} source_instance={} source_window={} input={} server_sequence={} game_tick={} target={} section={} action={} slot={} source_request_id={} target_request_id={} target_request_sequence={} playback_token={}",
          routeDecision,
          failureReason,
          entity.getStringUUID(),
          this.resolvedActionId,
          this.playbackInstanceId ?: "",
          decision.sourceWindowId,
          decision.inputTag,
          decision.inputSequence,
          entity.level().getGameTime(),
          route.target,
          route.targetSection,
          route.targetAction,
          route.targetSlot.ifBlank { this.slotPlaybackRequest?.slotId ?: "" },
          this.slotPlaybackRequest?.requestId ?: "",
          targetRequestId,
          targetRequestSequence,
          this.currentPlaybackRequestToken()
        )
      }

      // Returns true whenever a route decision was consumed, even if the target rejected it; false
      // means no route was dispatched at all.
      return true
    }
  }

  private fun defenseWindowCachesAttackPreview(): Boolean {
    val session = this.getSession() ?: return false
    val activeWindowIds = session.snapshot().activeWindowIds

    // Any single active defense window with the flag set is enough; inactive windows are ignored.
    for (window in session.asset.windows) {
      if (activeWindowIds.contains(window.id) && window.typeId == "dbe:defense_window") {
        // Typed fields take precedence over the raw window parameters.
        val typedFields = window.parameters.get("typedFields")
        val fields = typedFields?.takeIf { it.isJsonObject }?.asJsonObject ?: window.parameters
        // A missing, non-boolean or malformed flag reads as false instead of throwing.
        val cacheAttackPreview = runCatching { fields.get("cacheAttackPreview")?.asBoolean ?: false }.getOrDefault(false)
        if (cacheAttackPreview) {
          return true
        }
      }
    }

    return false
  }

  override fun onEvaluate(context: GraphContext): NodeOutput {
    val out = super.onEvaluate(context)
    // While clip-update evaluation is delegating, the parent output is returned undecorated, so
    // action decoration is never stacked on a nested evaluation.
    return if (clipUpdateEvaluationDelegating) out else decorateActionOutput(out, context)
  }

  /**
   * Order matters: root motion runs after head look on the stamped output, and the contribution
   * weight is read from that result before the slot pose bundle is attached.
   */
  private fun decorateActionOutput(output: NodeOutput, context: GraphContext): NodeOutput {
    val stamped = this.attachActionControlSource(output)
    val withHeadLook = this.attachCurrentHeadLookControl(stamped)
    val withRm = this.applyCurrentRootMotion(withHeadLook, context)
    val withWeight = this.attachContributionWeight(withRm)
    return this.attachSlotPoseBundle(withWeight, context)
  }

  private fun attachCurrentHeadLookControl(output: NodeOutput): NodeOutput {
    val session = this.getSession() ?: return output
    // The head look weight is sampled at the session's current playback position.
    val weight = session.asset.headLook.sampledAnimationWeight(session.snapshot().position)
    return output.copy(headLookControl = HeadLookControlData(weight.toFloat()))
  }

  private fun attachContributionWeight(output: NodeOutput): NodeOutput {
    val data = ActiveAnimationData.fromAny(output.anyValue)
      ?: return output.copy(contributionWeight = null)
    val rawWeight = data.weight
    // A NaN or infinite weight fails the magnitude check and becomes 0; finite values are clamped,
    // so 1.7 becomes 1.0 and -0.2 becomes 0.0.
    val normalized = rawWeight?.takeIf { Math.abs(it) <= Float.MAX_VALUE }?.coerceIn(0.0f, 1.0f) ?: 0.0f
    return output.copy(contributionWeight = normalized)
  }

  private fun applyCurrentRootMotion(output: NodeOutput, context2: GraphContext): NodeOutput {
    val base = suppressInactiveActionTail(output)
    // With no session or root motion disabled, root motion is zeroed and its config cleared, so no
    // stale motion from an earlier output carries over.
    val rmConfig = this.getSession()?.asset?.rootMotion ?: return base.copy(
      rootMotion = RootMotionData.ZERO,
      rootMotionEnabled = false,
      rootMotionConfig = null
    )

    if (!rmConfig.enabled) return base.copy(
      rootMotion = RootMotionData.ZERO,
      rootMotionEnabled = false,
      rootMotionConfig = null
    )

    val modelOrigin = this.actionRootMotionModelIndex?.let { ModelOrigin.getOrEmpty(it) }

    // The owner is weakly held; once collected, null is passed and the motion falls back to zero
    // if nothing resolves.
    val rootMotionSnapshot = ActionPlaybackManager.resolveActionRootMotion(this.playbackInstanceOwner?.get(), this.playbackInstanceId, context2.animatable)

    val rm = rootMotionSnapshot?.rootMotion ?: RootMotionData.ZERO
    val poseData = base.pose
    // The root bone is stripped from the pose only when the model origin has that bone; otherwise
    // the pose passes through unchanged while root motion is still applied.
    val poseForModel = if (poseData != null && modelOrigin != null && modelOrigin.getBone(rmConfig.rootBoneName) != null) {
      RootMotionPoseStripper.stripPose(
        poseData, modelOrigin, rmConfig.rootBoneName, rmConfig.axisMask, true, rmConfig.axisMask.yaw
      )
    } else {
      poseData
    }

    // Without a session, position and length default to 0.0 for sampling the control weight.
    val position = this.getSession()?.snapshot()?.position ?: 0.0
    val animationLength = this.getSession()?.animationLength ?: 0.0

    return base.copy(
      pose = poseForModel,
      rootMotion = rm,
      rootMotionEnabled = true,
      rootMotionConfig = rmConfig.toRuntimeConfig(rmConfig.sampledControlWeight(position, animationLength))
    )
  }

  companion object
}
