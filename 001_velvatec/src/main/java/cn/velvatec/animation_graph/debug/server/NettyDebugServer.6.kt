package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.ik.solver.IkConstraint
import cn.velvatec.animation_graph.binding.ParameterBinding
import cn.velvatec.animation_graph.catalog.NodeSpecDto
import cn.velvatec.animation_graph.catalog.SparkNodeCatalog
import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.animation_graph.registry.GraphErrorReporter
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.registry.GraphRegistryMetadata
import cn.velvatec.animation_graph.registry.NodeRegistry
import cn.velvatec.animation_graph.serialization.GraphDefinitionParser
import cn.velvatec.animation_graph.serialization.GraphLoadException
import cn.velvatec.animation_graph.serialization.GraphValidationException
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.animation_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.animation_graph.util.DistanceCurveProvider
import cn.velvatec.animation_graph.variable.VarTypeUtils
import cn.velvatec.animation_graph.variable.VariableSchemaReporter
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.debug.taint.TaintMcpTools
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import java.nio.file.Files
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

class NettyDebugServer : DebugServerAdapter {

    companion object {
        private val logger = DbeCore.logger("调试服务器")

        private val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()

    }


    /**
     * 路由 HTTP 请求到对应的处理方法。
     */
    private fun routeHttp(ctx: ChannelHandlerContext, req: FullHttpRequest, method: HttpMethod, segments: List<String>, params: Map<String, List<String>>) {
        // GET /api/status
        if (segments.size == 2 && segments[1] == "status" && method == HttpMethod.GET) {
            sendJson(ctx, req, HttpResponseStatus.OK, getServerInfo())
            return
        }

        // GET /api/node_specs
        if (segments.size == 2 && segments[1] == "node_specs" && method == HttpMethod.GET) {
            val registered = NodeRegistry.allRegisteredIds.sorted()
            val catalogById = SparkNodeCatalog.getAllNodeSpecs().associateBy { it.implId }
            val specs = registered.map { implId ->
                catalogById[implId] ?: NodeSpecDto(
                    implId = implId,
                    title = "unknown",
                    inputSlots = emptyList(),
                    outputSlots = emptyList(),
                    properties = JsonObject(),
                    stubOutputPorts = emptyList(),
                    stubCachePorts = emptyMap(),
                    mutating = false,
                )
            }
            sendJson(ctx, req, HttpResponseStatus.OK, specs)
            return
        }

        // GET /api/binding_hints?prefix=$&graphId=...
        if (segments.size == 2 && segments[1] == "binding_hints" && method == HttpMethod.GET) {
            val prefix = params["prefix"]?.firstOrNull()?.trim().orEmpty()
            val graphIdStr = params["graphId"]?.firstOrNull()?.trim()

            val out = bindingHints(prefix, graphIdStr)
            sendJson(ctx, req, HttpResponseStatus.OK, out)
            return
        }

        // GET /api/variables/schema_errors
        if (segments.size == 3 && segments[1] == "variables" && segments[2] == "schema_errors" && method == HttpMethod.GET) {
            val errors = VariableSchemaReporter.getAll().map { err ->
                mapOf(
                    "source" to err.source,
                    "path" to err.path,
                    "message" to err.message,
                )
            }
            sendJson(ctx, req, HttpResponseStatus.OK, errors)
            return
        }

        // GET /api/graphs/errors - 获取蓝图加载错误
        if (segments.size == 3 && segments[1] == "graphs" && segments[2] == "errors" && method == HttpMethod.GET) {
            val errors = GraphErrorReporter.getAll().map { err ->
                mapOf(
                    "graphId" to err.graphId,
                    "packId" to err.packId,
                    "errorType" to err.errorType,
                    "message" to err.message,
                    "details" to err.details.map { detail ->
                        mapOf(
                            "type" to detail.type,
                            "message" to detail.message,
                            "nodeId" to detail.nodeId,
                            "suggestion" to detail.suggestion,
                        )
                    },
                )
            }
            sendJson(ctx, req, HttpResponseStatus.OK, errors)
            return
        }

        // GET /api/dictionary/{type}
        if (segments.size == 3 && segments[1] == "dictionary" && method == HttpMethod.GET) {
            val entries = getDictionaryEntries(segments[2])
            sendJson(ctx, req, HttpResponseStatus.OK, entries)
            return
        }

        // POST /api/validate/binding
        if (segments.size == 3 && segments[1] == "validate" && segments[2] == "binding" && method == HttpMethod.POST) {
            val body = req.content().toString(Charsets.UTF_8)
            val payload = try {
                JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                null
            }

            val value = payload?.get("value")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            val expectedTypeStr = payload?.get("expectedType")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            val graphIdStr = payload?.get("graphId")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

            if (value.isNullOrBlank()) {
                sendJson(ctx, req, HttpResponseStatus.BAD_REQUEST, mapOf("valid" to false, "error" to "missing value"))
                return
            }

            val result = try {
                val binding = ParameterBinding.parse(value)
                val expectedType = expectedTypeStr?.let { parseVarType(it) }
                if (expectedTypeStr != null && expectedType == null) {
                    mapOf("valid" to false, "error" to "invalid expectedType: $expectedTypeStr")
                } else {
                    val actualType = resolveBindingVarType(binding, value, graphIdStr)
                    val isRecognized = when (binding) {
                        is ParameterBinding.GraphParam -> true
                        else -> actualType != null
                    }

                    if (!isRecognized) {
                        mapOf("valid" to false, "error" to "unknown binding expression")
                    } else {
                        val compatible = if (expectedType == null || actualType == null) null else VarTypeUtils.isCompatible(expectedType, actualType)
                        val bindingType = when (binding) {
                            is ParameterBinding.Literal -> "literal"
                            is ParameterBinding.GraphParam -> "graph_param"
                            is ParameterBinding.InputBinding -> "input"
                            is ParameterBinding.EntityField -> "entity_field"
                            is ParameterBinding.CacheValue -> "cache_value"
                            is ParameterBinding.MotionWarpTarget -> "warp_target"
                            is ParameterBinding.GasBinding -> "gas"
                            is ParameterBinding.AnimCurve -> "anim_curve"
                            is ParameterBinding.TurnBinding -> "turn"
                            is ParameterBinding.AnimMetaBinding -> "anim_meta"
                        }

                        mapOf(
                            "valid" to true,
                            "binding_type" to bindingType,
                            "var_type" to actualType?.let { varTypeToString(it) },
                            "compatible" to compatible,
                        )
                    }
                }
            } catch (e: Exception) {
                mapOf("valid" to false, "error" to (e.message ?: e.javaClass.simpleName))
            }

            sendJson(ctx, req, HttpResponseStatus.OK, result)
            return
        }

        // 交给已注册的扩展 API 提供者处理
        val responder = object : DebugApiResponder {
            override fun sendJsonString(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, json: String) {
                this@NettyDebugServer.sendJsonString(ctx, req, status, json)
            }
        }
        for (provider in DebugApiProviderRegistry.snapshot()) {
            if (provider.tryHandle(ctx, req, method, segments, params, responder)) {
                return
            }
        }

        // GET /api/animations/{name}/meta?modelIndex=xxx
        if (segments.size == 4 && segments[1] == "animations" && segments[3] == "meta" && method == HttpMethod.GET) {
            val animationName = segments[2]
            val modelIndexStr = params["modelIndex"]?.firstOrNull()
            if (modelIndexStr.isNullOrBlank()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "missing modelIndex")
                return
            }
            val modelIndex = parseModelIndex(modelIndexStr)
            if (modelIndex == null) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid modelIndex: $modelIndexStr")
                return
            }

