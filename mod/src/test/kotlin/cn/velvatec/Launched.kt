package cn.velvatec

import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.StandInLauncher
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The program started once by the stand-in launcher, shared by every test class of the run (the loader starts once):
 * as a dedicated server, or as the integrated game with one local player when the system property
 * `dbe.test.dist` is `client` (the `*ClientTest` classes run in their own JVM with it set).
 */
object Launched {
    val client = System.getProperty("dbe.test.dist") == "client"

    /**
     * Lazy, so the launcher starts on first use and only once per JVM, whichever test touches it
     * first.
     */
    val commands: Commands by lazy { StandInLauncher.start(if (client) Dist.CLIENT else Dist.DEDICATED_SERVER) }

    /** Runs a console command line; returns its result and what it printed. */
    fun console(line: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        // Permission level 4; the stream flushes on every write so toString sees all printed
        // output.
        val source = CommandSourceStack("Server", 4, PrintStream(out, true))
        return StandInLauncher.dispatch(commands, line, source) to out.toString()
    }

    /**
     * Client mode: types a line in the chat as the local player, as the launcher's console does (a client command
     * runs on the client, anything else on the integrated server as the player; then the game ticks once);
     * returns its result and the replies the chat showed.
     */
    fun type(line: String): Pair<Int, String> {
        check(client) { "Launched.type needs client mode (a *ClientTest class)" }
        // Reading commands forces the launch before anything is typed.
        commands
        val out = ByteArrayOutputStream()
        return StandInLauncher.type(line, PrintStream(out, true)) to out.toString()
    }
}
