// Stand-in for the host's interface injection: the real build injects this mod interface into the
// game class named below and a mixin supplies its members; the stand-in host class names it.
// Only what that needs is declared. The mod's own class of this name comes first on every class
// path, so this one serves only while the mod's is not built. Named by AnimationAnimatable.
package cn.velvatec.model;

public final class ModelController {
}
