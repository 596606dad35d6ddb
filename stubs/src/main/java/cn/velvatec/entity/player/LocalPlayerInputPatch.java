// Compile-only declaration for the stand-in host (never packaged): the real build injects this mod
// interface into the game class named below (the toolchain's interface injection) and a mixin supplies
// its members; the stand-in host class names it so the mod's calls compile, and the mod's own
// class of this name is the one loaded at run time. Injected into LocalPlayer.
package cn.velvatec.entity.player;

import net.minecraft.client.player.Input;

public interface LocalPlayerInputPatch {
    Input getSavedInput();

    void setSavedInput(Input input);
}
