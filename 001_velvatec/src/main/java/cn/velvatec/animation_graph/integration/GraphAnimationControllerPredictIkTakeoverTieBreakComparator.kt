/*
 * Wraps another candidate comparator and breaks its ties with the controller's per-effector
 * tie-break priority, compared ascending, so the lower priority value sorts first.
 */
package cn.velvatec.animation_graph.integration

private class GraphAnimationControllerPredictIkTakeoverTieBreakComparator(
    private val previousComparator: Comparator<GraphAnimationController.PredictIkTakeoverCandidate>,
    private val controller: GraphAnimationController,
) : Comparator<GraphAnimationController.PredictIkTakeoverCandidate> {
    override fun compare(
        a: GraphAnimationController.PredictIkTakeoverCandidate,
        b: GraphAnimationController.PredictIkTakeoverCandidate,
    ): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Any nonzero result from the wrapped comparator decides the order; for example, 0.2 s of
        // swing beats 0.5 s before priority is looked at.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(
                controller.predictIkTakeoverTieBreakPriority(a.effectorId),
                controller.predictIkTakeoverTieBreakPriority(b.effectorId),
            )
        }
    }
}
