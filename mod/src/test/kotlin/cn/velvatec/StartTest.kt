package cn.velvatec

import cn.velvatec.npc.DbeNpc
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.StandInLauncher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class StartTest {
    companion object {
        private val commands: Commands by lazy { StandInLauncher.start(Dist.DEDICATED_SERVER) }
    }

    private fun console(line: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val source = CommandSourceStack("Server", 4, PrintStream(out, true))
        return StandInLauncher.dispatch(commands, line, source) to out.toString()
    }

    @Test
    fun startConstructsBothModsAndTheConsoleRefusesAnUnknownCommand() {
        commands
        assertTrue(StandInLauncher.MODS.any { it.modId == DbeCore.MOD_ID })
        assertTrue(StandInLauncher.MODS.any { it.modId == DbeNpc.MOD_ID })

        val (result, out) = console("/nosuchcommand")
        assertEquals(0, result)
        assertTrue(out.startsWith("Unknown command at position 0"), out)
    }

    @Test
    fun packReloadCommandReloadsThePacksFromTheConsole() {
        val (result, out) = console("/spark package reload")
        assertEquals(1, result, out)
        assertTrue(out.contains("command.dbe.package.reload.success"), out)
    }

    @Test
    fun npcTemplateSaveNeedsAPlayerAndFailsFromTheConsole() {
        val (result, out) = console("/dbe_npc save")
        assertEquals(0, result, out)
        assertTrue(out.contains("A player is required to run this command here"), out)
    }
}
