/*
 * Suspends until the graph controller finishes the evaluate stage of a five-stage update, and
 * returns its evaluated ticket unchanged.
 */
package cn.velvatec.animation.playback.controller

import cn.velvatec.animation_graph.integration.GraphAnimationController

internal suspend fun awaitFiveStageEvaluated(
    controller: GraphAnimationController,
    ready: GraphAnimationController.FiveStageEvaluateTicket,
): GraphAnimationController.FiveStageEvaluatedTicket =
    controller.evaluateFiveStage(ready)
