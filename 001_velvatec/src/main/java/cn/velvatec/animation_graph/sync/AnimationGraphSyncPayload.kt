/*
 * Carries one entity's animation-graph parameters from the server to clients. On the server,
 * sendToAllTracking or sendToDimension sends it. STREAM_CODEC writes the syncer type, sync data,
 * graph id, a count, and then name/value pairs, where encodeParameterValue puts a type byte before
 * each value. The client reads the same fields in the same order. handleInClient then finds the
 * entity on the main thread and passes the map to its graph controller. Change the writer and the
 * reader together, because nothing marks where a value starts except its type byte.
 */
package cn.velvatec.animation_graph.sync

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.integration.ClientGraphAnimationController
import cn.velvatec.sync.SyncData
import cn.velvatec.sync.Syncer
import cn.velvatec.sync.SyncerType
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext
import java.util.LinkedHashMap

/**
 * 动画图网络同步数据包
 *
 * 用于服务器向客户端同步动画图的参数。
 *
 * 支持的参数类型（由首字节标识）：
 * - 0x00: Float
 * - 0x01: Int (VarInt)
 * - 0x02: Boolean
 * - 0x03: Vec3 (三个 Double，对应 Vec3/Vector3f/Vector3d/三元素 List)
 * - 0x04: String
 * - 0x05: Long
 *
 * @property syncerType 实体同步器类型
 * @property syncData 实体同步数据
 * @property graphId 目标动画图 ID
 * @property networkedParams 要同步的参数 Map（名称 → 值）
 */
