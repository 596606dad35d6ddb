package cn.velvatec.animation_graph.debug.gizmo

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * 可交互的 3D Gizmo 接口
 * 定义了 Gizmo 的基本行为：渲染、拾取检测、拖拽处理
 *
 * 仅在客户端可用
 */
@OnlyIn(Dist.CLIENT)
interface Gizmo {
    /**
     * Gizmo 的唯一标识符
     */
    val id: String

    /**
     * Gizmo 的世界坐标位置
     */
    var position: Vec3

    /**
     * 是否可见
     * @return true 则渲染 Gizmo，false 则隐藏
     */
    var visible: Boolean

    /**
     * 鼠标是否悬停在此 Gizmo 上
     */
    var hovered: Boolean

    /**
     * 是否正在被拖拽
     */
    var dragging: Boolean

    /**
     * 渲染 Gizmo
     * @param poseStack 姿态矩阵栈
     * @param bufferSource 缓冲区源
     * @param cameraPos 相机位置
     * @param partialTick 部分刻
     * @param occluded 是否被遮挡
     */
    fun render(
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        cameraPos: Vec3,
        partialTick: Float,
        occluded: Boolean,
    )

    /**
     * 检测射线是否命中 Gizmo
     * @param rayOrigin 射线起点
     * @param rayDirection 射线方向（单位向量）
     * @return 命中距离，未命中时返回 null
     */
    fun raycast(rayOrigin: Vec3, rayDirection: Vec3): Double?

    /**
     * 开始拖拽
     * @param hitPoint 命中点的世界坐标
     * @param cameraPos 相机位置
     * @param cameraDirection 相机视线方向
     */
    fun onDragStart(hitPoint: Vec3, cameraPos: Vec3, cameraDirection: Vec3)

    /**
     * 拖拽更新
     *
     * @param rayOrigin 射线起点
     * @param rayDirection 射线方向
     * @param shiftHeld Shift 是否按住
     * @param ctrlHeld Ctrl 是否按住
     */
    fun onDragUpdate(rayOrigin: Vec3, rayDirection: Vec3, shiftHeld: Boolean, ctrlHeld: Boolean)

    /**
     * 结束拖拽
     *
     * @param cancelled 拖拽是否被取消
     */
    fun onDragEnd(cancelled: Boolean)

    /**
     * 拖拽回调，当值改变时触发
     */
    var onValueChanged: ((Vec3) -> Unit)?
}
