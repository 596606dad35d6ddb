package cn.velvatec.gas.tag

import cn.velvatec.animation_graph.variable.dictionary.GameplayTagDictionary

/**
 * Only filters blank paths; duplicates and format are left to the dictionary.
 */
object GameplayTagRuntimeRegistry {
    /**
     * 注册单个 Tag 到全局字典。
     *
     * @param path Tag 的点分路径（如 `"status.stunned"`），空白路径静默忽略。
     */
    fun register(path: String) {
        // Blank paths are dropped before reaching the dictionary.
        if (path.isBlank()) return
        GameplayTagDictionary.registerTag(path)
    }

    /**
     * 批量注册一组 Tag 路径到全局字典。
     *
     * @param paths Tag 路径集合，自动忽略空白路径。
     */
    fun registerAll(paths: Collection<String>) {
        // An empty input skips the dictionary call; if every path is blank an empty list is still
        // passed on.
        if (paths.isEmpty()) return
        GameplayTagDictionary.registerTags(paths.filter { it.isNotBlank() })
    }
}
