/*
 * Gathers curve names from every animation in `AnimationClipSet.ORIGINS`. A curve is a bone track
 * whose key starts with `"_curve."`, taken with that prefix stripped. `refresh` builds both a
 * sorted union list and a map keyed by animation name, and notifies `DictionaryRegistry`.
 * `entries` and `getCurvesForAnimation` call `refresh` when their cache is empty.
 * `getCurvesForModel` scans directly and uses no cache.
 */
package cn.velvatec.animation_graph.variable.dictionary

import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.model.ModelIndex
import java.util.concurrent.ConcurrentHashMap

/**
 * 动画曲线字典
 *
 * 从 [AnimationClipSet.ORIGINS] 中扫描所有动画，提取以 "_curve." 前缀命名的骨骼轨道，
 * 按动画分组存储。
 */
object AnimCurveDictionary : PropertyDictionary{

    private const val CURVE_PREFIX = "_curve."

    override val id = "AnimCurveDictionary"

    @Volatile
    private var cachedEntries: List<String> = emptyList()

    /**
     * Keyed only by animation name, so when two models share a name, the animation visited later
     * overwrites the earlier one.
     */
    private val curvesByAnimation = ConcurrentHashMap<String, Set<String>>()

    override val entries: List<String>
        get()
        {
            if (cachedEntries.isEmpty() && AnimationClipSet.ORIGINS.isNotEmpty())
                refresh()
            return cachedEntries
        }

    override fun refresh()
    {
        val allCurves = LinkedHashSet<String>()
        // The map is cleared so that names no longer present in `ORIGINS` do not remain.
        curvesByAnimation.clear()

        for ((_, animSet) in AnimationClipSet.ORIGINS)
        {
            for ((animName, anim) in animSet.animations)
            {
                // For example, bone `"_curve.blink"` yields `"blink"`, while `"spine"` is ignored.
                val curves = anim.bones.keys
                        .filter { it.startsWith(CURVE_PREFIX) }
                        .map { it.removePrefix(CURVE_PREFIX) }
                        .toSet()
                // Animations without curves get no map entry, so lookups for them fall back to an
                // empty set.
                if (curves.isNotEmpty())
                {
                    curvesByAnimation[animName] = curves
                    allCurves += curves
                }
            }
        }

        // The `LinkedHashSet` already merged duplicates across animations, and the result is then
        // sorted.
        cachedEntries = allCurves.sorted()
        DictionaryRegistry.notifyUpdated(id)
    }

    /**
     * 获取指定动画的 curve 列表
     *
     * @param animName 动画名（如 "idle"）
     * @return 该动画下的 curve 名称集合
     */
    fun getCurvesForAnimation(animName: String): Set<String>
    {
        // If no animation has any curve, the map stays empty, and every call rescans all of
        // `ORIGINS`.
        if (curvesByAnimation.isEmpty() && AnimationClipSet.ORIGINS.isNotEmpty())
            refresh()
        return curvesByAnimation[animName] ?: emptySet()
    }

    /**
     * 获取指定模型的 curve 列表（合并该模型下所有动画的 curve）
     *
     * @param modelIndex 模型索引
     * @return 该模型所有动画的 curve 集合
     */
    fun getCurvesForModel(modelIndex: ModelIndex): Set<String>
    {
        // A model missing from `ORIGINS` gives an empty set. Otherwise a new set is built on each
        // call, covering only that model's animations.
        val animSet = AnimationClipSet.ORIGINS[modelIndex] ?: return emptySet()
        val curves = mutableSetOf<String>()
        for ((_, anim) in animSet.animations)
        {
            curves += anim.bones.keys
                    .filter { it.startsWith(CURVE_PREFIX) }
                    .map { it.removePrefix(CURVE_PREFIX) }
        }
        return curves
    }
}