            val animSet = AnimationClipSet.ORIGINS[modelIndex]
            if (animSet == null) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "model not found: $modelIndex")
                return
            }

            val provider = DistanceCurveProvider(animSet, null, modelIndex)
            val linearCurve = provider.getCurve(animationName, DistanceCurveType.LINEAR_TRANSLATION)
            val angularCurve = provider.getCurve(animationName, DistanceCurveType.ANGULAR_ROTATION)

            val animatedSpeed = linearCurve?.averageSpeed ?: 1.0f
            sendJson(
                ctx,
                req,
                HttpResponseStatus.OK,
                mapOf(
                    "modelIndex" to modelIndex.toString(),
                    "animationName" to animationName,
                    "animatedSpeed" to animatedSpeed,
                    "hasLinearDistanceCurve" to (linearCurve != null),
                    "hasAngularDistanceCurve" to (angularCurve != null),
                ),
            )
            return
        }

        // GET /api/animations/{name}/curves?modelIndex=xxx
        if (segments.size == 4 && segments[1] == "animations" && segments[3] == "curves" && method == HttpMethod.GET) {
            val animationName = segments[2]
	            val modelIndexStr = params["modelIndex"]?.firstOrNull()
	            if (modelIndexStr.isNullOrBlank()) {
	                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "missing modelIndex")
                return
            }
            val modelIndex = parseModelIndex(modelIndexStr)
            if (modelIndex == null) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid modelIndex: $modelIndexStr")
                return
            }

	            val animSet = AnimationClipSet.ORIGINS[modelIndex]
	            if (animSet == null) {
	                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "model not found: $modelIndex")
	                return
	            }

            val anim = animSet.getAnimation(animationName)
            if (anim == null) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "animation not found: $animationName")
                return
            }

            val curves = anim.bones.keys.asSequence()
                .filter { it.contains(".blend[") || it.contains(".panel_blend[") || it.contains(".panel_blend#") }
                .map {
                    when {
                        it.contains(".blend[") || it.contains(".panel_blend#") -> it.substringBefore(".blend[").substringBefore(".panel_blend#")
                        it.contains(".panel_blend[") -> it.substringBefore(".panel_blend[")
                        else -> it
                    }
                }
                .distinct()
                .sorted()
                .toList()

            sendJson(
                ctx,
                req,
                HttpResponseStatus.OK,
                mapOf(
                    "modelIndex" to modelIndex.toString(),
                    "animationName" to animationName,
                    "curves" to curves,
                ),
            )
            return
        }

        // GET /api/models/{modelIndex}/bones
        if (segments.size == 4 && segments[1] == "models" && segments[3] == "bones" && method == HttpMethod.GET) {
            val modelIndexStr = urlDecode(segments[2])
            val modelIndex = parseModelIndex(modelIndexStr)
            if (modelIndex == null) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid modelIndex: $modelIndexStr")
                return
            }
            val model = ModelOrigin.ORIGINS[modelIndex]
            if (model == null) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "model not found: $modelIndex")
                return
            }
            val bones = model.bones.keys.toList().sorted()
            sendJson(
                ctx,
                req,
                HttpResponseStatus.OK,
                mapOf(
                    "modelIndex" to modelIndex.toString(),
                    "bones" to bones,
                ),
            )
            return
        }

        // GET /api/ik_constraints?skeletonId=xxx&entityId=xxx&skipSkeletonFilter=true
        if (segments.size == 2 && segments[1] == "ik_constraints" && method == HttpMethod.GET) {
            val skipSkeletonFilter = params["skipSkeletonFilter"]?.firstOrNull() == "true"
            val skeletonId = if (skipSkeletonFilter) {
                null
            } else {
                val skeletonIdParam = params["skeletonId"]?.firstOrNull()?.trim()
                val entityIdParam = params["entityId"]?.firstOrNull()?.trim()

                val parsed = when {
                    !skeletonIdParam.isNullOrBlank() -> {
                        try {
                            ResourceLocation.parse(skeletonIdParam)
                        } catch (e: Exception) {
                            sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid skeletonId: $skeletonIdParam")
                            return
                        }
                    }
                    !entityIdParam.isNullOrBlank() -> {
                        val entityId = entityIdParam.toIntOrNull()
                        if (entityId == null) {
                            sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid entityId: $entityIdParam")
                            return
                        }
                        resolveSkeletonIdByEntity(entityId)
                    }
                    else -> null
                }

                parsed
            }

            val constraints = IkConstraint.ORIGINS.entries
                .sortedBy { it.key.toString() }
                .filter { skeletonId == null || matchesSkeletonFilter(it.value, skeletonId) }
                .map { (id, c) ->
                val resolvedSkeleton = resolveConstraintSkeletonId(c)
                mapOf(
                    "id" to id.toString(),
                    "constraintName" to c.constraintName,
                    "armatureName" to c.armatureName,
                    "constraintTargetBone" to c.constraintTargetBone,
                    "chainLength" to c.chainLength,
                    "iterations" to c.iterations,
                    "useStretch" to c.useStretch,
                    "influence" to c.influence,
                    "skeletonId" to resolvedSkeleton?.toString(),
                )
            }
            sendJson(ctx, req, HttpResponseStatus.OK, constraints)
            return
        }

        // GET /api/ik_constraints/{id}
        if (segments.size == 3 && segments[1] == "ik_constraints" && method == HttpMethod.GET) {
            val idStr = urlDecode(segments[2])
            val resId = try {
                ResourceLocation.parse(idStr)
            } catch (e: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid ik constraint id: $idStr")
                return
            }

            val c = IkConstraint.ORIGINS[resId]
            if (c == null) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "ik constraint not found: $resId")
                return
            }

            val limits = c.ikChainBoneLimits.values.map { limit ->
                mapOf(
                    "name" to limit.name,
                    "limitRotationX" to limit.limitRotationX,
                    "minRotationXDeg" to limit.minRotationXDeg,
                    "maxRotationXDeg" to limit.maxRotationXDeg,
                    "limitRotationY" to limit.limitRotationY,
                    "minRotationYDeg" to limit.minRotationYDeg,
                    "maxRotationYDeg" to limit.maxRotationYDeg,
                    "limitRotationZ" to limit.limitRotationZ,
                    "minRotationZDeg" to limit.minRotationZDeg,
                    "maxRotationZDeg" to limit.maxRotationZDeg,
                    "stiffnessX" to limit.stiffnessX,
                    "stiffnessY" to limit.stiffnessY,
                    "stiffnessZ" to limit.stiffnessZ,
                    "ikStretch" to limit.ikStretch,
                )
            }

            val chainBones = c.ikChainBoneLimits.keys.toList()

            val detail = mapOf(
                "id" to resId.toString(),
                "armatureName" to c.armatureName,
                "constraintTargetBone" to c.constraintTargetBone,
                "constraintName" to c.constraintName,
                "targetObject" to c.targetObject,
                "targetBone" to c.targetBone,
                "poleTargetObject" to c.poleTargetObject,
                "poleTargetBone" to c.poleTargetBone,
                "chainLength" to c.chainLength,
                "poleAngleRad" to c.poleAngleRad,
                "poleAngleDeg" to c.poleAngleDeg,
                "iterations" to c.iterations,
                "useTail" to c.useTail,
                "useStretch" to c.useStretch,
                "influence" to c.influence,
                "chainBones" to chainBones,
                "ikChainBoneLimits" to limits,
            )

            sendJson(ctx, req, HttpResponseStatus.OK, detail)
            return
        }

        // GET /api/armature_skeleton_map
        if (segments.size == 2 && segments[1] == "armature_skeleton_map" && method == HttpMethod.GET) {
            val map = IkConstraint.ARMATURE_SKELETON_MAP.mapValues { it.value.toString() }
            sendJson(ctx, req, HttpResponseStatus.OK, map)
            return
        }

        // PUT /api/armature_skeleton_map：替换整张映射
        if (segments.size == 2 && segments[1] == "armature_skeleton_map" && method == HttpMethod.PUT) {
            val body = req.content().toString(Charsets.UTF_8)
            val json = try {
                JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid json")
                return
            }

            // 持久化到 overlay 根目录
            val overlayRoot = resolveOverlayRoot()
            if (overlayRoot != null) {
                val targetPath = overlayRoot.resolve("ik_constraints/armature_skeleton_map.json")
                try {
                    Files.createDirectories(targetPath.parent)
                    Files.writeString(targetPath, prettyGson.toJson(json))
                    logger.info("Persisted armature_skeleton_map.json to {}", targetPath)
                } catch (e: Exception) {
                    logger.warn("Failed to persist armature_skeleton_map.json: {}", e.message)
                }
            }

            val accepted = mutableListOf<String>()
            val rejected = mutableListOf<Map<String, String>>()
            IkConstraint.ARMATURE_SKELETON_MAP.clear()
            for ((k, v) in json.entrySet()) {
                val loc = runCatching { ResourceLocation.parse(v.asString) }.getOrNull()
                if (loc != null) {
                    IkConstraint.ARMATURE_SKELETON_MAP[k] = loc
                    accepted += k
                } else {
                    rejected += mapOf("key" to k, "value" to v.toString(), "reason" to "invalid ResourceLocation")
                }
            }
            sendJson(ctx, req, HttpResponseStatus.OK, mapOf("accepted" to accepted, "rejected" to rejected))
            return
        }

        // POST /api/validate/graph
        if (segments.size == 3 && segments[1] == "validate" && segments[2] == "graph" && method == HttpMethod.POST) {
            val graphIdStr = params["graphId"]?.firstOrNull()?.trim()
            val modelIndexStr = params["modelIndex"]?.firstOrNull()?.trim()

            val graphId = if (graphIdStr.isNullOrBlank()) null else {
                try {
                    ResourceLocation.parse(graphIdStr)
                } catch (e: Exception) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to null,
                        "errors" to listOf(
                            mapOf(
                                "type" to "INVALID_GRAPH_ID",
                                "message" to "invalid graphId: $graphIdStr",
                                "suggestion" to (e.message ?: e.javaClass.simpleName),
                            )
                        ),
                    )
                    sendJson(ctx, req, HttpResponseStatus.OK, resp)
                    return
                }
            }

            val body = req.content().toString(Charsets.UTF_8)
            val element = try {
                JsonParser.parseString(body)
            } catch (e: Exception) {
                val resp = mapOf(
                    "valid" to false,
                    "graphId" to graphIdStr,
                    "errors" to listOf(
                        mapOf(
                            "type" to "INVALID_JSON",
                            "message" to "invalid json",
                            "suggestion" to (e.message ?: e.javaClass.simpleName),
                        )
                    ),
                )
                sendJson(ctx, req, HttpResponseStatus.OK, resp)
                return
            }

            val definition = try {
                GraphDefinitionParser.parse(graphId, element)
            } catch (e: GraphLoadException) {
                val resp = mapOf(
                    "valid" to false,
                    "graphId" to graphIdStr,
                    "errors" to listOf(
                        mapOf(
                            "type" to "LOAD_ERROR",
                            "message" to (e.message ?: "graph load failed"),
                        )
                    ),
                )
                sendJson(ctx, req, HttpResponseStatus.OK, resp)
                return
            } catch (e: GraphValidationException) {
                val resp = mapOf(
                    "valid" to false,
                    "graphId" to e.graphId.toString(),
                    "errors" to e.errors.map { err ->
                        mapOf(
                            "type" to err.type.name,
                            "message" to err.message,
                            "nodeId" to err.nodeId,
                            "portName" to err.portName,
                            "boneName" to err.boneName,
                            "expectedType" to err.expectedType?.serializedName,
                            "actualType" to err.actualType?.serializedName,
                            "suggestion" to err.suggestion,
                        )
                    },
                )
                sendJson(ctx, req, HttpResponseStatus.OK, resp)
                return
            } catch (e: Exception) {
                val resp = mapOf(
                    "valid" to false,
                    "graphId" to graphIdStr,
                    "errors" to listOf(
                        mapOf(
                            "type" to "UNKNOWN_ERROR",
                            "message" to (e.message ?: e.javaClass.simpleName),
                        )
                    ),
                )
                sendJson(ctx, req, HttpResponseStatus.OK, resp)
                return
            }

            if (!modelIndexStr.isNullOrBlank()) {
                val modelIndex = parseModelIndex(modelIndexStr)
                if (modelIndex == null) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to definition.id.toString(),
                        "errors" to listOf(
                            mapOf(
                                "type" to "INVALID_MODEL_INDEX",
                                "message" to "invalid modelIndex: $modelIndexStr",
                            )
                        ),
                    )
                    sendJson(ctx, req, HttpResponseStatus.OK, resp)
                    return
                }
                val model = ModelOrigin.ORIGINS[modelIndex]
                if (model == null) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to definition.id.toString(),
                        "errors" to listOf(
                            mapOf(
                                "type" to "MODEL_NOT_FOUND",
                                "message" to "model not found: $modelIndex",
                            )
                        ),
                    )
                    sendJson(ctx, req, HttpResponseStatus.OK, resp)
                    return
                }

                try {
                    GraphValidator.validateWithModel(definition, model)
                } catch (e: GraphValidationException) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to e.graphId.toString(),
                        "errors" to e.errors.map { err ->
                            mapOf(
                                "type" to err.type.name,
                                "message" to err.message,
                                "nodeId" to err.nodeId,
                                "portName" to err.portName,
                                "boneName" to err.boneName,
                                "expectedType" to err.expectedType?.serializedName,
                                "actualType" to err.actualType?.serializedName,
                                "suggestion" to err.suggestion,
                            )
                        },
                    )
                    sendJson(ctx, req, HttpResponseStatus.OK, resp)
                    return
                }
            }

            val resp = mapOf(
                "valid" to true,
                "graphId" to definition.id.toString(),
                "errors" to emptyList<Any>(),
            )
            sendJson(ctx, req, HttpResponseStatus.OK, resp)
            return
        }

        // GET /api/graphs — 排除 __preview__/ 下的临时 ID
        if (segments.size == 2 && segments[1] == "graphs" && method == HttpMethod.GET) {
            val graphs = GraphRegistry.getAllGraphIds()
                .filterNot { it.path.startsWith("__preview__/") }
                .sortedBy { it.toString() }
                .map { graphId ->
                    val def = GraphRegistry.get(graphId)
                    val source = GraphRegistryMetadata.getSource(graphId)
                    val overriddenSource = GraphRegistryMetadata.overrides[graphId]
                    val entities = GraphAnimationControllerRegistry.getAllUsing(graphId)
                        .mapNotNull { ctrl: GraphAnimationController ->
                            val entity = ctrl.animatable.animatable as? Entity
                            entity?.let {
                                mapOf(
                                    "entityId" to it.id,
                                    "uuid" to it.uuid.toString(),
                                    "name" to it.name.string,
                                    "type" to BuiltInRegistries.ENTITY_TYPE.getKey(it.type).toString(),
                                )
                            }
                        }
                        .distinctBy { it["uuid"] }
                    mapOf(
                        "id" to graphId.toString(),
                        "source" to graphSourceDto(source),
                        "isOverridden" to GraphRegistryMetadata.isOverridden(graphId),
                        "overriddenSource" to graphSourceDto(overriddenSource),
                        "skeletonId" to (def?.skeletonId?.toString()),
                        "nodeCount" to (def?.nodes?.size ?: 0),
                        "entities" to entities,
                    )
                }
            sendJson(ctx, req, HttpResponseStatus.OK, graphs)
            return
        }

        // POST /api/graphs/reload_all
        if (segments.size == 3 && segments[1] == "graphs" && segments[2] == "reload_all" && method == HttpMethod.POST) {
            GraphRuntimeReloader.refreshAllControllers(reason = "api_reload_all", reloadDefinitions = true)
            sendEmpty(ctx, req, HttpResponseStatus.OK)
            return
        }

        // GET /api/graphs/{id}
        // PUT /api/graphs/{id}?persist=true
        if (segments.size == 3 && segments[1] == "graphs") {
            val idStr = urlDecode(segments[2])
            val graphId = try {
                ResourceLocation.parse(idStr)
            } catch (e: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid graph id: $idStr")
                return
            }

            if (method == HttpMethod.GET) {
                val def = GraphRegistry.get(graphId)
                if (def == null) {
                    sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "graph not found: $graphId")
                    return
                }
                val encoded = try {
                    SparkGraphAssetCodec.encode(def, graphId)
                } catch (e: Exception) {
                    logger.warn("spark_graph encode failed for {}: {}", graphId, e.message)
                    null
                }
                if (encoded == null) {
                    sendText(ctx, req, HttpResponseStatus.INTERNAL_SERVER_ERROR, "graph encode failed")
                    return
                }
                sendJsonString(ctx, req, HttpResponseStatus.OK, encoded.toString())
                return
            }

            if (method == HttpMethod.PUT) {
                val body = req.content().toString(Charsets.UTF_8)
                val element = try {
                    JsonParser.parseString(body)
                } catch (e: Exception) {
                    sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid json")
                    return
                }

                val definition = try {
                    GraphDefinitionParser.parse(graphId, element)
                } catch (e: GraphValidationException) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to e.graphId.toString(),
                        "errors" to e.errors.map { err ->
                            mapOf(
                                "type" to err.type.name,
                                "message" to err.message,
                                "nodeId" to err.nodeId,
                                "portName" to err.portName,
                                "boneName" to err.boneName,
                                "expectedType" to err.expectedType?.serializedName,
                                "actualType" to err.actualType?.serializedName,
                                "suggestion" to err.suggestion,
                            )
                        },
                    )
                    sendJson(ctx, req, HttpResponseStatus.BAD_REQUEST, resp)
                    return
                } catch (e: Exception) {
                    sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "graph parse failed: ${e.message}")
                    return
                }

                if (definition.id != graphId) {
                    sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "graph.id mismatch: body=${definition.id} path=${graphId}")
                    return
                }

                GraphRegistry.replace(graphId, definition)

                val persist = params["persist"]?.firstOrNull() == "true"
                if (persist) {
                    persistGraphAsset(graphId, definition)
                    scheduleDebounceReload(graphId)
                }

                sendEmpty(ctx, req, HttpResponseStatus.OK)
                return
            }
        }

        // POST /api/graphs/{id}/reload
        if (segments.size == 4 && segments[1] == "graphs" && segments[3] == "reload" && method == HttpMethod.POST) {
            val idStr = urlDecode(segments[2])
            val graphId = try {
                ResourceLocation.parse(idStr)
            } catch (e: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid graph id: $idStr")
                return
            }
            GraphRuntimeReloader.refreshControllersAffectedByGraph(
                graphId = graphId,
                reason = "api_reload:$graphId",
                reloadDefinitions = true,
            )
            sendEmpty(ctx, req, HttpResponseStatus.OK)
            return
        }

        // GET /api/frames/latest?count=N
        if (segments.size == 3 && segments[1] == "frames" && segments[2] == "latest" && method == HttpMethod.GET) {
            val count = params["count"]?.firstOrNull()?.toIntOrNull() ?: 10
            val frames = DebugBridge.frameBuffer.getLatestFrames(count).map { FrameDataDto.from(it) }
            sendJson(ctx, req, HttpResponseStatus.OK, frames)
            return
        }

        // GET /api/buffer/info
        if (segments.size == 3 && segments[1] == "buffer" && segments[2] == "info" && method == HttpMethod.GET) {
            sendJson(ctx, req, HttpResponseStatus.OK, bufferInfo(DebugBridge.frameBuffer))
            return
        }

        // GET /api/debug/metrics
        if (segments.size == 3 && segments[1] == "debug" && segments[2] == "metrics" && method == HttpMethod.GET) {
            sendJson(ctx, req, HttpResponseStatus.OK, getDebugMetrics())
            return
        }

        // POST /api/taint/init
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "init" && method == HttpMethod.POST) {
            val result = TaintMcpTools.taintInit()
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // POST /api/taint/trace
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "trace" && method == HttpMethod.POST) {
            val body = req.content().toString(Charsets.UTF_8)
            val payload = try {
                JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid json")
                return
            }

            val classPattern = payload.get("classPattern")?.takeIf { !it.isJsonNull }?.asString ?: "*"
            val methodPattern = payload.get("methodPattern")?.takeIf { !it.isJsonNull }?.asString ?: "*"
            val condition = payload.get("condition")?.takeIf { !it.isJsonNull }?.asString
            val durationTicks = payload.get("durationTicks")?.takeIf { !it.isJsonNull }?.asInt ?: 100

            val currentTick = Minecraft.getInstance().level?.gameTime?.toInt() ?: 0
            val result = TaintMcpTools.taintTrace(classPattern, methodPattern, condition, durationTicks, currentTick)
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // POST /api/taint/stop
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "stop" && method == HttpMethod.POST) {
            val body = req.content().toString(Charsets.UTF_8)
            val payload = try {
                if (body.isBlank()) null else JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                null
            }
            val traceId = payload?.get("traceId")?.takeIf { !it.isJsonNull }?.asString
            val result = TaintMcpTools.taintStop(traceId)
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // GET /api/taint/report
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "report" && method == HttpMethod.GET) {
            val traceId = params["traceId"]?.firstOrNull().orEmpty()
            val classPattern = params["classPattern"]?.firstOrNull().orEmpty()
            val methodPattern = params["methodPattern"]?.firstOrNull().orEmpty()
            val condition = params["condition"]?.firstOrNull()
            val result = TaintMcpTools.taintReport(traceId, classPattern, methodPattern, condition)
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // GET /api/taint/instances
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "instances" && method == HttpMethod.GET) {
            val className = params["className"]?.firstOrNull().orEmpty()
            val limit = params["limit"]?.firstOrNull()?.toIntOrNull() ?: 10
            val result = TaintMcpTools.taintGetInstances(className, limit)
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // /api/mcp
        if (segments.size >= 2 && segments[1] == "mcp") {
            handleMcpRoot(ctx, req, method)
            return
        }

        sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "not found")
    }
}
