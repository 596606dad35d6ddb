package cn.velvatec

import net.minecraft.commands.CommandSourceStack
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.StandInLauncher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class StartTest {
    @Test
    fun startConstructsTheModsAndTheConsoleRefusesAnUnknownCommand() {
        val commands = StandInLauncher.start(Dist.DEDICATED_SERVER)
        assertTrue(StandInLauncher.MODS.any { it.modId == DbeCore.MOD_ID })

        val out = ByteArrayOutputStream()
        val console = CommandSourceStack("Server", 4, PrintStream(out, true))
        assertEquals(0, StandInLauncher.dispatch(commands, "/nosuchcommand", console))
        assertTrue(out.toString().startsWith("Unknown command at position 0"), out.toString())
    }
}
