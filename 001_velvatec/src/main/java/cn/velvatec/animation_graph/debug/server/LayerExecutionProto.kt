/*
 * Protobuf-serializable record of one layer's execution, with field numbers 1 to 3; nodeIds and
 * duration default when absent.
 */
package cn.velvatec.animation_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class LayerExecutionProto(
    @ProtoNumber(1) val layerIndex: Int,
    @ProtoNumber(2) val nodeIds: List<String> = emptyList(),
    @ProtoNumber(3) val duration: Long = 0L,
)
