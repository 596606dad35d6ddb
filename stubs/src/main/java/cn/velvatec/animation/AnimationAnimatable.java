// Stand-in for the host's interface injection: the real build injects this mod interface into the
// game class named below and a mixin supplies its members; the stand-in host class implements it.
// Only what that needs is declared. The mod's own class of this name comes first on every class
// path, so this one serves only while the mod's is not built. Injected into Player (as AnimationEntityAnimatable).
package cn.velvatec.animation;

import au.edu.federation.caliko.FabrikChain3D;
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot;
import cn.velvatec.animation.ik.runtime.IkManager;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.model.ModelController;
import java.util.Map;

public interface AnimationAnimatable<T> {
    T getAnimatable();

    AnimationPlaybackController getAnimController();

    ModelController getModelController();

    Map<String, FabrikChain3D> getIkChains();

    IkManager getIkManager();

    IkEnvironmentSnapshot getIkEnvironmentSnapshot();
}
