package cn.velvatec.effect.particle.client

/**
 * Two particle arrays: the simulation writes [simulation], and [publish] copies it into [render],
 * which the renderer and the trace exporter read between ticks.
 */
class ParticleDoubleBuffer(initialCapacity: Int = 16) {
    val simulation = ParticleArray(initialCapacity)
    private val renderArray = ParticleArray(initialCapacity)

    fun getRender(): ParticleArray = renderArray

    /**
     * Copies the whole simulation, dead slots included. Readers see this snapshot until the next
     * publish.
     */
    fun publish() {
        renderArray.copyFrom(simulation)
    }

    fun clear() {
        simulation.clear()
        renderArray.clear()
    }
}
