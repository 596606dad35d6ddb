package cn.velvatec.animation_graph.debug.gizmo

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.renderer.RenderStateShard
import net.minecraft.client.renderer.RenderType
import java.util.OptionalDouble

/** Render types of the debug gizmos. */
object DebugRenderTypes {
    /** Lines drawn without a depth test, so they stay visible through the entity's own mesh. */
    private val LINES_NO_DEPTH: RenderType = RenderType.create(
        "dbe_debug_lines_no_depth",
        DefaultVertexFormat.POSITION_COLOR_NORMAL,
        VertexFormat.Mode.LINES,
        256,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
            .setLineState(RenderStateShard.LineStateShard(OptionalDouble.empty()))
            .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setCullState(RenderStateShard.NO_CULL)
            .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
            .createCompositeState(false)
    )

    /**
     * Returns one shared instance. It writes colour only, not depth, so the lines neither hide
     * later geometry nor are hidden by it. Its POSITION_COLOR_NORMAL format needs the normal that
     * drawGizmoLine sets.
     */
    fun linesNoDepth(): RenderType = LINES_NO_DEPTH
}
