package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.apply.IkPoleTargetApplier
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.model.ModelInstance
import cn.velvatec.tools.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3

/** What the chain IK nodes share: building a chain definition for a model and bending a chain toward its pole. */
object IkNodeUtils {
    /**
     * The chain [chainId] over [chainBones] (those the model has, in order); without bones, the
     * [hintBone] with up to two of its ancestors, root first.
     */
    fun loadOrBuildDefinition(
        chainId: String,
        chainBones: List<String>,
        model: ModelInstance,
        hintBone: String?,
        allowStretching: Boolean,
        startStretchRatio: Float,
        maxStretchScale: Float
    ): IkChainDefinition {
        val origin = model.origin
        // Unknown bones are dropped and the order is kept. The hint fallback applies only when
        // none remain.
        val bones = chainBones.filter { origin.getBone(it) != null }.ifEmpty {
            val chain = ArrayDeque<String>()
            var current = hintBone?.let(origin::getBone)
            // The walk goes up from the hint, prepending each bone so the chain is root first, at
            // most three. Example: hint "foot" under "shin" under "thigh" gives [thigh, shin,
            // foot].
            while (current != null && chain.size < 3) {
                chain.addFirst(current.name)
                current = current.parentName?.let(origin::getBone)
            }
            // Empty when the hint is null or not in the model.
            chain.toList()
        }
        return IkChainDefinition.fromParameters(
            chainId = chainId,
            bonePathNames = bones,
            allowStretching = allowStretching,
            startStretchRatio = startStretchRatio,
            maxStretchScale = maxStretchScale
        )
    }

    /**
     * Bends [chain] toward its pole: the [poleTargetParam] (converted from [jointTargetSpace],
     * ignored when zero), else the component position of [jointTargetReferenceBoneParam] or the
     * definition's pole bone, turned by the pole angle. Returns whether a pole was applied.
     */
    fun applyPoleTargetIfNeeded(
        context: GraphContext,
        chain: FabrikChain3D,
        definition: IkChainDefinition,
        localPose: PoseData,
        poleTargetParam: Vec3?,
        jointTargetSpace: SpaceConversion.IkVectorSpace,
        poleAngleDegParam: Float?,
        jointTargetReferenceBoneParam: String?
    ): Boolean {
        val origin = context.modelController.model?.origin ?: return false
        // A near-zero pole counts as absent, so (0,0,0) is never used as a target. The reference
        // bone is preferred over the definition's pole bone; without either position, no pole is
        // applied.
        val pole = poleTargetParam?.takeIf { it.lengthSqr() > 1.0e-12 }?.let {
            SpaceConversion.positionToComponentSpace(it, jointTargetSpace, context.animatable, localPose, origin, jointTargetReferenceBoneParam)
        } ?: (jointTargetReferenceBoneParam ?: definition.poleTargetBone)?.let { bone ->
            IkSpaceSolver.computeGlobalTransform(localPose, bone, origin, mutableMapOf())?.pivotPosition
        } ?: return false
        // The angle is the parameter, else the definition's, else 0.
        val angle = poleAngleDegParam ?: definition.poleAngleDeg ?: 0f
        IkPoleTargetApplier.applyPoleTarget(chain, Vec3f(pole.x.toFloat(), pole.y.toFloat(), pole.z.toFloat()), angle)
        return true
    }
}
