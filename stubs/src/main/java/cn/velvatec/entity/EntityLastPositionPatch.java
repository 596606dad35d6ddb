// Stand-in for the host's interface injection: the real build injects this mod interface into the
// game class named below and a mixin supplies its members; the stand-in host class implements it.
// Only what that needs is declared. The mod's own class of this name comes first on every class
// path, so this one serves only while the mod's is not built. Injected into Entity.
package cn.velvatec.entity;

import net.minecraft.world.phys.Vec3;

public interface EntityLastPositionPatch {
    Vec3 getLastPosO();

    void setLastPosO(Vec3 pos);
}
