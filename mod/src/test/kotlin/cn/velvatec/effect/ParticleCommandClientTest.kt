/*
 * Runs the client particle list command as the local player and expects a result of 0 and a chat
 * line reporting no emitters; it runs only on the client distribution.
 */
package cn.velvatec.effect

import cn.velvatec.Launched
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class ParticleCommandClientTest {
    @Test
    fun theLocalPlayerListsTheParticleEmittersThroughTheClientCommands() {
        // Launched.type returns the command's result and the chat text it printed.
        val (result, chat) = Launched.type("/spark client particle list")
        assertEquals(0, result)
        assertEquals("0 particle emitter(s)", chat.trim())
    }
}
