/*
 * Holds the current rotation frame and a request queue, and advances them once per tick. Callers
 * submit or cancel requests at any time; tick hands a snapshot of them, with the current pose and
 * decision memory, to RotationDecisionLayer, then gives the chosen plan to RotationExecutionLayer
 * and stores the new frame and memory.
 */
package cn.velvatec.npc.ai.rotation

class RotationCore(initialPose: RotationPose) {
    private val requests = RotationRequestLayer()
    private var decisionMemory = RotationDecisionMemory()

    var frame: RotationFrame = RotationFrame.at(initialPose)
        private set

    fun submit(spec: RotationRequestSpec, gameTime: Long): RotationRequest =
        requests.submit(spec, gameTime)

    fun cancel(requestId: Long): Boolean =
        requests.remove(requestId)

    fun cancel(owner: String, type: RotationRequestType): Int =
        requests.remove(owner, type)

    fun clearRequests() {
        requests.clear()
        // Memory is reset along with the requests, so no earlier decision carries over.
        decisionMemory = RotationDecisionMemory()
    }

    fun activeRequests(gameTime: Long): List<RotationRequest> = requests.activeRequests(gameTime)

    /**
     * Runs one tick: decides a plan from the pending requests, drops superseded and expired
     * requests, then advances the frame by one step.
     */
    fun tick(
        gameTime: Long,
        scene: RotationScene,
        speeds: RotationAxisSpeeds = RotationAxisSpeeds.DEFAULT
    ): RotationCoreTickResult {
        val decision = RotationDecisionLayer.decide(
            RotationDecisionInput(
                gameTime = gameTime,
                pose = frame.current,
                requests = requests.snapshot(),
                scene = scene,
                speeds = speeds,
                memory = decisionMemory
            )
        )
        // Cleanup runs after deciding, so the decision still saw this tick's full snapshot.
        requests.discardSuperseded(decision.supersededAxes)
        requests.pruneExpired(gameTime)

        val execution = RotationExecutionLayer.advance(frame, decision.plan, gameTime)
        requests.complete(execution.completedAxes)
        // Memory and frame are replaced last, so both the decision and the execution this tick
        // read the previous state.
        decisionMemory = decision.nextMemory
        frame = execution.frame
        return RotationCoreTickResult(
            frame = execution.frame,
            plan = decision.plan,
            changedAxes = execution.changedAxes,
            completedAxes = execution.completedAxes
        )
    }
}
