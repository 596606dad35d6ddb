/*
 * Starts the debug server on a free port on loopback and sends GET requests for /api/status with
 * different Origin headers. A request without an Origin header and a request from the server's own
 * origin get 200, and a request from another origin gets 403.
 */
package cn.velvatec.animation_graph.debug.server

import cn.velvatec.Launched
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The animation graph debug server's HTTP API, answered on this machine's loopback address. */
class NettyDebugServerTest {
    @Test
    fun statusIsAnsweredToItsOwnClientsButNotToAPageOfAnotherOrigin() {
        Launched.commands
        // Binding port 0 makes the OS choose a free port; the socket is closed at once so that the
        // server can take that port.
        val port = ServerSocket(0).use { it.localPort }
        val server = NettyDebugServer()
        // HTTP and WebSocket are given the same port.
        server.start(DebugServerConfig(port = port, wsPort = port))
        try {
            val client = HttpClient.newHttpClient()
            fun get(origin: String?): HttpResponse<String> = client.send(
                HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api/status"))
                    .apply { origin?.let { header("Origin", it) } }.build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            // A client that sends no Origin is answered, and no CORS allow header is added.
            val tool = get(null)
            assertEquals(200, tool.statusCode())
            assertNull(tool.headers().firstValue("Access-Control-Allow-Origin").orElse(null))
            assertEquals(200, get("http://127.0.0.1:$port").statusCode())
            assertEquals(403, get("http://example.com").statusCode())
        } finally {
            // The server is stopped in finally, so the port is freed even when an assertion fails.
            server.stop()
        }
    }
}
