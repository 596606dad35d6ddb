/*
 * Registers the mod with NeoForge under MOD_ID and provides a shared logger, plus a factory for
 * sub-loggers whose names share one prefix.
 */
package cn.velvatec

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.jvm.JvmField

@Mod(DbeCore.MOD_ID)
class DbeCore(modEventBus: IEventBus, modContainer: ModContainer) {

    companion object {

        const val MOD_ID = "dbe"

        @JvmField
        val LOGGER: Logger = logger()

        /**
         * The name is "DBE/" plus the suffix, so "Blend" gives "DBE/Blend"; LOGGER uses the
         * default suffix.
         */
        fun logger(suffix: String = ""): Logger {
            return LoggerFactory.getLogger("DBE/$suffix")
        }

    }
}
