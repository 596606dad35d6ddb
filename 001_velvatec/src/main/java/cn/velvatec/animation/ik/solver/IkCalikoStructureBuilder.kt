package cn.velvatec.animation.ik.solver

import au.edu.federation.caliko.FabrikBone3D
import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.origin.ModelOrigin
import org.slf4j.LoggerFactory

/**
 * Builds caliko FABRIK chains from a model's bones. The chain lies in component space, as
 * IkApplier.syncChainFromPose fills it: one bone per pair of consecutive pivots, so a path of n
 * bone names gives n - 1 chain bones, the base fixed at the first pivot.
 */
object IkCalikoStructureBuilder {
    private val logger = LoggerFactory.getLogger(IkCalikoStructureBuilder::class.java)

    /**
     * The chain [chainId] over [bonePathNames] (root first) at the model's rest pivots; null when
     * fewer than two names are given, a bone is missing, or two pivots coincide. The stand-in
     * solver carries no joint limits, so [jointConstraints] are not applied to it.
     */
    @JvmStatic
    fun buildChainFromPath(
        animatable: AnimationAnimatable<*>?,
        chainId: String,
        bonePathNames: List<String>,
        modelOrigin: ModelOrigin,
        jointConstraints: Map<String, IkJointConstraint> = emptyMap(),
    ): FabrikChain3D? {
        // A single pivot makes no bone.
        if (bonePathNames.size < 2) return null
        val pivots = bonePathNames.map { name ->
            val bone = modelOrigin.getBone(name) ?: run {
                logger.warn("IK chain '{}': bone '{}' not found", chainId, name)
                // This return leaves buildChainFromPath itself, not just the lambda, so one
                // missing bone drops the whole chain.
                return null
            }
            Vec3f(bone.pivot.x.toFloat(), bone.pivot.y.toFloat(), bone.pivot.z.toFloat())
        }
        val chain = FabrikChain3D(chainId)
        for (i in 0 until pivots.size - 1) {
            val start = pivots[i]
            val end = pivots[i + 1]
            val dx = end.x - start.x
            val dy = end.y - start.y
            val dz = end.z - start.z
            // A squared length up to 1e-12 means a bone shorter than 1e-6 units, which has no
            // direction for FABRIK to solve along.
            if (dx * dx + dy * dy + dz * dz <= 1.0e-12f) {
                logger.warn("IK chain '{}': bones '{}' and '{}' share a pivot", chainId, bonePathNames[i], bonePathNames[i + 1])
                return null
            }
            // Copies, so bones share no Vec3f instance with each other or with the base location.
            chain.addBone(FabrikBone3D(Vec3f(start), Vec3f(end), bonePathNames[i]))
        }
        chain.baseLocation = Vec3f(pivots[0])
        // Fixed base keeps the root on the first pivot while the solver iterates.
        chain.fixedBaseMode = true
        return chain
    }
}
