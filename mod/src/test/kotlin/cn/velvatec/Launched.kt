package cn.velvatec

import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.StandInLauncher
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The program started once by the stand-in launcher, shared by every test class of the run (the loader starts once). */
object Launched {
    val commands: Commands by lazy { StandInLauncher.start(Dist.DEDICATED_SERVER) }

    /** Runs a console command line; returns its result and what it printed. */
    fun console(line: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val source = CommandSourceStack("Server", 4, PrintStream(out, true))
        return StandInLauncher.dispatch(commands, line, source) to out.toString()
    }
}
