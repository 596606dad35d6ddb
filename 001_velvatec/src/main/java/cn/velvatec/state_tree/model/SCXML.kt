/*
 * Pairs a parsed commons-scxml model with its resource id, metadata, source XML, parser warnings
 * and per-state selection strategies, and carries it across the network through a stream codec.
 * Encoding writes the id, the raw XML and the metadata, then a counted warning list and a counted
 * node-metadata list. Decoding reads in the same order and re-parses the XML through
 * StateTreeParser to rebuild the model. The two trailing lists are optional on read. ORIGINS is a
 * concurrent map from id to SCXML that any thread may use.
 */
package cn.velvatec.state_tree.model

import cn.velvatec.state_tree.parser.StateTreeParser
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation
import java.util.concurrent.ConcurrentHashMap

/**
 * 定义项目的数据模型 (Data Transfer Objects)
 * 用于在客户端和服务器端之间传输和定义可序列化的状态树结构。
 */

/**
 * 对应 commons-scxml SCXML 元素的数据模型
 */
data class SCXML(
    val id: ResourceLocation,
    val model: org.apache.commons.scxml2.model.SCXML,
    val metadata: StateTreeMetadata, // 必填字段：包含状态树元数据
    val originalXmlContent: String, // 原始XML内容，用于重新解析和转换
    val warnings: List<ParserWarning> = emptyList(), // 解析时生成的警告/错误信息（List会被编码）
    val nodeMetadata: Map<String, StateNodeMetadata> = emptyMap() // 节点运行时元数据，编码为状态ID与可选的选择策略
) {
    /**
     * 获取初始状态ID
     */
    val initialStateId: String?
        get() = model.initial
    
    /**
     * 获取所有state元素的id列表
     */
    val stateIds: List<String>
        get() = model.children.mapNotNull { it.id }
    
    /**
     * 根据ResourceLocation的namespace获取
     */
    val namespace: String
        get() = id.namespace

    /**
     * 根据ResourceLocation的path获取
     */
    val path: String
        get() = id.path

    /**
     * 获取可读的描述
     */
    override fun toString(): String {
        // The states count covers only the model's direct children that have an id, so nested
        // states are not included.
        return "SCXML(id='$id', name='${metadata.name}', version='${metadata.version}', states=${stateIds.size})"
    }

    companion object {
        @JvmField
        val ORIGINS = ConcurrentHashMap<ResourceLocation, SCXML>()

        /**
         * 将XML字符串解析为SCXML模型
         */
        private fun parseXmlToSCXML(xmlContent: String, resourceLocation: ResourceLocation): org.apache.commons.scxml2.model.SCXML {
            // Only the model property of the parser result is kept; the resource id is passed to
            // the parser along with the XML.
            return StateTreeParser.parseFromString(xmlContent, resourceLocation).model
        }

        /**
         * SCXML的STREAM_CODEC实现
         */
        @JvmField
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, SCXML> = object : StreamCodec<FriendlyByteBuf, SCXML> {
            // The write order must match decode exactly: id, XML, metadata, warning count and
            // entries, then node count and entries.
            override fun encode(buf: FriendlyByteBuf, scxml: SCXML) {
                buf.writeResourceLocation(scxml.id)
                // The model object itself is not written, so the receiver must be able to parse
                // this XML again to rebuild it.
                buf.writeUtf(scxml.originalXmlContent) // 只编码原始XML内容
                StateTreeMetadata.STREAM_CODEC.encode(buf, scxml.metadata)

                // 编码warnings
                buf.writeInt(scxml.warnings.size)
                scxml.warnings.forEach { w ->
                    buf.writeUtf(w.code.name)
                    buf.writeUtf(w.level.name)
                    buf.writeUtf(w.message)
                    // Each nullable string is preceded by a presence flag. For example, a warning
                    // with a location but no stateId writes true, the location, then false.
                    buf.writeBoolean(w.location != null)
                    if (w.location != null) buf.writeUtf(w.location)
                    buf.writeBoolean(w.stateId != null)
                    if (w.stateId != null) buf.writeUtf(w.stateId)
                }

                buf.writeInt(scxml.nodeMetadata.size)
                scxml.nodeMetadata.forEach { (stateId: String, nm: StateNodeMetadata) ->
                    buf.writeUtf(stateId)
                    // A null strategy writes only false. Otherwise it writes true and the enum
                    // name, so the receiver needs a constant with the same name.
                    if (nm.selectionStrategy != null) {
                        buf.writeBoolean(true)
                        buf.writeUtf(nm.selectionStrategy.name)
                    } else {
                        buf.writeBoolean(false)
                    }
                }
            }

            override fun decode(buf: FriendlyByteBuf): SCXML {
                val id = buf.readResourceLocation()
                val xmlContent = buf.readUtf()
                val metadata = StateTreeMetadata.STREAM_CODEC.decode(buf)

                // 重新解析XML为model对象
                val model = parseXmlToSCXML(xmlContent, id)

                // 解析warnings（如果没有剩余数据则为空）
                var warnings: List<ParserWarning> = emptyList()
                // 解析nodeMetadata
                var nodeMetadata: Map<String, StateNodeMetadata> = emptyMap()

                // Any exception while reading either list empties both lists, so one bad warning
                // also loses the node metadata; the model and metadata read above are kept.
                try {
                    // The lists are read only while bytes remain, so a buffer that ends after the
                    // metadata decodes with empty warnings and node metadata.
                    if (buf.readableBytes() > 0) {
                        val warnCount = buf.readInt()
                        val wList = ArrayList<ParserWarning>()
                        repeat(warnCount) {
                            val codeName = buf.readUtf()
                            val levelName = buf.readUtf()
                            val message = buf.readUtf()
                            val hasLocation = buf.readBoolean()
                            val location = if (hasLocation) buf.readUtf() else null
                            val hasStateId = buf.readBoolean()
                            val stateId = if (hasStateId) buf.readUtf() else null
                            // Unknown names map to the same defaults used by ParserWarning's
                            // string constructor.
                            val code = try { WarningCode.valueOf(codeName) } catch (e: Exception) { WarningCode.LEAF_NO_COMPLETION_TRANSITION }
                            val level = try { WarningLevel.valueOf(levelName) } catch (e: Exception) { WarningLevel.WARN }
                            wList.add(ParserWarning(code, level, message, location, stateId))
                        }
                        warnings = wList
                    }

                    // 在warnings之后尝试读取nodeMetadata（如果有）
                    if (buf.readableBytes() > 0) {
                        // The node metadata is read only after the warning count and its entries
                        // have been consumed.
                        val nodeCount = buf.readInt()
                        // LinkedHashMap keeps the entries in the order they were received.
                        val nmMap = LinkedHashMap<String, StateNodeMetadata>()
                        repeat(nodeCount) {
                            val stateId = buf.readUtf()
                            val hasSel = buf.readBoolean()
                            val strategy = if (hasSel) {
                                val s = buf.readUtf()
                                // Unlike warning codes, an unknown strategy name throws here, and
                                // the catch below turns that into empty lists.
                                SelectionStrategy.valueOf(s)
                            } else null
                            nmMap[stateId] = StateNodeMetadata(strategy)
                        }
                        nodeMetadata = nmMap
                    }
                } catch (_: Exception) {
                    // 忽略解析错误，回退为空
                    warnings = emptyList()
                    nodeMetadata = emptyMap()
                }

                return SCXML(id, model, metadata, xmlContent, warnings, nodeMetadata)
            }
        }
    }
}
