// Stand-in for NeoForge's mod loader (the host, not served here): the loaded mods.
package net.neoforged.fml;

import java.util.Optional;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return StandInLauncher.MODS.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }

    public IModFileInfo getModFileById(String modId) {
        // Every loaded mod gets one shared file info; NeoForge gives each its own.
        return isLoaded(modId) ? IModFileInfo.STAND_IN : null;
    }
}
