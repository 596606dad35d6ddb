package cn.velvatec.animation_graph.debug

/** Debug overrides first, then [base]. */
class OverlayParameterResolver(
    private val base: ParameterResolver,
    private val overlays: Map<String, Any>
) : ParameterResolver {
    /**
     * Overlay values cannot be null, so an overlay never hides a base value with null. Names not
     * in the overlays fall back to base.
     */
    override fun getParameter(name: String): Any? = overlays[name] ?: base.getParameter(name)
}
