/*
 * Orders IK takeover candidates by remaining swing time, ascending, so the candidate with the
 * least swing left sorts first.
 */
package cn.velvatec.animation_graph.integration

private class GraphAnimationControllerPredictIkTakeoverSwingComparator :
    Comparator<GraphAnimationController.PredictIkTakeoverCandidate> {
    override fun compare(
        a: GraphAnimationController.PredictIkTakeoverCandidate,
        b: GraphAnimationController.PredictIkTakeoverCandidate,
    ): Int = compareValues(
        a.remainingSwingSec,
        b.remainingSwingSec,
    )
}