data class AnimationGraphSyncPayload(
    val syncerType: SyncerType<*>,
    val syncData: SyncData,
    val graphId: ResourceLocation,
    val networkedParams: Map<String, Any>
) : CustomPacketPayload {
    
    companion object {
        /**
         * 数据包类型标识：dbe:anim_graph_sync
         */
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<AnimationGraphSyncPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe", "anim_graph_sync")
        )
        
        /**
         * 编解码器
         *
         * 网络格式：
         * 1. SyncerType
         * 2. SyncData
         * 3. 动画图 ResourceLocation
         * 4. 参数数量 (VarInt)
         * 5. 参数列表：每项 = 参数名称 (String) + 类型 ID (Byte) + 数据
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, AnimationGraphSyncPayload> =
            StreamCodec.of(
                { buf, payload ->
                    // 1. SyncerType
                    SyncerType.STREAM_CODEC.encode(buf, payload.syncerType)
                    // 2. SyncData
                    SyncData.STREAM_CODEC.encode(buf, payload.syncData)
                    // 3. 动画图 ID
                    ResourceLocation.STREAM_CODEC.encode(buf, payload.graphId)
                    // 4. 参数数量
                    buf.writeVarInt(payload.networkedParams.size)
                    // 5. 参数列表
                    for ((name, value) in payload.networkedParams) {
                        // Each name comes just before its tagged value, which is the order the
                        // reader uses when it rebuilds the map.
                        buf.writeUtf(name)
                        encodeParameterValue(buf, value)
                    }
                },
                { buf ->
                    // 1. SyncerType
                    val syncerType = SyncerType.STREAM_CODEC.decode(buf)
                    // 2. SyncData
                    val syncData = SyncData.STREAM_CODEC.decode(buf)
                    // 3. 动画图 ID
                    val graphId = ResourceLocation.STREAM_CODEC.decode(buf)
                    // 4. 参数数量
                    val paramCount = buf.readVarInt()
                    // 5. 参数列表
                    val networkedParams = LinkedHashMap<String, Any>()
                    // A LinkedHashMap keeps the entries in the order they were written. paramCount
                    // comes straight off the wire, so the loop runs once per entry the sender
                    // counted.
                    repeat(paramCount) {
                        val name = buf.readUtf()
                        val value = decodeParameterValue(buf)
                        networkedParams[name] = value
                    }
                    AnimationGraphSyncPayload(syncerType, syncData, graphId, networkedParams)
                }
            )
        
        /**
         * 编码单个参数值
         *
         * 格式: 类型 ID (Byte) + 序列化数据
         */
        internal fun encodeParameterValue(buf: RegistryFriendlyByteBuf, value: Any) {
            // Branch order matters here. Int and Long are matched before the general Number
            // branch, so they keep their exact integer encodings. Short and Byte fall through to
            // Number and are sent as Float. The three vector-like shapes all share type 3.
            when (value) {
                is Float -> {
                    buf.writeByte(0)
                    buf.writeFloat(value)
                }
                is Int -> {
                    buf.writeByte(1)
                    buf.writeVarInt(value)
                }
                is Boolean -> {
                    buf.writeByte(2)
                    buf.writeBoolean(value)
                }
                is Vec3 -> {
                    buf.writeByte(3)
                    buf.writeDouble(value.x)
                    buf.writeDouble(value.y)
                    buf.writeDouble(value.z)
                }
                // 兼容 Vector3f / Vector3d
                is org.joml.Vector3f -> {
                    // A JOML Vector3f is widened to double on the wire. Because type 3 always
                    // decodes to Vec3, the client gets a Vec3, not a Vector3f.
                    buf.writeByte(3)
                    buf.writeDouble(value.x.toDouble())
                    buf.writeDouble(value.y.toDouble())
                    buf.writeDouble(value.z.toDouble())
                }
                is org.joml.Vector3d -> {
                    buf.writeByte(3)
                    buf.writeDouble(value.x)
                    buf.writeDouble(value.y)
                    buf.writeDouble(value.z)
                }
                // 兼容 List<*>（三分量 List → Vec3 编码）
                is List<*> -> {
                    // Each element that is not a Number maps to null. Only a list of exactly three
                    // numbers becomes a vector. For example, listOf(1, 2.5f, 3L) becomes the
                    // doubles 1.0, 2.5 and 3.0. An empty list, a two-element list or listOf(1,
                    // "a", 2) falls to the Float 0 branch below.
                    val list = value
                    val nums = list.map { it as? Number }
                    if (nums.size == 3 && nums.all { it != null }) {
                        buf.writeByte(3)
                        buf.writeDouble(nums[0]!!.toDouble())
                        buf.writeDouble(nums[1]!!.toDouble())
                        buf.writeDouble(nums[2]!!.toDouble())
                    } else {
                        // 不支持的 List 类型，编码为 Float 0 兜底
                        DbeCore.LOGGER.warn("AnimationGraphSyncPayload: 不支持的列表参数，将编码为 Float 0")
                        // Even when the value is rejected, a complete type byte and float are
                        // written, so the entries after it still line up for the reader.
                        buf.writeByte(0)
                        buf.writeFloat(0f)
                    }
                }
                is Long -> {
                    buf.writeByte(5)
                    buf.writeLong(value)
                }
                is String -> {
                    buf.writeByte(4)
                    buf.writeUtf(value)
                }
                is Double -> {
                    // A Double is narrowed to Float and read back as Float. For example, 0.1
                    // arrives as 0.1f, not as a Double.
                    buf.writeByte(0) // Float
                    buf.writeFloat(value.toFloat())
                }
                // 其他数值类型
                is Number -> {
                    buf.writeByte(0) // Float
                    buf.writeFloat(value.toFloat())
                }
                else -> {
                    // An unsupported object such as a map or a custom class is logged and replaced
                    // by Float 0. The parameter name is still sent with it.
                    DbeCore.LOGGER.warn("AnimationGraphSyncPayload: 不支持的参数类型 ${value::class.java.name}，将编码为 Float 0")
                    buf.writeByte(0)
                    buf.writeFloat(0f)
                }
            }
        }
        
        /**
         * 解码单个参数值
         */
        internal fun decodeParameterValue(buf: RegistryFriendlyByteBuf): Any {
            // readByte returns a signed byte, and toInt keeps that sign. The ids 0 to 5 match the
            // tags written by encodeParameterValue.
            val typeId = buf.readByte().toInt()
            return when (typeId) {
                0 -> buf.readFloat()          // Float
                1 -> buf.readVarInt()         // Int
                2 -> buf.readBoolean()        // Boolean
                // Vec3, Vector3f, Vector3d and three-number lists are all rebuilt here as a Vec3.
                3 -> Vec3(                    // Vec3
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble()
                )
                4 -> buf.readUtf()            // String
                5 -> buf.readLong()           // Long
                else -> {
                    // An id outside 0 to 5 is logged, and Float 0 is returned in its place.
                    DbeCore.LOGGER.warn("AnimationGraphSyncPayload: 未知的参数类型 ID $typeId")
                    0f
                }
            }
        }
        
        /**
         * 客户端接收处理
         */
        @JvmStatic
        fun handleInClient(
            payload: AnimationGraphSyncPayload,
            context: IPayloadContext
        ) {
            // The work is queued so that it runs on the client main thread. If the block throws,
            // the exceptionally handler below runs.
            context.enqueueWork {
                val level = context.player().level() ?: return@enqueueWork
                
                // 通过 SyncData 获取目标实体
                val syncer = payload.syncerType.getSyncer(level, payload.syncData)
                // If the resolved syncer is not an AnimationAnimatable, or the lookup gives null,
                // the packet is dropped without a log message.
                val holder = syncer as? AnimationAnimatable<*> ?: return@enqueueWork
                
                // 获取实体上的动画图控制器
                val animController = holder.animController
                // The controller is read by reflection from a field named
                // graphAnimationController. getDeclaredField only searches the runtime class
                // itself, not its superclasses. A missing field throws, which is logged at debug
                // level and ends the work. A field holding another type casts to null, so the
                // handler call below is skipped.
                val graphController = try {
                    val field = animController.javaClass.getDeclaredField("graphAnimationController")
                    field.isAccessible = true
                    field.get(animController) as? ClientGraphAnimationController
                } catch (e: Exception) {
                    // 实体没有 GraphAnimationController，跳过
                    DbeCore.LOGGER.debug("实体没有 GraphAnimationController，跳过 AnimGraph 同步")
                    return@enqueueWork
                }
                
                // 分发参数到动画图控制器
                graphController?.handleAnimGraphSync(payload.graphId, payload.networkedParams)
            }.exceptionally {
                // Any exception from the queued work disconnects the player, using a translatable
                // reason key. The null return completes the exceptionally stage.
                context.disconnect(Component.translatable("network.dbe.anim_graph.receive_failed"))
                null
            }
        }
        
        /**
         * 向所有追踪该实体的玩家及自身发送动画图同步包
         *
         * @param holder 动画实体持有者
         * @param graphId 动画图 ID
         * @param networkedParams 要同步的参数 Map
         */
        @JvmStatic
        fun sendToAllTracking(
            holder: cn.velvatec.animation.AnimationAnimatable<*>,
            graphId: ResourceLocation,
            networkedParams: Map<String, Any>
        ) {
            // The method returns early when there is no level and when the level is client-side,
            // so packets are only built on the server.
            val level = holder.animLevel ?: return
            if (level.isClientSide) return
            
            // The holder itself must be a Syncer. Its syncerType and syncData are what the client
            // later uses in getSyncer to find the same object.
            val syncer = holder as? Syncer ?: run {
                DbeCore.LOGGER.warn(
                    "AnimationGraphSyncPayload 同步失败，动画体未实现 Syncer: " +
                        holder.javaClass.name
                )
                return
            }
            
            // The animatable must be an Entity, because the recipients are chosen through entity
            // tracking.
            val entity = holder.animatable as? net.minecraft.world.entity.Entity ?: run {
                DbeCore.LOGGER.warn(
                    "AnimationGraphSyncPayload 同步失败，动画体持有者不是实体: " +
                        holder.javaClass.name
                )
                return
            }
            
            val payload = AnimationGraphSyncPayload(
                syncerType = syncer.syncerType,
                syncData = syncer.syncData,
                graphId = graphId,
                networkedParams = networkedParams
            )
            
            // The packet goes to every player tracking the entity. If the entity is itself a
            // server player, that player receives it too.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
        }
        
        /**
         * 向指定维度中的所有玩家发送动画图同步包
         *
         * @param level 服务端世界
         * @param payload 要发送的数据包
         */
        @JvmStatic
        fun sendToDimension(level: ServerLevel, payload: AnimationGraphSyncPayload) {
            // This reaches every player in the dimension, whatever their distance. The caller
            // builds the payload, and no server-side check happens here.
            PacketDistributor.sendToPlayersInDimension(level, payload)
        }
    }
    
    /**
     * type() returns the shared TYPE that the payload was registered under and is routed by.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
