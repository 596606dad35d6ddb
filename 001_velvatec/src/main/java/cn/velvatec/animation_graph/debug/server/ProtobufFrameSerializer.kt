/*
 * Builds a FrameProto from a FrameDebugData and encodes it with the kotlinx.serialization ProtoBuf
 * format. It carries less than FrameDataDto: no node states, final pose or root motion. Its
 * durations come from the frame's performance data rather than from the phases, and it includes a
 * total duration that the JSON shape holds only inside performance.
 */
package cn.velvatec.animation_graph.debug.server

import cn.velvatec.animation_graph.debug.FrameDebugData
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Encodes a recorded graph frame as protobuf for WebSocket clients that asked for the binary
 * protocol: the frame's identity, parameters, active and evaluated nodes and timings.
 */
@OptIn(ExperimentalSerializationApi::class)
object ProtobufFrameSerializer {
    /**
     * Field numbers fix the wire format; renumbering breaks existing readers. Defaults are
     * omitted on the wire.
     */
    @Serializable
    data class FrameProto(
        @ProtoNumber(1) val frameId: Long,
        @ProtoNumber(2) val timestamp: Long,
        @ProtoNumber(3) val graphId: String,
        @ProtoNumber(4) val entityId: Int,
        @ProtoNumber(5) val parameters: Map<String, String> = emptyMap(),
        @ProtoNumber(6) val changedParameters: List<String> = emptyList(),
        @ProtoNumber(7) val activeNodes: List<String> = emptyList(),
        @ProtoNumber(8) val nodeWeights: Map<String, Float> = emptyMap(),
        @ProtoNumber(9) val evaluatedNodes: List<String> = emptyList(),
        @ProtoNumber(10) val updateDuration: Long = 0L,
        @ProtoNumber(11) val evaluateDuration: Long = 0L,
        @ProtoNumber(12) val totalDuration: Long = 0L,
        @ProtoNumber(13) val parallelism: String = "",
    )

    /**
     * Encodes one frame per call. A frame with no changed parameters, for example, sends no field
     * 6, and the reader sees an empty list. The first four fields have no default, so they are
     * always written. Maps go out as repeated key and value entries.
     */
    fun serialize(frame: FrameDebugData): ByteArray = ProtoBuf.encodeToByteArray(
        FrameProto.serializer(),
        FrameProto(
            frameId = frame.frameId,
            timestamp = frame.timestamp,
            graphId = frame.graphId,
            entityId = frame.entityId,
            parameters = frame.graphContext.parameters,
            changedParameters = frame.graphContext.changedParameters,
            activeNodes = frame.updatePhase.activeNodes,
            nodeWeights = frame.updatePhase.nodeWeights,
            evaluatedNodes = frame.evaluatePhase.evaluatedNodes,
            updateDuration = frame.performance.updateDuration,
            evaluateDuration = frame.performance.evaluateDuration,
            totalDuration = frame.performance.totalDuration,
            parallelism = frame.evaluatePhase.parallelism.name,
        ),
    )
}
