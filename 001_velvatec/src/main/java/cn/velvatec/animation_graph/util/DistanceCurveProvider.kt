/*
 * Resolves root-motion distance curves for one animation set, trying in turn a process-wide
 * prebaked table, an optional JSON config and runtime extraction through DistanceCurveExtractor.
 * Each instance keeps its own cache of found curves and a set of keys that failed, so a miss is
 * not retried until registerCurve or clearCache. The companion holds the global tables that
 * preBakeAll fills for every model and that any instance with a model index reads. Root bone names
 * are mapped through ModelOrigin before extraction.
 */
package cn.velvatec.animation_graph.util

import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation_graph.data.DistanceCurve
import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.data.DistanceSample
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import com.google.gson.JsonObject
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * 距离曲线提供器
 * 
 * 统一管理和缓存距离曲线，支持：
 * - 从全局预烘焙缓存获取
 * - 从 JSON 配置文件加载
 * - 从 AnimationClip 运行时自动提取
 * 
 * 提取结果会被缓存，避免重复计算。
 * 
 * @param animationSet 当前角色模型的动画集合
 * @param jsonConfig 可选 JSON 配置，用于覆盖自动提取的曲线
 */
class DistanceCurveProvider(
    val animationSet: AnimationClipSet,
    private val jsonConfig: JsonObject? = null,
    val modelIndex: ModelIndex? = null
) {
    private val logger = LoggerFactory.getLogger(DistanceCurveProvider::class.java)

    /**
     * 曲线缓存：cacheKey -> DistanceCurve
     */
    private val cache = ConcurrentHashMap<String, DistanceCurve>()

    /**
     * 缺失曲线的记录，避免重复提取
     */
    private val failedExtractions = ConcurrentHashMap.newKeySet<String>()

    /**
     * 默认根骨骼名称
     */
    var defaultRootBoneName: String = "root"

    /**
     * 默认采样率
     */
    var defaultSampleRate: Float = 30f

    /**
     * 获取指定动画和类型的距离曲线
     * 
     * 优先级：
     * 1. 全局预烘焙缓存中的曲线
     * 2. JSON 配置文件中定义的曲线
     * 3. 运行时从动画数据自动提取
     * 4. 返回 null（如果提取失败）
     * 
     * @param animationName 动画名称
     * @param type 曲线类型
     * @param rootBoneName 根骨骼名称（用于提取）
     * @return 距离曲线，提取失败返回 null
     */
    fun getCurve(
        animationName: String, 
        type: DistanceCurveType,
        rootBoneName: String = defaultRootBoneName
    ): DistanceCurve? {
        // The root bone name is resolved before the cache lookup; a non-default root bone gets its
        // own cache key, so different root bones do not share one cached curve.
        val resolvedRootBoneName = resolveRootBoneName(animationName, rootBoneName)
        // Example: with the default root, "walk" as LINEAR_TRANSLATION gives
        // "walk:LINEAR_TRANSLATION"; asking for "hips" gives that key plus "@" and whatever name
        // ModelOrigin maps "hips" to.
        val cacheKey = if (rootBoneName == defaultRootBoneName) buildCacheKey(animationName, type)
            else "${buildCacheKey(animationName, type)}@$resolvedRootBoneName"

        val cached = cache[cacheKey]
        if (cached != null) {
            return cached
        }

        // A recorded failure short-circuits every source, including the prebaked table, until
        // registerCurve or clearCache removes the key.
        if (failedExtractions.contains(cacheKey)) {
            return null
        }

        // The prebaked key has no root bone part, so a prebaked curve, extracted with
        // preBakeRootBoneName, is returned and cached under this key whatever root bone the caller
        // passed.
        getPrebakedCurve(modelIndex, animationName, type)?.let { prebaked ->
            cache[cacheKey] = prebaked
            logger.debug("从全局预烘焙缓存获取距离曲线: $cacheKey")
            return prebaked
        }

        // A prebake failure is copied into the local failure set, so for this model the JSON
        // config and runtime extraction are not tried either.
        if (isPrebakedFailed(modelIndex, animationName, type)) {
            failedExtractions.add(cacheKey)
            logger.debug("全局预烘焙已标记失败，跳过: $cacheKey")
            return null
        }

        // JSON curves do not depend on the root bone; only extraction uses resolvedRootBoneName.
        loadFromJsonConfig(animationName, type)?.let { curve ->
            cache[cacheKey] = curve
            logger.debug("从 JSON 配置加载距离曲线: $cacheKey")
            return curve
        }

        extractFromAnimation(animationName, type, resolvedRootBoneName)?.let { curve ->
            cache[cacheKey] = curve
            logger.debug("运行时自动提取距离曲线: $cacheKey, totalDistance=${curve.totalDistance}")
            return curve
        }

        // Reached only when all sources gave null; later calls with the same key stop at the
        // failure check above.
        failedExtractions.add(cacheKey)
        logger.debug("无法获取距离曲线: $cacheKey")
        return null
    }

    /**
     * 预加载指定动画的曲线
     * 
     * 提前缓存所有需要的曲线
     * 
     * @param animationNames 要预加载的动画名称列表
     * @param type 曲线类型
     */
    fun preload(animationNames: List<String>, type: DistanceCurveType) {
        // Each call uses the default root bone, so found curves and failures both land in this
        // instance's tables; the returned curves are discarded.
        animationNames.forEach { animName ->
            getCurve(animName, type)
        }
    }

    /**
     * 手动注册曲线
     * 
     * @param animationName 动画名称
     * @param curve 距离曲线
     */
    fun registerCurve(animationName: String, curve: DistanceCurve) {
        // The key has no root bone suffix, so this replaces only the default-root entry; entries
        // cached for other root bones stay as they are.
        val cacheKey = buildCacheKey(animationName, curve.type)
        cache[cacheKey] = curve
        failedExtractions.remove(cacheKey)
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        // Only this instance's tables are cleared; the companion's prebaked tables stay until
        // preBakeAll or clearGlobalCache.
        cache.clear()
        failedExtractions.clear()
    }

    /**
     * 获取动画的实际移动速度
     * 
     * @param animationName 动画名称
     * @return 动画的平均移动速度（距离/秒），无法计算返回 null
     */
    fun getAnimatedSpeed(animationName: String): Float? {
        // Uses the linear curve with the default root bone; null when no source yields a curve.
        val curve = getCurve(animationName, DistanceCurveType.LINEAR_TRANSLATION)
        return curve?.averageSpeed
    }

    // ============== 私有方法 ==============

    private fun buildCacheKey(animationName: String, type: DistanceCurveType): String {
        return "$animationName:${type.name}"
    }

    /**
     * Expected shape: animation_distance_curves, then an object per animation name with a type
     * string and a samples array of objects holding time and distance. A missing node, a type that
     * DistanceCurveType.fromString does not map to the requested type, or no usable samples all
     * give null, and getCurve then falls through to extraction.
     */
    private fun loadFromJsonConfig(animationName: String, type: DistanceCurveType): DistanceCurve? {
        val config = jsonConfig ?: return null

        return try {
            val curvesNode = config.getAsJsonObject("animation_distance_curves") ?: return null
            val animConfig = curvesNode.getAsJsonObject(animationName) ?: return null
            val configType = animConfig.get("type")?.asString ?: return null
            
            // 检查类型是否匹配
            if (DistanceCurveType.fromString(configType) != type) return null

            // 解析采样点
            val samplesArray = animConfig.getAsJsonArray("samples") ?: return null
            val samples = samplesArray.mapNotNull { element ->
                val obj = element.asJsonObject
                // A sample missing time or distance is dropped rather than failing the whole
                // curve; a non-object element or non-numeric value throws and is caught below,
                // discarding the curve.
                val time = obj.get("time")?.asFloat ?: return@mapNotNull null
                val distance = obj.get("distance")?.asFloat ?: return@mapNotNull null
                DistanceSample(time, distance)
            }

            if (samples.isEmpty()) null
            else DistanceCurve.fromSamples(type, samples)
        } catch (e: Exception) {
            logger.warn("解析 JSON 距离曲线配置失败: $animationName", e)
            null
        }
    }

    private fun extractFromAnimation(
        animationName: String,
        type: DistanceCurveType,
        rootBoneName: String
    ): DistanceCurve? {
        // A missing clip gives null, which getCurve records as a failure.
        val animation = animationSet.getAnimation(animationName) ?: run {
            logger.debug("动画 '$animationName' 不存在于 AnimationSet")
            return null
        }
        // Without a model index the extractor receives a null origin.
        val modelOrigin = modelIndex?.let { ModelOrigin.getOrEmpty(it) }

        // Extractor exceptions are logged and turned into null, so the key is recorded as failed
        // instead of the exception reaching the caller.
        return try {
            when (type) {
                DistanceCurveType.LINEAR_TRANSLATION ->
                    DistanceCurveExtractor.extractLinear(animation, animationName, rootBoneName, defaultSampleRate, modelOrigin)
                DistanceCurveType.ANGULAR_ROTATION ->
                    DistanceCurveExtractor.extractAngular(animation, animationName, rootBoneName, defaultSampleRate, modelOrigin)
            }
        } catch (e: Exception) {
            logger.warn("提取距离曲线失败: $animationName", e)
            null
        }
    }

    /**
     * A non-default name is only mapped through the model's bone lookup, falling back to the name
     * as given; the default name goes through the shared helper, which needs both the model origin
     * and the clip and otherwise returns the name unchanged.
     */
    private fun resolveRootBoneName(animationName: String, rootBoneName: String): String {
        if (rootBoneName != defaultRootBoneName) {
            return modelIndex?.let { type ->
                ModelOrigin.getOrEmpty(type)?.findBoneName(rootBoneName)
            } ?: rootBoneName
        }

        val origin = modelIndex?.let { ModelOrigin.getOrEmpty(it) } ?: return rootBoneName
        val animation = animationSet.getAnimation(animationName) ?: return rootBoneName
        // The helper's motion_root and rootMotion search runs only when this name is literally
        // root, so if defaultRootBoneName is changed it only maps the name.
        return resolveDistanceCurveRootBoneName(origin, animation, rootBoneName)
    }

    companion object {
        private val globalLogger = LoggerFactory.getLogger(DistanceCurveProvider::class.java)
        
        /**
         * Keyed by model type, location, animation name and curve type; shared by all instances
         * and written only by preBakeAll.
         */
        private val globalPrebakedCache = ConcurrentHashMap<String, DistanceCurve>()
        
        private val globalFailedExtractions = ConcurrentHashMap.newKeySet<String>()
        
        /**
         * These three settings are read by preBakeAll on each run; changing them leaves already
         * prebaked curves untouched.
         */
        var autoPreBakeEnabled = true
        
        var preBakeSampleRate = 30f
        
        var preBakeRootBoneName = "root"
        
        /**
         * Neither factory passes a model index, so providers made here never read the prebaked
         * tables and pass root bone names through unmapped.
         */
        fun fromJson(animationSet: AnimationClipSet, json: JsonObject): DistanceCurveProvider {
            return DistanceCurveProvider(animationSet, json)
        }

        fun create(animationSet: AnimationClipSet): DistanceCurveProvider {
            return DistanceCurveProvider(animationSet)
        }
        
        fun preBakeAll(animationSets: Map<ModelIndex, AnimationClipSet>) {
            // When disabled, this returns before clearing, so tables from an earlier run stay
            // readable.
            if (!autoPreBakeEnabled) {
                globalLogger.debug("自动预烘焙已禁用")
                return
            }
            
            // Every run starts from empty tables, so models absent from animationSets lose their
            // prebaked curves.
            globalPrebakedCache.clear()
            globalFailedExtractions.clear()
            
            var successCount = 0
            var failedCount = 0
            
            // Both curve types are extracted for every clip and counts are per curve: two models
            // with three clips each make twelve attempts.
            animationSets.forEach { (modelIndex, animSet) ->
                val origin = ModelOrigin.getOrEmpty(modelIndex)
                animSet.animations.forEach { (animName, animation) ->
                    val rootBoneName = resolvePreBakeRootBoneName(origin, animation, preBakeRootBoneName)
                    // 预烘焙线性曲线
                    val linearKey = buildGlobalCacheKey(modelIndex, animName, DistanceCurveType.LINEAR_TRANSLATION)
                    try {
                        val curve = DistanceCurveExtractor.extractLinear(animation, animName, rootBoneName, preBakeSampleRate, origin)
                        if (curve != null) {
                            globalPrebakedCache[linearKey] = curve
                            successCount++
                        } else {
                            globalFailedExtractions.add(linearKey)
                            failedCount++
                        }
                    } catch (e: Exception) {
                        globalFailedExtractions.add(linearKey)
                        failedCount++
                    }
                    
                    val angularKey = buildGlobalCacheKey(modelIndex, animName, DistanceCurveType.ANGULAR_ROTATION)
                    try {
                        val curve = DistanceCurveExtractor.extractAngular(animation, animName, rootBoneName, preBakeSampleRate, origin)
                        if (curve != null) {
                            globalPrebakedCache[angularKey] = curve
                            successCount++
                        } else {
                            globalFailedExtractions.add(angularKey)
                            failedCount++
                        }
                    } catch (e: Exception) {
                        globalFailedExtractions.add(angularKey)
                        failedCount++
                    }
                }
            }
            
            globalLogger.info("DistanceCurve 预烘焙完成: 成功=$successCount, 跳过=$failedCount")
        }
        
        private fun resolvePreBakeRootBoneName(
            modelOrigin: ModelOrigin,
            animation: AnimationClip,
            rootBoneName: String
        ): String {
            return resolveDistanceCurveRootBoneName(modelOrigin, animation, rootBoneName)
        }
        
        fun getPrebakedCurve(
            modelIndex: ModelIndex?, 
            animationName: String, 
            type: DistanceCurveType
        ): DistanceCurve? {
            // Without a model index there is no global key, so null sends getCurve on to its other
            // sources.
            if (modelIndex == null) return null
            
            val key = buildGlobalCacheKey(modelIndex, animationName, type)
            return globalPrebakedCache[key]
        }
        
        fun isPrebakedFailed(
            modelIndex: ModelIndex?, 
            animationName: String, 
            type: DistanceCurveType
        ): Boolean {
            // 无模型索引时没有预烘焙记录，交由 JSON 配置或运行时提取处理
            if (modelIndex == null) return false
            
            val key = buildGlobalCacheKey(modelIndex, animationName, type)
            return globalFailedExtractions.contains(key)
        }
        
        private fun buildGlobalCacheKey(
            modelIndex: ModelIndex, 
            animationName: String, 
            type: DistanceCurveType
        ): String {
            return "${modelIndex.type}:${modelIndex.location}:$animationName:${type.name}"
        }
        
        fun clearGlobalCache() {
            globalPrebakedCache.clear()
            globalFailedExtractions.clear()
        }
    }
}
