@file:JvmName("IkDebugSupportKt")

package cn.velvatec.animation_graph.debug.gizmo

import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * 将节点动态转换为 IK 调试支持接口
 *
 * @return 如果该节点实现了 IK 调试功能，返回 IkDebugSupport，否则返回 null
 */
fun NodeInstance.asIkDebugSupport(): IkDebugSupport? = this as? IkDebugSupport
